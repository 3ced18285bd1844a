/*
 * Implements OutgoingMessage as an immutable value holding the sender, the body, and optional
 * reply, channel and attachment fields. Its Builder starts every optional field as absent, can
 * copy all eleven values from an existing message for toBuilder, and checks in build that sender,
 * body and hasAttachment are set before calling the private constructor. equals, hashCode and
 * toString all walk the eleven fields in declaration order. Equality is by value against any
 * OutgoingMessage, not only this class.
 */
package com.garvidor.library.xmpp.models;

import android.net.Uri;

import com.google.common.base.Optional;

import org.jxmpp.jid.Jid;

public final class AutoValue_OutgoingMessage extends OutgoingMessage {

  private final Jid sender;
  private final String body;
  /**
   * The Optional fields are non-null when built through Builder, because the builder starts them
   * as absent and each setter wraps its argument with Optional.of.
   */
  private final Optional<String> originalMessageId;
  private final Optional<String> channel;
  private final Boolean hasAttachment;
  private final Optional<String> fileName;
  private final Optional<String> fileType;
  private final Optional<Uri> fileLocalUri;
  private final Optional<Uri> fileRemoteUri;
  private final Optional<String> fileHash;
  private final Optional<Long> fileSize;

  /**
   * This constructor is reached only from Builder.build, which has already rejected a null sender,
   * body or hasAttachment, so no checks are repeated here.
   */
  private AutoValue_OutgoingMessage(
      Jid sender,
      String body,
      Optional<String> originalMessageId,
      Optional<String> channel,
      Boolean hasAttachment,
      Optional<String> fileName,
      Optional<String> fileType,
      Optional<Uri> fileLocalUri,
      Optional<Uri> fileRemoteUri,
      Optional<String> fileHash,
      Optional<Long> fileSize) {
    this.sender = sender;
    this.body = body;
    this.originalMessageId = originalMessageId;
    this.channel = channel;
    this.hasAttachment = hasAttachment;
    this.fileName = fileName;
    this.fileType = fileType;
    this.fileLocalUri = fileLocalUri;
    this.fileRemoteUri = fileRemoteUri;
    this.fileHash = fileHash;
    this.fileSize = fileSize;
  }

  @Override
  public String body() {
    return body;
  }

  @Override
  public Optional<String> channel() {
    return channel;
  }

  /**
   * Compares through the other object's accessors, so any OutgoingMessage with equal field values
   * matches. Guava Optional equality is by contained value, so two absent fields are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false without touching any field.
    if (o instanceof OutgoingMessage) {
      OutgoingMessage that = (OutgoingMessage) o;
      return (this.sender.equals(that.sender()))
          && (this.body.equals(that.body()))
          && (this.originalMessageId.equals(that.originalMessageId()))
          && (this.channel.equals(that.channel()))
          && (this.hasAttachment.equals(that.hasAttachment()))
          && (this.fileName.equals(that.fileName()))
          && (this.fileType.equals(that.fileType()))
          && (this.fileLocalUri.equals(that.fileLocalUri()))
          && (this.fileRemoteUri.equals(that.fileRemoteUri()))
          && (this.fileHash.equals(that.fileHash()))
          && (this.fileSize.equals(that.fileSize()));
    }
    return false;
  }

  @Override
  public Optional<String> fileHash() {
    return fileHash;
  }

  @Override
  public Optional<Uri> fileLocalUri() {
    return fileLocalUri;
  }

  @Override
  public Optional<String> fileName() {
    return fileName;
  }

  @Override
  public Optional<Uri> fileRemoteUri() {
    return fileRemoteUri;
  }

  @Override
  public Optional<Long> fileSize() {
    return fileSize;
  }

  @Override
  public Optional<String> fileType() {
    return fileType;
  }

  @Override
  public Boolean hasAttachment() {
    return hasAttachment;
  }

  /**
   * Each step multiplies by 1000003 and then XORs in the next field's hash, with silent int
   * wraparound. For example, 1 becomes 1000003; if sender hashed to 0, the next multiply gives
   * 1000006000009, which wraps to -721379959. The same eleven fields as equals keep equal messages
   * at equal hashes.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= sender.hashCode();
    h$ *= 1000003;
    h$ ^= body.hashCode();
    h$ *= 1000003;
    h$ ^= originalMessageId.hashCode();
    h$ *= 1000003;
    h$ ^= channel.hashCode();
    h$ *= 1000003;
    h$ ^= hasAttachment.hashCode();
    h$ *= 1000003;
    h$ ^= fileName.hashCode();
    h$ *= 1000003;
    h$ ^= fileType.hashCode();
    h$ *= 1000003;
    h$ ^= fileLocalUri.hashCode();
    h$ *= 1000003;
    h$ ^= fileRemoteUri.hashCode();
    h$ *= 1000003;
    h$ ^= fileHash.hashCode();
    h$ *= 1000003;
    h$ ^= fileSize.hashCode();
    return h$;
  }

  @Override
  public Optional<String> originalMessageId() {
    return originalMessageId;
  }

  @Override
  public Jid sender() {
    return sender;
  }

  /**
   * The builder copies only the eleven value fields. The stanzaId and cached Message declared in
   * OutgoingMessage are not carried over, which is why the with-methods there copy stanzaId by
   * hand.
   */
  @Override
  public OutgoingMessage.Builder toBuilder() {
    return new AutoValue_OutgoingMessage.Builder(this);
  }

  /**
   * Optional fields print through Guava Optional's own toString, so absent and present values can
   * be told apart in logs.
   */
  @Override
  public String toString() {
    return "OutgoingMessage{"
        + "sender=" + sender + ", "
        + "body=" + body + ", "
        + "originalMessageId=" + originalMessageId + ", "
        + "channel=" + channel + ", "
        + "hasAttachment=" + hasAttachment + ", "
        + "fileName=" + fileName + ", "
        + "fileType=" + fileType + ", "
        + "fileLocalUri=" + fileLocalUri + ", "
        + "fileRemoteUri=" + fileRemoteUri + ", "
        + "fileHash=" + fileHash + ", "
        + "fileSize=" + fileSize
        + "}";
  }

  /**
   * The required sender, body and hasAttachment start as null, and the optional fields start as
   * absent. Each build call creates a new instance from the current state, so one builder can
   * produce several messages.
   */
  public static final class Builder extends OutgoingMessage.Builder {
    private Jid sender;
    private String body;
    private Optional<String> originalMessageId = Optional.absent();
    private Optional<String> channel = Optional.absent();
    private Boolean hasAttachment;
    private Optional<String> fileName = Optional.absent();
    private Optional<String> fileType = Optional.absent();
    private Optional<Uri> fileLocalUri = Optional.absent();
    private Optional<Uri> fileRemoteUri = Optional.absent();
    private Optional<String> fileHash = Optional.absent();
    private Optional<Long> fileSize = Optional.absent();
    public Builder() {
    }
    /**
     * Used only by toBuilder. It copies the Optional instances as they are, so absent fields stay
     * absent.
     */
    private Builder(OutgoingMessage source) {
      this.sender = source.sender();
      this.body = source.body();
      this.originalMessageId = source.originalMessageId();
      this.channel = source.channel();
      this.hasAttachment = source.hasAttachment();
      this.fileName = source.fileName();
      this.fileType = source.fileType();
      this.fileLocalUri = source.fileLocalUri();
      this.fileRemoteUri = source.fileRemoteUri();
      this.fileHash = source.fileHash();
      this.fileSize = source.fileSize();
    }
    @Override
    public OutgoingMessage build() {
      // Collects every missing required name before throwing, so one error lists them all. For
      // example, a fresh Builder with only setBody called fails with "Missing required properties:
      // sender hasAttachment". Through OutgoingMessage.builder(), hasAttachment is already false,
      // so only sender and body can be missing.
      String missing = "";
      if (sender == null) {
        missing += " sender";
      }
      if (body == null) {
        missing += " body";
      }
      if (hasAttachment == null) {
        missing += " hasAttachment";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_OutgoingMessage(
          this.sender,
          this.body,
          this.originalMessageId,
          this.channel,
          this.hasAttachment,
          this.fileName,
          this.fileType,
          this.fileLocalUri,
          this.fileRemoteUri,
          this.fileHash,
          this.fileSize);
    }
    /**
     * The required setters reject null at once with NullPointerException instead of leaving the
     * failure to build.
     */
    @Override
    public OutgoingMessage.Builder setBody(String body) {
      if (body == null) {
        throw new NullPointerException("Null body");
      }
      this.body = body;
      return this;
    }
    /**
     * Optional.of throws on null, so the optional setters also reject null. No setter returns a
     * field to absent once it has been set.
     */
    @Override
    public OutgoingMessage.Builder setChannel(String channel) {
      this.channel = Optional.of(channel);
      return this;
    }
    @Override
    public OutgoingMessage.Builder setFileHash(String fileHash) {
      this.fileHash = Optional.of(fileHash);
      return this;
    }
    @Override
    public OutgoingMessage.Builder setFileLocalUri(Uri fileLocalUri) {
      this.fileLocalUri = Optional.of(fileLocalUri);
      return this;
    }
    @Override
    public OutgoingMessage.Builder setFileName(String fileName) {
      this.fileName = Optional.of(fileName);
      return this;
    }
    @Override
    public OutgoingMessage.Builder setFileRemoteUri(Uri fileRemoteUri) {
      this.fileRemoteUri = Optional.of(fileRemoteUri);
      return this;
    }
    @Override
    public OutgoingMessage.Builder setFileSize(Long fileSize) {
      this.fileSize = Optional.of(fileSize);
      return this;
    }
    @Override
    public OutgoingMessage.Builder setFileType(String fileType) {
      this.fileType = Optional.of(fileType);
      return this;
    }
    /**
     * Takes a boxed Boolean, so null has to be rejected explicitly here.
     */
    @Override
    public OutgoingMessage.Builder setHasAttachment(Boolean hasAttachment) {
      if (hasAttachment == null) {
        throw new NullPointerException("Null hasAttachment");
      }
      this.hasAttachment = hasAttachment;
      return this;
    }
    @Override
    public OutgoingMessage.Builder setOriginalMessageId(String originalMessageId) {
      this.originalMessageId = Optional.of(originalMessageId);
      return this;
    }
    @Override
    public OutgoingMessage.Builder setSender(Jid sender) {
      if (sender == null) {
        throw new NullPointerException("Null sender");
      }
      this.sender = sender;
      return this;
    }
  }

}
