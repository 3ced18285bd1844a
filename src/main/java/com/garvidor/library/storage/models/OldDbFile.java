package com.garvidor.library.storage.models;

/**
 * Column names of the legacy garvidor_files table. Unlike messages2, which keeps file data on the
 * message row, this table stored files separately and linked them through message_id.
 */
@Deprecated
public class OldDbFile
{
	public final static String TABLE_NAME = "garvidor_files";
	
	public final static String COLUMN_ID = "id";
	public final static String COLUMN_MESSAGE_ID = "message_id";
	public final static String COLUMN_STATE = "state";
	public final static String COLUMN_TYPE = "type";
	public final static String COLUMN_SIZE = "size";
	public final static String COLUMN_HASH = "hash";
	public final static String COLUMN_FILENAME = "filename";
	public final static String COLUMN_LOCAL_URI = "local_uri";
	public final static String COLUMN_REMOTE_URI = "remote_uri";
    public final static String COLUMN_THUMBNAIL_URI = "thumbnail_uri";

	/**
	 * Private constructor: this class only holds constants.
	 */
	private OldDbFile() {}

}
