/*
 * Pairs a stanzaId with a messageUUID, and both are required. The constructor and each builder
 * setter throw NullPointerException on null, and build() throws IllegalStateException naming every
 * id that was never set. equals and hashCode use both ids. Built instances are
 * AutoValue_GarvidorDbUnconfirmedSentMessage, which adds the parcel format.
 */
package com.garvidor.library.storage.models;

@SuppressWarnings("ALL")
public abstract class $AutoValue_GarvidorDbUnconfirmedSentMessage extends GarvidorDbUnconfirmedSentMessage {

  private final String stanzaId;

  private final String messageUUID;

  public $AutoValue_GarvidorDbUnconfirmedSentMessage(
      String stanzaId,
      String messageUUID) {
    // stanzaId is checked and stored before messageUUID is checked. When both are null, the
    // exception therefore names stanzaId.
    if (stanzaId == null) {
      throw new NullPointerException("Null stanzaId");
    }
    this.stanzaId = stanzaId;
    if (messageUUID == null) {
      throw new NullPointerException("Null messageUUID");
    }
    this.messageUUID = messageUUID;
  }

  @Override
  public String stanzaId() {
    return stanzaId;
  }

  @Override
  public String messageUUID() {
    return messageUUID;
  }

  @Override
  public String toString() {
    return "GarvidorDbUnconfirmedSentMessage{"
        + "stanzaId=" + stanzaId
        + ", messageUUID=" + messageUUID
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GarvidorDbUnconfirmedSentMessage) {
      GarvidorDbUnconfirmedSentMessage that = (GarvidorDbUnconfirmedSentMessage) o;
      // Equal only when both ids match. Any GarvidorDbUnconfirmedSentMessage qualifies, not just
      // this class.
      return (this.stanzaId.equals(that.stanzaId()))
           && (this.messageUUID.equals(that.messageUUID()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Both fields are non-null by construction, so they are called directly without null guards.
    // The same two fields feed equals, so equal objects always get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= stanzaId.hashCode();
    h$ *= 1000003;
    h$ ^= messageUUID.hashCode();
    return h$;
  }

  public static class Builder extends GarvidorDbUnconfirmedSentMessage.Builder {
    private String stanzaId;
    private String messageUUID;
    @Override
    public GarvidorDbUnconfirmedSentMessage.Builder stanzaId(String stanzaId) {
      if (stanzaId == null) {
        throw new NullPointerException("Null stanzaId");
      }
      this.stanzaId = stanzaId;
      return this;
    }
    @Override
    public GarvidorDbUnconfirmedSentMessage.Builder messageUUID(String messageUUID) {
      if (messageUUID == null) {
        throw new NullPointerException("Null messageUUID");
      }
      this.messageUUID = messageUUID;
      return this;
    }
    @Override
    public GarvidorDbUnconfirmedSentMessage build() {
      // Each unset id appends its own name to the message. A builder with neither id set throws
      // "Missing required properties: stanzaId messageUUID".
      String missing = "";
      if (stanzaId == null) {
        missing += " stanzaId";
      }
      if (messageUUID == null) {
        missing += " messageUUID";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GarvidorDbUnconfirmedSentMessage(
          this.stanzaId,
          this.messageUUID);
    }
  }

}
