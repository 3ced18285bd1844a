package com.garvidor.library.storage.models;

/**
 * Column names of the legacy catamessages table. They are snake_case counterparts of the
 * GarvidorDbMessage columns.
 */
@Deprecated
public class OldDbMessage
{
    /**
     * Uses "_id", while the messages2 table uses "id".
     */
    public final static String COLUMN_ID = "_id";
	public final static String COLUMN_TYPE = "type";
	public final static String COLUMN_CHANNEL = "channel";
	public final static String COLUMN_UUID = "uuid";
	public final static String COLUMN_ORIGINAL_MSG_ID = "original_msg_id";
	public final static String COLUMN_SENDER = "sender";
	public final static String COLUMN_BODY = "body";
    public final static String COLUMN_DATA = "data";
	public final static String COLUMN_RECEIVED = "received";
	public final static String COLUMN_RECEIVED_ACK = "received_ack";
	public final static String COLUMN_READ = "read";
    public final static String COLUMN_READ_ACK = "read_ack";
    public final static String COLUMN_READ_ID = "read_id";
	public final static String COLUMN_STATE = "state";
	public final static String COLUMN_SERVER_SENT_TIME = "server_sent_time";
	public final static String COLUMN_RECIPIENT = "recipient";
	public final static String COLUMN_SUBJECT = "subject";
	public final static String COLUMN_CREATED = "created";
	public final static String COLUMN_PREVIEW_TEXT = "preview_text";
	
	/**
	 * Legacy table name. It differs from GarvidorDbMessage.TABLE_NAME, so both tables can exist
	 * side by side.
	 */
	public final static String TABLE_NAME = "catamessages";

	private OldDbMessage() {}

}
