/*
 * Builds a ManifestConfig from the package manager and package name providers on each get call.
 */
package app.manifest;

import android.content.pm.PackageManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ManifestConfigFactory implements Factory<ManifestConfig> {
  public final Provider<PackageManager> packageManagerProvider;

  public final Provider<String> packageNameProvider;

  public ManifestConfigFactory(Provider<PackageManager> packageManagerProvider,
      Provider<String> packageNameProvider) {
    this.packageManagerProvider = packageManagerProvider;
    this.packageNameProvider = packageNameProvider;
  }

  @Override
  public ManifestConfig get() {
    // Each new instance reads the app's requested permissions again in its constructor.
    return new ManifestConfig(packageManagerProvider.get(), packageNameProvider.get());
  }
}
