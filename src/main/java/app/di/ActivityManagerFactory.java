/*
 * Looks up the ActivityManager system service from the provided Context on each get().
 * checkNotNullFromProvides throws instead of handing a null service to dependents, and the
 * component caches the result with DoubleCheck.
 */
package app.di;

import android.app.ActivityManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ActivityManagerFactory implements Factory<ActivityManager> {
  public final Provider<Context> contextProvider;

  public ActivityManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ActivityManager get() {
    return Preconditions.checkNotNullFromProvides((ActivityManager) contextProvider.get().getSystemService(Context.ACTIVITY_SERVICE));
  }
}
