package app.time;

import dagger.internal.Factory;

/**
 * Builds a new AccurateTimeProvider on every get; InstanceHolder shares one factory instance.
 */
public final class AccurateTimeProvider_Factory implements Factory {
    @Override
    public Object get(){ return new AccurateTimeProvider(); }

    public static final class InstanceHolder{
        public static final AccurateTimeProvider_Factory INSTANCE = new AccurateTimeProvider_Factory();
    }
}
