/*
 * Dagger factory that builds a SystemUtils from eight providers: Context, PackageManager, a String
 * package name, ManifestConfig, the ConnectivityManager, ActivityManager and PowerManager system
 * services, and a UsageStatsHolder. The providers are stored on construction and resolved left to
 * right in get. Each get call creates a new SystemUtils, and creates upstream objects only where
 * their bindings are unscoped.
 */
package app.di;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import app.manifest.ManifestConfig;
import app.net.UsageStatsHolder;

import com.garvidor.library.util.SystemUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SystemUtilsFactory implements Factory<SystemUtils> {
  public final Provider<Context> contextProvider;

  public final Provider<PackageManager> packageManagerProvider;

  /**
   * Injected by type as a plain String with no qualifier on this field, so whichever String
   * binding the component supplies is passed as the package name argument.
   */
  public final Provider<String> packageNameProvider;

  public final Provider<ManifestConfig> manifestConfigProvider;

  public final Provider<ConnectivityManager> connectivityProvider;

  public final Provider<ActivityManager> activityProvider;

  public final Provider<PowerManager> powerProvider;

  public final Provider<UsageStatsHolder> usageStatsHolderProvider;

  public SystemUtilsFactory(Provider<Context> contextProvider,
      Provider<PackageManager> packageManagerProvider, Provider<String> packageNameProvider,
      Provider<ManifestConfig> manifestConfigProvider,
      Provider<ConnectivityManager> connectivityProvider,
      Provider<ActivityManager> activityProvider, Provider<PowerManager> powerProvider,
      Provider<UsageStatsHolder> usageStatsHolderProvider) {
    this.contextProvider = contextProvider;
    this.packageManagerProvider = packageManagerProvider;
    this.packageNameProvider = packageNameProvider;
    this.manifestConfigProvider = manifestConfigProvider;
    this.connectivityProvider = connectivityProvider;
    this.activityProvider = activityProvider;
    this.powerProvider = powerProvider;
    this.usageStatsHolderProvider = usageStatsHolderProvider;
  }

  @Override
  public SystemUtils get() {
    return Preconditions.checkNotNullFromProvides(new SystemUtils(contextProvider.get(), packageManagerProvider.get(), packageNameProvider.get(), manifestConfigProvider.get(), connectivityProvider.get(), activityProvider.get(), powerProvider.get(), usageStatsHolderProvider.get()));
  }
}
