/*
 * Supplies a UsageStatsHolder for the provided Context, choosing its constructor by API level as
 * noted in get(). checkNotNullFromProvides checks the holder object itself, while the service
 * lookup result goes to the holder's constructor as returned. The component caches the holder
 * through DoubleCheck.
 */
package app.di;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import app.net.UsageStatsHolder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UsageStatsHelperFactory implements Factory<UsageStatsHolder> {
  public final Provider<Context> contextProvider;

  public UsageStatsHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UsageStatsHolder get() {
    Context context = contextProvider.get();
    // UsageStatsManager is fetched only on API 22 (LOLLIPOP_MR1) and later. Older devices get a
    // UsageStatsHolder built without one.
    return Preconditions.checkNotNullFromProvides(
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
        ? new UsageStatsHolder((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
        : new UsageStatsHolder());
  }
}
