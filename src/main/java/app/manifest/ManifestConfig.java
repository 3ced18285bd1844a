/*
 * Reads the host app's package data to answer two questions: is a permission declared and granted,
 * and which 32-character app key applies. The constructor loads the declared permissions once, and
 * requirePermission checks that list and then the package manager. getAppKey prefers the override,
 * then the cached key, then the manifest meta-data.
 */
package app.manifest;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garvidor.library.BuildConfig;
import com.garvidor.library.exceptions.LibraryConfigurationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class ManifestConfig {

    public final PackageManager packageManager;
    public final String packageName;
    /**
     * This list stays empty if the package info could not be loaded, and then requirePermission
     * throws for every permission.
     */
    public final List<String> requestedPermissions = new ArrayList<>();
    public String appKey;
    public String overrideAppKey;

    /**
     * Throws if the permission is not declared. Every permission except SYSTEM_ALERT_WINDOW must
     * also be granted at runtime; SYSTEM_ALERT_WINDOW is granted through a separate setting, not
     * through checkPermission.
     */
    public void requirePermission(final String permission) throws LibraryConfigurationException {
        // check declared from manifest
        if (!requestedPermissions.contains(permission))
            throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION,
                    String.format("Permission %s missing in AndroidManifest.xml", permission));

        // check granted at runtime
        if (!Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)
                && packageManager.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED)
            throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION,
                String.format("Runtime permission %s not granted", permission));
    }

    public String getAppKey() throws LibraryConfigurationException {

        // The override wins only when it is valid; an invalid override is ignored and the next
        // source is tried.
        if (isValidAppKey(overrideAppKey))
            return overrideAppKey;

        if (isValidAppKey(appKey))
            return appKey;

        // Any failure here, including absent meta-data, becomes the same generic configuration
        // exception, which replaces the more specific one thrown inside.
        try {
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION, "Missing app metadata", e);
            }

            // The value read is stored in appKey before it is checked, so a later call skips the
            // manifest only when the stored key was valid.
            appKey = applicationInfo.metaData.getString(BuildConfig.LIBRARY_MANIFEST_APP_KEY);
        } catch (Exception e) {
            throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION, "Cannot retrieve the Garvidor App Key from AndroidManifest");
        }

        if (!isValidAppKey(appKey))
            throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION,
                    "Cannot retrieve a valid Garvidor App Key from AndroidManifest");

        return appKey;
    }

    /**
     * Throws when no valid app key can be read (override, cached or manifest meta-data).
     */
    public void checkConfiguration() throws LibraryConfigurationException {
        getAppKey();
    }

    @Inject
    /**
     * Caches the permissions requested in the app manifest
     * @param packageManager the Application PackageManager
     * @param packageName the application package name
     */
    public ManifestConfig(final PackageManager packageManager,
                          final @Named("PackageName") String packageName) {

        this.packageManager = packageManager;
        this.packageName = packageName;

        // A missing package is logged rather than thrown, so construction always completes.
        try {
            final PackageInfo packageInfo = this.loadPackageInfo();

            if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0)
                this.requestedPermissions.addAll(Arrays.asList(packageInfo.requestedPermissions));

        } catch (LibraryConfigurationException e) {
            Timber.e(e, e.getMessage());
        }
    }

    public static boolean isValidAppKey(String appKey) {
        // Only the length is checked: any 32-character string passes, while null or a key of 31 or
        // 33 characters fails.
        if (appKey == null || appKey.length() != 32) return false;
        return true;
    }

    public final PackageInfo loadPackageInfo() throws LibraryConfigurationException {
        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION, "Missing app package name info", e);
        }
    }
}
