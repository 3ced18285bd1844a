/*
 * Holds a message with 27 properties and derives modified copies of it. Most properties are
 * strings; data is a string-to-string map and fileState is an Integer. The constructor forwards
 * every value, in the same order, to $$AutoValue_GarvidorDbMessage. Each wither reads all
 * properties back through the accessors on the object it is called on. It passes them, with one
 * replaced, into a fresh AutoValue_GarvidorDbMessage. Chained calls therefore accumulate:
 * a.withRead(r).withReadAck(k) yields an object holding both r and k, while a keeps its old
 * values.
 */
package com.garvidor.library.storage.models;

import java.util.Map;

/**
 * Message record whose wither methods each build a new AutoValue_GarvidorDbMessage. An existing
 * instance is never changed, so callers must keep the returned value.
 */
public abstract class $AutoValue_GarvidorDbMessage extends $$AutoValue_GarvidorDbMessage {

  /**
   * Parameter order matters because it must match the super call below and the argument lists in
   * every wither. 25 of the 27 parameters are String, so swapping two of them would still compile
   * but would store each value under the wrong property.
   */
  public $AutoValue_GarvidorDbMessage(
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
    // Every value passes straight through; this constructor adds no checks or conversions of its
    // own.
    super(
        id,
        uuid,
        type,
        sender,
        channel,
        originalMessageId,
        body,
        data,
        received,
        receivedAck,
        read,
        readId,
        readAck,
        serverSentTime,
        recipient,
        state,
        subject,
        created,
        previewText,
        fileName,
        fileLocalUri,
        fileRemoteUri,
        fileThumbnailUri,
        fileType,
        fileSize,
        fileHash,
        fileState);
  }

  /**
   * Builds a copy that matches this object in every property except fileLocalUri, which is the
   * 21st argument. For example, a message with fileRemoteUri set keeps that remote URI in the
   * copy. Being final, the method can't be overridden by the subclass.
   */
  @Override
  public final GarvidorDbMessage withFileLocalUri(String fileLocalUri) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        fileLocalUri,
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces only fileName, the 20th argument. fileType, fileSize, fileHash and the three URIs are
   * carried over unchanged, so none of them is updated to match a new name.
   */
  @Override
  public final GarvidorDbMessage withFileName(String fileName) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        fileName,
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces fileRemoteUri, the 22nd argument. In m.withFileRemoteUri(r).withFileState(s), the
   * first call builds an intermediate copy holding r. The second call builds another copy from
   * that one, so only the final result holds both r and s.
   */
  @Override
  public final GarvidorDbMessage withFileRemoteUri(String fileRemoteUri) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        fileRemoteUri,
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * fileSize is a String here, so the argument is stored as given at position 25, just before
   * fileHash. Nothing is parsed or converted.
   */
  @Override
  public final GarvidorDbMessage withFileSize(String fileSize) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        fileSize,
        this.fileHash(),
        this.fileState());
  }

  /**
   * This is the one wither whose argument is not a String. The Integer is passed on as an object
   * without unboxing, so a null argument reaches the constructor as null rather than failing here.
   */
  @Override
  public final GarvidorDbMessage withFileState(Integer fileState) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        fileState);
  }

  /**
   * Replaces fileThumbnailUri at position 23 and copies everything else, including fileHash and
   * fileRemoteUri.
   */
  @Override
  public final GarvidorDbMessage withFileThumbnailUri(String fileThumbnailUri) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        fileThumbnailUri,
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces fileType, the 24th argument, between fileThumbnailUri and fileSize. The other file
   * fields keep their current values.
   */
  @Override
  public final GarvidorDbMessage withFileType(String fileType) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        fileType,
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces read, the 11th argument, while readId and readAck keep their current values. Changing
   * all three takes a chain of withRead, withReadId and withReadAck, and each step creates one
   * more object.
   */
  @Override
  public final GarvidorDbMessage withRead(String read) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        read,
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces readAck, the 13th argument, directly after readId and before serverSentTime. read and
   * readId are copied unchanged.
   */
  @Override
  public final GarvidorDbMessage withReadAck(String readAck) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        readAck,
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces readId, the 12th argument, between read and readAck. Neither neighbour changes.
   */
  @Override
  public final GarvidorDbMessage withReadId(String readId) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        readId,
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces received, the 9th argument, right after data. receivedAck and serverSentTime are
   * copied as they are.
   */
  @Override
  public final GarvidorDbMessage withReceived(String received) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        received,
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces receivedAck, the 10th argument. received is left untouched, so the two can hold
   * different values.
   */
  @Override
  public final GarvidorDbMessage withReceivedAck(String receivedAck) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        receivedAck,
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        this.state(),
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

  /**
   * Replaces state, the 16th argument, between recipient and subject. The read and file fields are
   * carried over unchanged.
   */
  @Override
  public final GarvidorDbMessage withState(String state) {
    return new AutoValue_GarvidorDbMessage(
        this.id(),
        this.uuid(),
        this.type(),
        this.sender(),
        this.channel(),
        this.originalMessageId(),
        this.body(),
        this.data(),
        this.received(),
        this.receivedAck(),
        this.read(),
        this.readId(),
        this.readAck(),
        this.serverSentTime(),
        this.recipient(),
        state,
        this.subject(),
        this.created(),
        this.previewText(),
        this.fileName(),
        this.fileLocalUri(),
        this.fileRemoteUri(),
        this.fileThumbnailUri(),
        this.fileType(),
        this.fileSize(),
        this.fileHash(),
        this.fileState());
  }

}
