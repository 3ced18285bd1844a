/*
 * Dagger module with no bindings of its own; it only includes SystemModule.
 */
package app.di;

import dagger.Module;

@Module(
    includes = {
        SystemModule.class
    }
)
public abstract class ConfigModule {
}
