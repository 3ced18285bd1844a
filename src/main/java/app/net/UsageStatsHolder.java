/*
 * Holds one UsageStatsManager reference, fixed at construction; the no-argument constructor leaves
 * it null.
 */
package app.net;

import android.app.usage.UsageStatsManager;

public final class UsageStatsHolder {

    public final UsageStatsManager usageStatsManager;

    public UsageStatsHolder() {
        this.usageStatsManager = null;
    }

    public UsageStatsHolder(UsageStatsManager usageStatsManager) {
        this.usageStatsManager = usageStatsManager;
    }

}
