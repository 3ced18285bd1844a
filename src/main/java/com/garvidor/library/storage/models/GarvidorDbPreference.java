package com.garvidor.library.storage.models;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;

/**
 * One key/value row of the garvidor_prefs table. Both key and value are plain strings, so typed
 * settings need their own encoding.
 */
@AutoValue
public abstract class GarvidorDbPreference implements Parcelable {

    public final static String TABLE_NAME = "garvidor_prefs";
    public final static String COLUMN_KEY = "key";
    public final static String COLUMN_VALUE = "value";

    /**
     * Shorthand for the builder when both fields are known.
     */
    public static GarvidorDbPreference create(String key, String value) {
        return builder().key(key).value(value).build();
    }

    public static Builder builder() {
        return new $AutoValue_GarvidorDbPreference.Builder();
    }

    public abstract String key();

    public abstract String value();

    @AutoValue.Builder
    public static abstract class Builder {

        public abstract Builder key(String key);

        public abstract Builder value(String value);

        public abstract GarvidorDbPreference build();

    }
}
