/*
 * Holds one stored message record as 27 final fields. The constructor sets the fields once, the
 * accessor overrides return them, and equals, hashCode and toString each walk all of them in the
 * same fixed order. The nested Builder gathers the same values through chained setters. Its build
 * checks that id and serverSentTime are present, then passes every value in constructor order to
 * AutoValue_GarvidorDbMessage. Only id and serverSentTime reject null; every other field may be
 * null. The data map is stored by reference, so later changes to that map show up in data(),
 * equals and hashCode.
 */
package com.garvidor.library.storage.models;

import java.util.Map;

/**
 * Abstract, so it is only ever instantiated as a subclass, and the Builder's build returns an
 * AutoValue_GarvidorDbMessage. Any subclass inherits the field-by-field equals and hashCode below.
 */
public abstract class $$AutoValue_GarvidorDbMessage extends GarvidorDbMessage {

  /**
   * Required: the constructor throws on null, so equals and hashCode call methods on it without a
   * null check.
   */
  private final String id;
  private final String uuid;
  private final String type;
  private final String sender;
  private final String channel;
  private final String originalMessageId;
  private final String body;
  /**
   * Kept as the caller's map object, not a copy; the class adds no read-only wrapper of its own.
   */
  private final Map<String, String> data;
  private final String received;
  private final String receivedAck;
  private final String read;
  private final String readId;
  private final String readAck;
  /**
   * Second required field; like id, it is read without null guards in equals and hashCode.
   */
  private final String serverSentTime;
  private final String recipient;
  private final String state;
  private final String subject;
  private final String created;
  private final String previewText;
  private final String fileName;
  private final String fileLocalUri;
  private final String fileRemoteUri;
  private final String fileThumbnailUri;
  private final String fileType;
  /**
   * Held as text, so equality is textual: "10" and "010" are different values.
   */
  private final String fileSize;
  private final String fileHash;
  /**
   * A boxed Integer, so null (not set) and 0 are distinct and compare unequal.
   */
  private final Integer fileState;

  /**
   * Most parameters share the type String, so swapping two arguments still compiles; Builder.build
   * must pass them in exactly this order.
   */
  public $$AutoValue_GarvidorDbMessage(
      String id,
      String uuid,
      String type,
      String sender,
      String channel,
      String originalMessageId,
      String body,
      Map<String, String> data,
      String received,
      String receivedAck,
      String read,
      String readId,
      String readAck,
      String serverSentTime,
      String recipient,
      String state,
      String subject,
      String created,
      String previewText,
      String fileName,
      String fileLocalUri,
      String fileRemoteUri,
      String fileThumbnailUri,
      String fileType,
      String fileSize,
      String fileHash,
      Integer fileState) {
    // Checked before any field is assigned. If both id and serverSentTime are null, only "Null id"
    // is reported, because this throw comes first.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    this.uuid = uuid;
    this.type = type;
    this.sender = sender;
    this.channel = channel;
    this.originalMessageId = originalMessageId;
    this.body = body;
    this.data = data;
    this.received = received;
    this.receivedAck = receivedAck;
    this.read = read;
    this.readId = readId;
    this.readAck = readAck;
    // Runs after the earlier fields are already assigned, but the throw discards the half-built
    // object, so no caller ever sees it.
    if (serverSentTime == null) {
      throw new NullPointerException("Null serverSentTime");
    }
    this.serverSentTime = serverSentTime;
    this.recipient = recipient;
    this.state = state;
    this.subject = subject;
    this.created = created;
    this.previewText = previewText;
    this.fileName = fileName;
    this.fileLocalUri = fileLocalUri;
    this.fileRemoteUri = fileRemoteUri;
    this.fileThumbnailUri = fileThumbnailUri;
    this.fileType = fileType;
    this.fileSize = fileSize;
    this.fileHash = fileHash;
    this.fileState = fileState;
  }

  @Override
  public String body() {
    return body;
  }

  @Override
  public String channel() {
    return channel;
  }

  @Override
  public String created() {
    return created;
  }

  @Override
  public Map<String, String> data() {
    return data;
  }

  @Override
  public boolean equals(Object o) {
    // Identity shortcut, which skips all 27 comparisons when an object is compared with itself.
    if (o == this) {
      return true;
    }
    // Equality accepts any GarvidorDbMessage, not only this class, and reads the other side
    // through its accessors. Any other subclass must follow the same contract to keep equals
    // symmetric.
    if (o instanceof GarvidorDbMessage) {
      GarvidorDbMessage that = (GarvidorDbMessage) o;
      // Nullable fields use the pattern "both null, or equals". The data map is compared with
      // Map.equals, so two different map classes holding the same entries count as equal.
      return this.id.equals(that.id())
          && (this.uuid == null ? that.uuid() == null : this.uuid.equals(that.uuid()))
          && (this.type == null ? that.type() == null : this.type.equals(that.type()))
          && (this.sender == null ? that.sender() == null : this.sender.equals(that.sender()))
          && (this.channel == null ? that.channel() == null : this.channel.equals(that.channel()))
          && (this.originalMessageId == null ? that.originalMessageId() == null : this.originalMessageId.equals(that.originalMessageId()))
          && (this.body == null ? that.body() == null : this.body.equals(that.body()))
          && (this.data == null ? that.data() == null : this.data.equals(that.data()))
          && (this.received == null ? that.received() == null : this.received.equals(that.received()))
          && (this.receivedAck == null ? that.receivedAck() == null : this.receivedAck.equals(that.receivedAck()))
          && (this.read == null ? that.read() == null : this.read.equals(that.read()))
          && (this.readId == null ? that.readId() == null : this.readId.equals(that.readId()))
          && (this.readAck == null ? that.readAck() == null : this.readAck.equals(that.readAck()))
          && this.serverSentTime.equals(that.serverSentTime())
          && (this.recipient == null ? that.recipient() == null : this.recipient.equals(that.recipient()))
          && (this.state == null ? that.state() == null : this.state.equals(that.state()))
          && (this.subject == null ? that.subject() == null : this.subject.equals(that.subject()))
          && (this.created == null ? that.created() == null : this.created.equals(that.created()))
          && (this.previewText == null ? that.previewText() == null : this.previewText.equals(that.previewText()))
          && (this.fileName == null ? that.fileName() == null : this.fileName.equals(that.fileName()))
          && (this.fileLocalUri == null ? that.fileLocalUri() == null : this.fileLocalUri.equals(that.fileLocalUri()))
          && (this.fileRemoteUri == null ? that.fileRemoteUri() == null : this.fileRemoteUri.equals(that.fileRemoteUri()))
          && (this.fileThumbnailUri == null ? that.fileThumbnailUri() == null : this.fileThumbnailUri.equals(that.fileThumbnailUri()))
          && (this.fileType == null ? that.fileType() == null : this.fileType.equals(that.fileType()))
          && (this.fileSize == null ? that.fileSize() == null : this.fileSize.equals(that.fileSize()))
          && (this.fileHash == null ? that.fileHash() == null : this.fileHash.equals(that.fileHash()))
          && (this.fileState == null ? that.fileState() == null : this.fileState.equals(that.fileState()));
    }
    // Reached for null as well, since instanceof is false for null.
    return false;
  }

  @Override
  public String fileHash() {
    return fileHash;
  }

  @Override
  public String fileLocalUri() {
    return fileLocalUri;
  }

  @Override
  public String fileName() {
    return fileName;
  }

  @Override
  public String fileRemoteUri() {
    return fileRemoteUri;
  }

  @Override
  public String fileSize() {
    return fileSize;
  }

  @Override
  public Integer fileState() {
    return fileState;
  }

  @Override
  public String fileThumbnailUri() {
    return fileThumbnailUri;
  }

  @Override
  public String fileType() {
    return fileType;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Worked start: h$ is 1, times 1000003 gives 1000003. For an id of "a" (hashCode 97), 1000003
    // ^ 97 gives 999970.
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= (uuid == null) ? 0 : uuid.hashCode();
    h$ *= 1000003;
    h$ ^= (type == null) ? 0 : type.hashCode();
    h$ *= 1000003;
    h$ ^= (sender == null) ? 0 : sender.hashCode();
    h$ *= 1000003;
    h$ ^= (channel == null) ? 0 : channel.hashCode();
    h$ *= 1000003;
    h$ ^= (originalMessageId == null) ? 0 : originalMessageId.hashCode();
    h$ *= 1000003;
    h$ ^= (body == null) ? 0 : body.hashCode();
    h$ *= 1000003;
    h$ ^= (data == null) ? 0 : data.hashCode();
    h$ *= 1000003;
    h$ ^= (received == null) ? 0 : received.hashCode();
    h$ *= 1000003;
    h$ ^= (receivedAck == null) ? 0 : receivedAck.hashCode();
    h$ *= 1000003;
    h$ ^= (read == null) ? 0 : read.hashCode();
    h$ *= 1000003;
    h$ ^= (readId == null) ? 0 : readId.hashCode();
    h$ *= 1000003;
    h$ ^= (readAck == null) ? 0 : readAck.hashCode();
    h$ *= 1000003;
    // No null branch is needed here, because the constructor guarantees a value.
    h$ ^= serverSentTime.hashCode();
    h$ *= 1000003;
    h$ ^= (recipient == null) ? 0 : recipient.hashCode();
    h$ *= 1000003;
    h$ ^= (state == null) ? 0 : state.hashCode();
    h$ *= 1000003;
    h$ ^= (subject == null) ? 0 : subject.hashCode();
    h$ *= 1000003;
    h$ ^= (created == null) ? 0 : created.hashCode();
    h$ *= 1000003;
    h$ ^= (previewText == null) ? 0 : previewText.hashCode();
    h$ *= 1000003;
    h$ ^= (fileName == null) ? 0 : fileName.hashCode();
    h$ *= 1000003;
    h$ ^= (fileLocalUri == null) ? 0 : fileLocalUri.hashCode();
    h$ *= 1000003;
    h$ ^= (fileRemoteUri == null) ? 0 : fileRemoteUri.hashCode();
    h$ *= 1000003;
    h$ ^= (fileThumbnailUri == null) ? 0 : fileThumbnailUri.hashCode();
    h$ *= 1000003;
    h$ ^= (fileType == null) ? 0 : fileType.hashCode();
    h$ *= 1000003;
    h$ ^= (fileSize == null) ? 0 : fileSize.hashCode();
    h$ *= 1000003;
    h$ ^= (fileHash == null) ? 0 : fileHash.hashCode();
    h$ *= 1000003;
    // Because the data map is included by reference, mutating that map after the object is stored
    // in a HashSet or used as a HashMap key changes this result, and the entry then becomes
    // unreachable.
    h$ ^= (fileState == null) ? 0 : fileState.hashCode();
    return h$;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String originalMessageId() {
    return originalMessageId;
  }

  @Override
  public String previewText() {
    return previewText;
  }

  @Override
  public String read() {
    return read;
  }

  @Override
  public String readAck() {
    return readAck;
  }

  @Override
  public String readId() {
    return readId;
  }

  @Override
  public String received() {
    return received;
  }

  @Override
  public String receivedAck() {
    return receivedAck;
  }

  @Override
  public String recipient() {
    return recipient;
  }

  @Override
  public String sender() {
    return sender;
  }

  @Override
  public String serverSentTime() {
    return serverSentTime;
  }

  @Override
  public String state() {
    return state;
  }

  @Override
  public String subject() {
    return subject;
  }

  @Override
  public String toString() {
    return "GarvidorDbMessage{"
        + "id=" + id + ", "
        + "uuid=" + uuid + ", "
        + "type=" + type + ", "
        + "sender=" + sender + ", "
        + "channel=" + channel + ", "
        + "originalMessageId=" + originalMessageId + ", "
        + "body=" + body + ", "
        + "data=" + data + ", "
        + "received=" + received + ", "
        + "receivedAck=" + receivedAck + ", "
        + "read=" + read + ", "
        + "readId=" + readId + ", "
        + "readAck=" + readAck + ", "
        + "serverSentTime=" + serverSentTime + ", "
        + "recipient=" + recipient + ", "
        + "state=" + state + ", "
        + "subject=" + subject + ", "
        + "created=" + created + ", "
        + "previewText=" + previewText + ", "
        + "fileName=" + fileName + ", "
        + "fileLocalUri=" + fileLocalUri + ", "
        + "fileRemoteUri=" + fileRemoteUri + ", "
        + "fileThumbnailUri=" + fileThumbnailUri + ", "
        + "fileType=" + fileType + ", "
        + "fileSize=" + fileSize + ", "
        + "fileHash=" + fileHash + ", "
        + "fileState=" + fileState
        + "}";
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public String uuid() {
    return uuid;
  }

  /**
   * Mutable accumulator. Each setter overwrites the previous value and returns this so calls can
   * be chained. build can be called repeatedly, and each call produces a new message from the
   * values held at that moment.
   */
  public static class Builder extends GarvidorDbMessage.Builder {
    /**
     * Stays null until id(...) is called, which is how build detects that the property is missing.
     */
    private String id;
    private String uuid;
    private String type;
    private String sender;
    private String channel;
    private String originalMessageId;
    private String body;
    private Map<String, String> data;
    private String received;
    private String receivedAck;
    private String read;
    private String readId;
    private String readAck;
    private String serverSentTime;
    private String recipient;
    private String state;
    private String subject;
    private String created;
    private String previewText;
    private String fileName;
    private String fileLocalUri;
    private String fileRemoteUri;
    private String fileThumbnailUri;
    private String fileType;
    private String fileSize;
    private String fileHash;
    private Integer fileState;
    @Override
    public GarvidorDbMessage.Builder body(String body) {
      this.body = body;
      return this;
    }
    @Override
    public GarvidorDbMessage build() {
      // Each missing name is appended with a leading space, which is why the message prefix ends
      // in a colon with no trailing space.
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.serverSentTime == null) {
        missing += " serverSentTime";
      }
      // The check happens before construction, so the constructor's NullPointerException for these
      // two fields is never reached through build.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The argument order mirrors the constructor's parameter list one-to-one; adding a field
      // means updating both lists in the same position.
      return new AutoValue_GarvidorDbMessage(
          this.id,
          this.uuid,
          this.type,
          this.sender,
          this.channel,
          this.originalMessageId,
          this.body,
          this.data,
          this.received,
          this.receivedAck,
          this.read,
          this.readId,
          this.readAck,
          this.serverSentTime,
          this.recipient,
          this.state,
          this.subject,
          this.created,
          this.previewText,
          this.fileName,
          this.fileLocalUri,
          this.fileRemoteUri,
          this.fileThumbnailUri,
          this.fileType,
          this.fileSize,
          this.fileHash,
          this.fileState);
    }
    @Override
    public GarvidorDbMessage.Builder channel(String channel) {
      this.channel = channel;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder created(String created) {
      this.created = created;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder data(Map<String, String> data) {
      this.data = data;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder fileHash(String fileHash) {
      this.fileHash = fileHash;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder fileLocalUri(String fileLocalUri) {
      this.fileLocalUri = fileLocalUri;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder fileName(String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder fileRemoteUri(String fileRemoteUri) {
      this.fileRemoteUri = fileRemoteUri;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder fileSize(String fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder fileState(Integer fileState) {
      this.fileState = fileState;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder fileThumbnailUri(String fileThumbnailUri) {
      this.fileThumbnailUri = fileThumbnailUri;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder fileType(String fileType) {
      this.fileType = fileType;
      return this;
    }
    /**
     * Rejects null at the call site, not later in build. After that, id cannot be cleared back to
     * null, only replaced.
     */
    @Override
    public GarvidorDbMessage.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder originalMessageId(String originalMessageId) {
      this.originalMessageId = originalMessageId;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder previewText(String previewText) {
      this.previewText = previewText;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder read(String read) {
      this.read = read;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder readAck(String readAck) {
      this.readAck = readAck;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder readId(String readId) {
      this.readId = readId;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder received(String received) {
      this.received = received;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder receivedAck(String receivedAck) {
      this.receivedAck = receivedAck;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder recipient(String recipient) {
      this.recipient = recipient;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder sender(String sender) {
      this.sender = sender;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder serverSentTime(String serverSentTime) {
      // Same eager check as id: a null is reported here with "Null serverSentTime" rather than by
      // build's missing-properties message.
      if (serverSentTime == null) {
        throw new NullPointerException("Null serverSentTime");
      }
      this.serverSentTime = serverSentTime;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder state(String state) {
      this.state = state;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder subject(String subject) {
      this.subject = subject;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder type(String type) {
      this.type = type;
      return this;
    }
    @Override
    public GarvidorDbMessage.Builder uuid(String uuid) {
      // Like the other optional setters, it stores the value as given, null included, without
      // validation.
      this.uuid = uuid;
      return this;
    }
  }

}
