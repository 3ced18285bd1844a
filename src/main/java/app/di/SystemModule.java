/*
 * Empty Dagger module; AppModule includes it, but it declares no bindings.
 */
package app.di;

import dagger.Module;

@Module
public abstract class SystemModule {}
