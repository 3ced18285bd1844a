/*
 * Looks up the PowerManager system service from the provided Context and casts it; a null lookup
 * throws in checkNotNullFromProvides instead of reaching dependents.
 */
package app.di;

import android.content.Context;
import android.os.PowerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PowerManagerFactory implements Factory<PowerManager> {
  public final Provider<Context> contextProvider;

  public PowerManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PowerManager get() {
    return Preconditions.checkNotNullFromProvides((PowerManager) contextProvider.get().getSystemService(Context.POWER_SERVICE));
  }
}
