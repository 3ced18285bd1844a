/*
 * Dagger module with no bindings and no included modules.
 */
package app.di;

import dagger.Module;

@Module
public abstract class ServicesModule {
}
