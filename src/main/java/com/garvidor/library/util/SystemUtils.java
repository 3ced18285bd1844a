/*
 * Checks the app's manifest and the device settings that background delivery and notifications
 * depend on. Each check throws an exception with a numeric code and an explanatory message when a
 * requirement is unmet. Dependencies are injected once into a singleton and held in final fields,
 * and the checks share no mutable state, so they can run in any order. Checks for component
 * declarations raise LibraryConfigurationException and checks for device settings raise
 * SystemConfigurationException. Two helpers also send an implicit broadcast to matching receivers
 * and open the overlay-permission settings screen.
 */
package com.garvidor.library.util;

import app.manifest.ManifestConfig;
import app.net.UsageStatsHolder;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.exceptions.SystemConfigurationException;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class SystemUtils {

    public final Context context;
    public final PackageManager packageManager;
    public final String packageName;
    /**
     * Read only by checkModalNotificationRequirements, to require a manifest permission.
     */
    public final ManifestConfig permissionChecker;
    public final ConnectivityManager connectivityManager;
    public final ActivityManager activityManager;
    public final PowerManager powerManager;
    /**
     * Its usageStatsManager may be null; the two usage-stats checks then return without throwing.
     */
    public final UsageStatsHolder usageStatsHolder;


    /**
     * The injection framework supplies packageName from the binding named "PackageName". It is
     * used for component lookups, the battery and usage checks, and the settings URI.
     */
    @Inject
    public SystemUtils(Context context,
                       PackageManager packageManager,
                       @Named("PackageName")
                       String packageName,
                       ManifestConfig permissionChecker,
                       ConnectivityManager connectivityManager,
                       ActivityManager activityManager,
                       PowerManager powerManager,
                       UsageStatsHolder usageStatsHolder) {
        this.context = context;
        this.packageManager = packageManager;
        this.packageName = packageName;
        this.permissionChecker = permissionChecker;
        this.connectivityManager = connectivityManager;
        this.activityManager = activityManager;
        this.powerManager = powerManager;
        this.usageStatsHolder = usageStatsHolder;
    }

    public void checkRequiredService(String serviceClassName) throws LibraryConfigurationException{
        // The component is looked up inside this app's own package, so serviceClassName must be
        // the class name as declared in the manifest. The returned info is discarded because only
        // its existence matters. A NameNotFoundException becomes INVALID_CONFIGURATION, with the
        // class name in the message.
        ComponentName componentName = new ComponentName(packageName, serviceClassName);
        try {
            //noinspection ConstantConditions
            packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION, String.format("Service %s missing in AndroidManifest.xml", serviceClassName));
        }
    }

    public void checkRequiredReceiver(String receiverClassName) throws LibraryConfigurationException{
        // Same lookup as checkRequiredService, but against receiver declarations through
        // getReceiverInfo.
        ComponentName componentName = new ComponentName(packageName, receiverClassName);
        try {
            packageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION, String.format("Receiver %s is missing in AndroidManifest.xml", receiverClassName));
        }
    }

    /**
     * The app-wide switch is checked first (106). Channels exist only from API 26, so only there
     * is the given channel checked (107). A channel not created yet fails the check as well.
     */
    public void checkNotificationChannelEnabled(Context context, String channelId) throws SystemConfigurationException{
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if(!enabled){
            throw new SystemConfigurationException(
                    106,
                    "The device App-ops manager configuration blocks notifications from this app (OP_POST_NOTIFICATION != 0). " +
                            "Garvidor won't be able to show status bar notifications to your user, ask him to fix this configuration. " +
                            "See https://developer.android.com/reference/android/app/AppOpsManager"
                    );
                }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Uses the context passed in rather than the injected field, as does the app-wide
            // check above.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // Only a missing channel or IMPORTANCE_NONE, a muted channel, fails. Any other
            // importance, however low, passes.
            boolean channelEnabled = channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            if(!channelEnabled){
                throw new SystemConfigurationException(
                        107,
                        "The user muted notifications from this app in the system settings. " +
                                "Garvidor won't be able to show status bar notifications to your user, ask him to fix this configuration. " +
                                "See https://developer.android.com/training/notify-user/channels#importance " +
                                "See https://developer.android.com/reference/android/app/NotificationManager#IMPORTANCE_NONE"
                                );
            }
        }
    }

    public void checkIgnoringBatteryOptimizations() throws SystemConfigurationException {
        // Throws code 102 unless the app is exempt from battery optimisation. checkAppInactive
        // also uses 102, and only the message text tells the two apart.
        if(!powerManager.isIgnoringBatteryOptimizations(packageName))
            throw new SystemConfigurationException(
                    102,
                    "This device features Android Doze to limit app executions. " +
                            "To improve Garvidor reliability ask your user to whitelist your app. " +
                            "See https://developer.android.com/reference/android/os/PowerManager.html#isIgnoringBatteryOptimizations(java.lang.String) " +
                            "See https://developer.android.com/reference/android/provider/Settings.html#ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
            );
    }

    /**
     * Detects the vendor power-keeper screen by resolving an explicit component in that package.
     * On devices without it the query returns an empty list and the check passes. The exception
     * message embeds a snippet for opening that screen with this app's package name and label.
     */
    public void checkMiui10PowerKeeper() throws SystemConfigurationException {
        Intent intent = new Intent();
        intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Any single match throws code 150. MATCH_DEFAULT_ONLY limits the match to activities that
        // accept the default category.
        if(list.size() > 0)
            throw new SystemConfigurationException(
                    150,
                    "Xiaomi MIUI battery optimizations detected. " +
                            "Based on your user interaction with this app, the system might limit Garvidor background network access thus preventing it from receiving push notifications. " +
                            "Ask your user to remove restrictions for you app under system settings > battery and performance. " +
                            "You can land the user on the correct settings screen with this Intent: " +
                            "try { " +
                                "Intent intent = new Intent(); " +
                                "intent.setClassName(\"com.miui.powerkeeper\", \"com.miui.powerkeeper.ui.HiddenAppsConfigActivity\"); " +
                                "intent.putExtra(\"package_name\", getPackageName()); " +
                                "intent.putExtra(\"package_label\", getString(R.string.app_name)); " +
                                "startActivity(intent); " +
                            "} catch (ActivityNotFoundException e) {} "
            );
    }

    public void checkModalNotificationRequirements() throws LibraryConfigurationException, SystemConfigurationException {
        // The manifest declaration is checked before the runtime grant, so a missing declaration
        // is reported first.
        permissionChecker.requirePermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        // Below API 23 the overlay permission is granted at install along with its manifest
        // declaration, so only the check above applies there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if(!Settings.canDrawOverlays(context))
                throw new SystemConfigurationException(
                        100,
                        "The user has not granted permission to draw over other apps to this app. " +
                                "Garvidor won't be able to display modal notifications. " +
                                "See https://developer.android.com/reference/android/provider/Settings#canDrawOverlays(android.content.Context) " +
                                "and https://developer.android.com/reference/android/provider/Settings#ACTION_MANAGE_OVERLAY_PERMISSION"
                );
    }


    public void checkAppInactive() throws SystemConfigurationException {
        UsageStatsManager usageStatsManager = usageStatsHolder.usageStatsManager;
        if (usageStatsManager == null) return; // guard case for usage stats api not present
        // Throws code 102 when the system reports the app as inactive through usage stats.
        if(usageStatsManager.isAppInactive(packageName))
            throw new SystemConfigurationException(
                    102,
                    "This device is considering you app inactive because it hasn't been used directly or indirectly for a period of time defined by the system. " +
                            "Garvidor might not be able to access network and deliver push notifications when the app is in background mode. " +
                            "See https://developer.android.com/reference/android/app/usage/UsageStatsManager.html#isAppInactive(java.lang.String)"
            );
    }

    public void checkAppStandbyBucket() throws SystemConfigurationException {
        UsageStatsManager usageStatsManager = usageStatsHolder.usageStatsManager;
        if (usageStatsManager == null) return; // guard case for usage stats api not present
        // Standby buckets grow more restrictive as their values grow: ACTIVE 10, WORKING_SET 20,
        // FREQUENT 30, RARE 40. For example, RARE gives 40 > 30 and throws 105, while WORKING_SET
        // gives 20 and passes.
        if(usageStatsManager.getAppStandbyBucket() > UsageStatsManager.STANDBY_BUCKET_FREQUENT)
            throw new SystemConfigurationException(
                    105,
                    "The system has put this app in a low priority Standby Bucket due to low user interaction. " +
                            "Garvidor might not be able to access network and deliver push notifications when the app is in background mode. " +
                            "See https://developer.android.com/reference/android/app/usage/UsageStatsManager.html#getAppStandbyBucket() " +
                            "See https://developer.android.com/reference/android/provider/Settings.html#ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
            );
    }

    public void checkBackgroundDataRestrictions() throws SystemConfigurationException {
        // Only RESTRICT_BACKGROUND_STATUS_ENABLED throws code 103. WHITELISTED, where the app is
        // exempt while data saving is on, and DISABLED both pass.
        if(connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
            throw new SystemConfigurationException(
                    103,
                    "Background data restrictions are enabled for this app. " +
                            "Garvidor won't be able to deliver push notifications when the app is in background mode. " +
                            "See https://developer.android.com/reference/android/net/ConnectivityManager.html#getRestrictBackgroundStatus() " +
                            "See https://developer.android.com/reference/android/provider/Settings#ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS"
            );
    }

    public void checkBackgroundExecutionRestrictions() throws SystemConfigurationException {
        // Throws code 104 when the user has restricted this app's background activity.
        if (activityManager.isBackgroundRestricted())
            throw new SystemConfigurationException(
                    104,
                    "The user has enabled background restrictions for this app. " +
                            "Garvidor won't be able to deliver push notifications when the app is in background mode. " +
                            "See https://developer.android.com/reference/android/app/ActivityManager#isBackgroundRestricted()"
            );
    }

    /**
     * Static, so it takes its own context rather than the injected one. From API 26, receivers
     * declared in manifests no longer get most implicit broadcasts. The intent is therefore
     * resolved against every declared receiver and sent once per match as an explicit copy; with
     * zero matches nothing is sent.
     */
    public static void sendImplicitBroadcast(Context context, Intent i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);
            for (ResolveInfo resolveInfo : matches) {
                // Copying leaves the caller's intent untouched and lets each send target exactly
                // one component.
                Intent explicit = new Intent(i);
                ComponentName cn = new ComponentName(
                        resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name);
                explicit.setComponent(cn);
                context.sendBroadcast(explicit);
            }
        } else context.sendBroadcast(i);
    }

    public void openSystemOverlaySettings(){
        // The "package:" URI makes the settings screen open on this app's own entry.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
        // FLAG_ACTIVITY_NEW_TASK is required because the injected context may not be an activity.
        // CLEAR_TASK clears any existing task before the screen starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
