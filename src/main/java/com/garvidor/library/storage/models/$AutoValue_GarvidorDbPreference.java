/*
 * Key/value preference record in which the key is required and the value may be null. Equality and
 * hashing cover both fields. The Builder collects the two values, and build() refuses to create a
 * record without a key before handing both to AutoValue_GarvidorDbPreference.
 */
package com.garvidor.library.storage.models;

@SuppressWarnings("ALL")
public abstract class $AutoValue_GarvidorDbPreference extends GarvidorDbPreference {

  private final String key;

  private final String value;

  public $AutoValue_GarvidorDbPreference(
      String key,
      String value) {
    // A null value is accepted, but a null key fails here. equals and hashCode dereference key
    // with no null check and rely on this guarantee.
    if (key == null) {
      throw new NullPointerException("Null key");
    }
    this.key = key;
    this.value = value;
  }

  @Override
  public String key() {
    return key;
  }

  @Override
  public String value() {
    return value;
  }

  @Override
  public String toString() {
    return "GarvidorDbPreference{"
        + "key=" + key
        + ", value=" + value
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GarvidorDbPreference) {
      GarvidorDbPreference that = (GarvidorDbPreference) o;
      // Accepts any GarvidorDbPreference, compared through its accessors. Two null values count as
      // equal.
      return (this.key.equals(that.key()))
           && ((this.value == null) ? (that.value() == null) : this.value.equals(that.value()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= key.hashCode();
    h$ *= 1000003;
    // A null value contributes 0 instead of throwing.
    h$ ^= (value == null) ? 0 : value.hashCode();
    return h$;
  }

  public static class Builder extends GarvidorDbPreference.Builder {
    private String key;
    private String value;
    @Override
    public GarvidorDbPreference.Builder key(String key) {
      if (key == null) {
        throw new NullPointerException("Null key");
      }
      this.key = key;
      return this;
    }
    @Override
    public GarvidorDbPreference.Builder value(String value) {
      this.value = value;
      return this;
    }
    @Override
    public GarvidorDbPreference build() {
      // The key() setter already rejects null, so this check only catches a builder on which key
      // was never called. For example, new Builder().value("x").build() throws "Missing required
      // properties: key".
      String missing = "";
      if (key == null) {
        missing += " key";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GarvidorDbPreference(
          this.key,
          this.value);
    }
  }

}
