/*
 * Builds, checks and opens the SQLite schema behind the library's three tables (messages2,
 * garvidor_prefs, garvidor_usm), and hands out one DAO of each kind. createOpenHelper wraps a
 * RoomOpenHelper delegate at version 24. On a fresh file that delegate runs createAllTables and
 * then onCreate. After migrating, it compares the tables with onValidateSchema, and on every open
 * onOpen starts the invalidation tracker. The table names are repeated in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so adding or
 * renaming a table means changing all five. The three DAO getters share double-checked volatile
 * fields and use this instance as their lock.
 */
package com.garvidor.library.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.storage2.MessageDao;
import app.storage2.MessageDaoImpl;
import app.storage2.PreferenceDao;
import app.storage2.PreferenceDaoImpl;
import app.storage2.UnconfirmedSentMessageDao;
import app.storage2.UnconfirmedSentMessageDaoImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of GarvidorRoomDatabase, found by Room.databaseBuilder through the "_Impl"
 * name. Schema version 24 is where the registered migrations end: messages2 (from 23 to 24),
 * garvidor_prefs (from 21 to 22) and garvidor_usm (from 22 to 23). createAllTables and
 * onValidateSchema must stay in step with those migrations and with the SQL of the DAO impls.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GarvidorRoomDatabase_Impl extends GarvidorRoomDatabase {
  /**
   * Written to room_master_table on create and after every migration, and compared on each open.
   * Changing it makes an existing version 24 database fail the identity check.
   */
  private static final String IDENTITY_HASH = "7c2f4e1a9b3d5c6e8f0a1b2c3d4e5f60";

  // Volatile so that a DAO built inside the synchronized block of one thread is seen fully built
  // by another thread on the unlocked fast path of the getter; the same holds for the two fields
  // below.
  private volatile UnconfirmedSentMessageDao _unconfirmedSentMessageDao;

  private volatile MessageDao _messageDao;

  private volatile PreferenceDao _preferenceDao;

  // Room calls this once while building the database; the helper returned here opens the file and
  // sends create, upgrade and open events to the delegate below.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 24 is the target that any registered migration path must reach. The same
    // IDENTITY_HASH is passed below as both the current and the legacy hash, so no second hash is
    // accepted.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(24) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Same columns, types and NOT NULL constraints as Migration23To24, PrefsToTableMigration
        // and Migration22To23 create, so a fresh install and a migrated one pass the same
        // onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages2` (`id` TEXT NOT NULL, `uuid` TEXT, `type` TEXT, `sender` TEXT, `channel` TEXT, `originalMessageId` TEXT, `body` TEXT, `data` TEXT, `received` TEXT, `receivedAck` TEXT, `read` TEXT, `readId` TEXT, `readAck` TEXT, `serverSentTime` TEXT NOT NULL, `recipient` TEXT, `state` TEXT, `subject` TEXT, `created` TEXT, `previewText` TEXT, `fileName` TEXT, `fileLocalUri` TEXT, `fileRemoteUri` TEXT, `fileThumbnailUri` TEXT, `fileType` TEXT, `fileSize` TEXT, `fileHash` TEXT, `fileState` INTEGER, PRIMARY KEY(`id`))");
        // key is the only column in the primary key, so writing a preference key a second time can
        // only replace or conflict with the existing row, never add a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS `garvidor_prefs` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        // Both columns are NOT NULL, but only stanzaId is the key, so each stanza id maps to
        // exactly one message UUID.
        db.execSQL("CREATE TABLE IF NOT EXISTS `garvidor_usm` (`stanzaId` TEXT NOT NULL, `messageUUID` TEXT NOT NULL, PRIMARY KEY(`stanzaId`))");
        // room_master_table holds a single row with the fixed id 42, so INSERT OR REPLACE
        // overwrites the stored hash instead of adding rows; RoomOpenHelper reads that hash on
        // open to check identity.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[]{IDENTITY_HASH});
      }

      // Used when a destructive migration is allowed. room_master_table is not dropped here; the
      // createAllTables call that follows rewrites its row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // RoomOpenHelper calls the onDestructiveMigration callbacks itself after this.
        db.execSQL("DROP TABLE IF EXISTS `messages2`");
        db.execSQL("DROP TABLE IF EXISTS `garvidor_prefs`");
        db.execSQL("DROP TABLE IF EXISTS `garvidor_usm`");
      }

      // Intentionally empty; see the note inside.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // The tables already exist here; RoomOpenHelper calls the configured onCreate callbacks
        // after this, so there is nothing more to do.
      }

      // Runs on every open, after any create or migration has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The invalidation tracker installs its triggers on this connection, which is what lets
        // the RxRoom flowables of the DAOs re-run after writes. RoomOpenHelper calls the
        // configured onOpen callbacks after this.
        mDatabase = db;
        // mDatabase must be set before this call, because the tracker works on that connection.
        internalInitInvalidationTracker(db);
      }

      // For each table, builds the expected TableInfo and compares it with TableInfo.read of the
      // file on disk. Tables are checked in the order messages2, garvidor_prefs, garvidor_usm, and
      // the first mismatch is returned at once, so a report names only one table even when several
      // differ. RoomOpenHelper fails the open with the returned text.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The capacity of 27 matches the number of columns put below.
        final HashMap<String, TableInfo.Column> _columnsMessages2 = new HashMap<String, TableInfo.Column>(27);
        // The Column arguments are name, type affinity, NOT NULL, position in the primary key (1
        // means the first key column, 0 means not part of the key), default value and origin. Here
        // id is NOT NULL and is the sole key column.
        _columnsMessages2.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("sender", new TableInfo.Column("sender", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("channel", new TableInfo.Column("channel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("originalMessageId", new TableInfo.Column("originalMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("received", new TableInfo.Column("received", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("receivedAck", new TableInfo.Column("receivedAck", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("read", new TableInfo.Column("read", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("readId", new TableInfo.Column("readId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("readAck", new TableInfo.Column("readAck", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // serverSentTime is the only NOT NULL column besides id. A copy of this table on disk
        // where serverSentTime is nullable fails the equality check below.
        _columnsMessages2.put("serverSentTime", new TableInfo.Column("serverSentTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("recipient", new TableInfo.Column("recipient", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("subject", new TableInfo.Column("subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("created", new TableInfo.Column("created", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("previewText", new TableInfo.Column("previewText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("fileLocalUri", new TableInfo.Column("fileLocalUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("fileRemoteUri", new TableInfo.Column("fileRemoteUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("fileThumbnailUri", new TableInfo.Column("fileThumbnailUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("fileType", new TableInfo.Column("fileType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("fileSize", new TableInfo.Column("fileSize", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessages2.put("fileHash", new TableInfo.Column("fileHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // fileState is INTEGER while every other file column, fileSize included, is TEXT. Types
        // are compared by affinity, so changing the type on either side breaks validation.
        _columnsMessages2.put("fileState", new TableInfo.Column("fileState", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The empty sets declare that this table is expected to have no foreign keys and no
        // indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages2 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages2 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessages2 = new TableInfo("messages2", _columnsMessages2, _foreignKeysMessages2, _indicesMessages2);
        final TableInfo _existingMessages2 = TableInfo.read(db, "messages2");
        // TableInfo.equals compares name, columns, foreign keys and indices; a column that exists
        // on disk but is not listed above also counts as a mismatch.
        if (!_infoMessages2.equals(_existingMessages2)) {
          // The message names the entity class and prints the expected and found layouts, which is
          // the main clue when a migration leaves a column with the wrong type or nullability.
          return new RoomOpenHelper.ValidationResult(false, "messages2(com.garvidor.library.storage.models.GarvidorDbMessage).\n"
                  + " Expected:\n" + _infoMessages2 + "\n"
                  + " Found:\n" + _existingMessages2);
        }
        final HashMap<String, TableInfo.Column> _columnsGarvidorPrefs = new HashMap<String, TableInfo.Column>(2);
        _columnsGarvidorPrefs.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGarvidorPrefs.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGarvidorPrefs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGarvidorPrefs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGarvidorPrefs = new TableInfo("garvidor_prefs", _columnsGarvidorPrefs, _foreignKeysGarvidorPrefs, _indicesGarvidorPrefs);
        final TableInfo _existingGarvidorPrefs = TableInfo.read(db, "garvidor_prefs");
        if (!_infoGarvidorPrefs.equals(_existingGarvidorPrefs)) {
          return new RoomOpenHelper.ValidationResult(false, "garvidor_prefs(com.garvidor.library.storage.models.GarvidorDbPreference).\n"
                  + " Expected:\n" + _infoGarvidorPrefs + "\n"
                  + " Found:\n" + _existingGarvidorPrefs);
        }
        final HashMap<String, TableInfo.Column> _columnsGarvidorUsm = new HashMap<String, TableInfo.Column>(2);
        _columnsGarvidorUsm.put("stanzaId", new TableInfo.Column("stanzaId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // messageUUID is NOT NULL with a key position of 0: it is required, but stanzaId alone
        // forms the primary key.
        _columnsGarvidorUsm.put("messageUUID", new TableInfo.Column("messageUUID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGarvidorUsm = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGarvidorUsm = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGarvidorUsm = new TableInfo("garvidor_usm", _columnsGarvidorUsm, _foreignKeysGarvidorUsm, _indicesGarvidorUsm);
        final TableInfo _existingGarvidorUsm = TableInfo.read(db, "garvidor_usm");
        if (!_infoGarvidorUsm.equals(_existingGarvidorUsm)) {
          return new RoomOpenHelper.ValidationResult(false, "garvidor_usm(com.garvidor.library.storage.models.GarvidorDbUnconfirmedSentMessage).\n"
                  + " Expected:\n" + _infoGarvidorUsm + "\n"
                  + " Found:\n" + _existingGarvidorUsm);
        }
        // Reached only when all three tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from the builder's configuration, and the callback above is attached to
    // it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory configured on the builder decides which SQLite helper actually backs the
    // database.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose writes notify observers. A table missing from this list would never
  // wake the flowables of the DAOs that query it.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages2","garvidor_prefs","garvidor_usm");
  }

  @Override
  public void clearAllTables() {
    // The first argument false tells performClear that no table declares foreign keys, so no
    // foreign key handling is needed while the three tables are emptied.
    super.performClear(false, "messages2", "garvidor_prefs", "garvidor_usm");
  }

  // Each DAO is mapped to an empty list, so none requires a type converter to be supplied to the
  // builder.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UnconfirmedSentMessageDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(MessageDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(PreferenceDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  // An empty set: no auto-migration specs are needed.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations, so every step up to version 24 must come from migrations registered by
  // hand.
  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the unlocked read is fast once the DAO exists, and the second check
  // inside the lock stops two threads from each building one.
  @Override
  public UnconfirmedSentMessageDao unconfirmedSentMessageDao() {
    if (_unconfirmedSentMessageDao != null) {
      return _unconfirmedSentMessageDao;
    } else {
      // All three getters lock this same instance, so the first creation of one DAO briefly blocks
      // first calls to the others.
      synchronized(this) {
        if(_unconfirmedSentMessageDao == null) {
          // The DAO is given this database, and through it the open helper and the invalidation
          // tracker.
          _unconfirmedSentMessageDao = new UnconfirmedSentMessageDaoImpl(this);
        }
        return _unconfirmedSentMessageDao;
      }
    }
  }

  // Same lazy double-checked pattern as unconfirmedSentMessageDao, guarding _messageDao.
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDaoImpl(this);
        }
        return _messageDao;
      }
    }
  }

  // Same lazy double-checked pattern, guarding _preferenceDao.
  @Override
  public PreferenceDao preferenceDao() {
    if (_preferenceDao != null) {
      return _preferenceDao;
    } else {
      synchronized(this) {
        if(_preferenceDao == null) {
          _preferenceDao = new PreferenceDaoImpl(this);
        }
        return _preferenceDao;
      }
    }
  }
}
