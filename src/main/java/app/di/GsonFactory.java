/*
 * Dagger factory that builds a new Gson per get call. It registers a custom adapter for Android
 * Uri values and an adapter factory for upload responses.
 */
package app.di;

import android.net.Uri;

import app.net.UploadResponseTypeAdapterFactory;
import app.net.UriJsonAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory<Gson> {
  @Override
  public Gson get() {
    return Preconditions.checkNotNullFromProvides(new GsonBuilder()
        .registerTypeAdapter(Uri.class, new UriJsonAdapter())
        .registerTypeAdapterFactory(new UploadResponseTypeAdapterFactory())
        .create());
  }

  /**
   * Holds one shared factory instance that is created when the holder is first referenced; the
   * factory has no fields, so a single instance serves every caller.
   */
  public static final class InstanceHolder {
    public static final GsonFactory INSTANCE = new GsonFactory();
  }
}
