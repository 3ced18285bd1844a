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

/**
 * Holds eight providers unresolved. Each get() resolves all of them and builds a new SystemUtils.
 */
public final class SystemUtilsFactory implements Factory<SystemUtils> {
  public final Provider<Context> contextProvider;

  public final Provider<PackageManager> packageManagerProvider;

  public final Provider<String> appIdProvider;

  public final Provider<ManifestConfig> capabilitiesProvider;

  public final Provider<ConnectivityManager> connectivityProvider;

  public final Provider<ActivityManager> activityProvider;

  public final Provider<PowerManager> powerProvider;

  public final Provider<UsageStatsHolder> clientInfoProvider;

  public SystemUtilsFactory(Provider<Context> contextProvider,
      Provider<PackageManager> packageManagerProvider, Provider<String> appIdProvider,
      Provider<ManifestConfig> capabilitiesProvider,
      Provider<ConnectivityManager> connectivityProvider,
      Provider<ActivityManager> activityProvider, Provider<PowerManager> powerProvider,
      Provider<UsageStatsHolder> clientInfoProvider) {
    this.contextProvider = contextProvider;
    this.packageManagerProvider = packageManagerProvider;
    this.appIdProvider = appIdProvider;
    this.capabilitiesProvider = capabilitiesProvider;
    this.connectivityProvider = connectivityProvider;
    this.activityProvider = activityProvider;
    this.powerProvider = powerProvider;
    this.clientInfoProvider = clientInfoProvider;
  }

  @Override
  public SystemUtils get() {
    // Argument order must match the SystemUtils constructor. A null SystemUtils fails the provides
    // check with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(new SystemUtils(contextProvider.get(), packageManagerProvider.get(), appIdProvider.get(), capabilitiesProvider.get(), connectivityProvider.get(), activityProvider.get(), powerProvider.get(), clientInfoProvider.get()));
  }
}
