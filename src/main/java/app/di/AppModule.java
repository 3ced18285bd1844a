/*
 * Dagger module with no bindings of its own; it only pulls in SystemModule and ConfigModule.
 */
package app.di;

import dagger.Module;

@Module(includes = {SystemModule.class, ConfigModule.class})
public abstract class AppModule {}
