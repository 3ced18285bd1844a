package app.net;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Hands out a ContextHolder, asking the context provider anew on each get call and building a new
 * holder every time.
 */
public final class ContextHolder_Factory implements Factory {
    public final Provider<Context> contextProvider;
    @Override
    public Object get(){ return new ContextHolder(contextProvider.get()); }
    public ContextHolder_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }
}
