package app.di;

import android.content.Context;

import app.net.AnalyticsProvider;

import app.receiver.api.AuthService;
import app.receiver.api.ApiClientImpl;

import com.garvidor.library.BuildConfig;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates a new ApiClientImpl on every get(). The component wraps this factory in DoubleCheck,
 * so one instance is shared. Both base URLs are fixed here.
 */
public final class ApiClientFactory implements Factory<AuthService> {
  public final Provider<Context> contextProvider;

  public final Provider<Gson> gsonProvider;

  public final Provider<AnalyticsProvider> analyticsProvider;



  public ApiClientFactory(Provider<Context> contextProvider, Provider<Gson> gsonProvider,
      Provider<AnalyticsProvider> analyticsProvider) {

    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public AuthService get() {
    // BuildConfig.FULL_LOG is passed through unchanged. new never yields null, so this check
    // cannot fail.
    return Preconditions.checkNotNullFromProvides(
        new ApiClientImpl(
            contextProvider.get(),
            gsonProvider.get(),
            BuildConfig.API_SERVER,
            BuildConfig.API_WEB,
            BuildConfig.FULL_LOG,
            analyticsProvider.get()
            ));
  }
}
