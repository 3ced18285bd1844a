/*
 * Stateless factory whose get() returns a new ExtensionInitializer per call; InstanceHolder keeps
 * one shared factory, created when the holder is first used.
 */
package app.xmpp;

import dagger.internal.Factory;

public final class ExtensionInitializerFactory implements Factory<ExtensionInitializer> {

    @Override
    public ExtensionInitializer get() {
        return new ExtensionInitializer();
    }

    public static final class InstanceHolder {
        public static final ExtensionInitializerFactory INSTANCE = new ExtensionInitializerFactory();
    }

}
