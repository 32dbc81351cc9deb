/*
 * Upgrades an Android SQLite database from older layouts to the list, list_item and list_item_log
 * tables when its schema version changes, and reports each decision as a Matomo event on the
 * application's tracker. onUpgrade runs its steps in a fixed order on one database handle: it
 * moves old key/value settings into SettingsService, creates missing tables, copies open shop_item
 * rows into list_item, fills empty keys, drops the old tables, builds indexes and, below version
 * 20700, rebuilds the item log. Later steps rely on earlier ones, for example items receive the
 * newest list's key only after every list has a key.
 */
package com.fenralin.limecart.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenralin.limecart.android.Logger;
import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.service.SettingsService;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.matomo.sdk.extra.TrackHelper;

public class DaoSchema {

    /**
     * Supplies the SettingsService that receives migrated settings and the tracker that all events
     * and errors are sent to.
     */
    private final LimeCartApplication application;
    /**
     * Handle every query and statement runs on; this class opens no transaction around the whole
     * upgrade and never closes it.
     */
    private final SQLiteDatabase      db;

    public DaoSchema(final LimeCartApplication application, final SQLiteDatabase db) {
        this.application = application;
        this.db = db;
    }
    /**
     * Any RuntimeException outside the inner catch blocks is logged, reported as fatal and
     * rethrown, which also skips the log reset at the end; the inner blocks catch failures of
     * single steps, report them as non-fatal and let the later steps still run.
     */
    public void onUpgrade(
            final int oldVersion,
            final int newVersion) {

        Logger.i("[dao] update DB [" +oldVersion +" > " + newVersion + "]");
        // Sends the version pair as one event name, for example "20600 > 20700".
        trackUpgrade(oldVersion +" > " + newVersion);

        try {
            String      defaultName   = null;
            String      defaultKey    = null;
            // -1 stands for no pull or push id known yet, and is also the default read from
            // settings below.
            long        lastPull      = -1;
            long        lastPush      = -1;
            SettingsService settingsService = application.getSettingsService();

            // settings table settings -> preferences
            if (containsTable("settings")) {
                trackUpgrade("settings-found");
                // Looks up one row per Key enum value by its name and copies only the first match;
                // keys with no row leave the stored preference as it was.
                for (SettingsService.Key key : SettingsService.Key.values()) {
                    try (final Cursor cursor = db.rawQuery("select value from settings where \"key\" = ?", new String[]{key.name()})) {
                        if(cursor.moveToFirst()) {
                            settingsService.set(key, cursor.getString(0));

                        }
                    }
                }
                // Dropping the table after copying keeps a later upgrade from copying the same
                // values again over newer preferences.
                db.execSQL("drop table if exists settings");

            // configuration table settings -> preferences
            } else if (containsTable("configuration")) {
                trackUpgrade("configuration-found");
                for (SettingsService.Key key : SettingsService.Key.values()) {
                    try (final Cursor cursor = db.rawQuery("select value from configuration where \"key\" = ?", new String[]{key.name()})) {
                        if(cursor.moveToFirst()) {
                            settingsService.set(key, cursor.getString(0));

                        }
                    }
                }
                db.execSQL("drop table if exists configuration");
            } else {
                trackUpgrade("settings-not-found");
                trackUpgrade("configuration-not-found");
            }

            // Read after the migration so a device id that came from an old table reaches the
            // tracker; null clears the user id when none is stored.
            application.getTracker().setUserId(settingsService.get(SettingsService.Key.DEVICE_ID, null));

            if(containsTable("list")) {
                trackUpgrade("list-found");
            } else {
                trackUpgrade("list-not-found");
                db.execSQL(
                        "create table if not exists \"list\" (" +
                        "    \"key\"             char(36) primary key," +
                        "    \"name\"            text," +
                        "    \"latest_pull_id\"  integer  not null," +
                        "    \"latest_push_id\"  integer  not null," +
                        "    \"created\"         integer  not null," +
                        "    \"deleted\"         integer)");
                Logger.d("[dao] table \"list\" created");

                // The old single-list name decides how the default list is seeded; its "name"
                // column is not set and stays null.
                defaultName = settingsService.get(SettingsService.Key.SHOP_LIST_NAME, null);

                // A null or blank name gets a fresh UUID key and no sync ids; otherwise the name
                // becomes the key, for example "weekly" with LAST_PULL_ID "42" gives key "weekly"
                // and latest_pull_id 42.
                if (defaultName == null || defaultName.trim().isEmpty()) {
                    defaultKey  = UUID.randomUUID().toString();
                    lastPull    = -1;
                    lastPush    = -1;
                } else {
                    // the stored list name serves as the list key
                    defaultKey  = defaultName;
                    // A non-numeric stored id makes Long.valueOf throw NumberFormatException,
                    // which the outer catch reports as fatal and rethrows.
                    lastPull    = Long.valueOf(settingsService.get(SettingsService.Key.LAST_PULL_ID, "-1"));
                    lastPush    = Long.valueOf(settingsService.get(SettingsService.Key.LAST_PUSH_ID, "-1"));
                }

                ContentValues listValues = new ContentValues();

                listValues.put("key",   defaultKey);
                listValues.put("latest_pull_id", lastPull);
                listValues.put("latest_push_id", lastPush);
                // Creation time in epoch milliseconds; the newest non-deleted list by this value
                // later supplies the key for items.
                listValues.put("created", DateTime.now().getMillis());

                db.insert("list", null, listValues);
            }

            // fill empty keys, a new key for each list
            try (final Cursor cursor = db.rawQuery(
                    "select rowid from list where \"key\" is null or \"key\" = ''", null)) {
                int updated = 0;

                // Each null or empty key gets its own UUID, matched by rowid because the key
                // itself is not unique while empty; db.update returns the rows changed, so the
                // count sent equals the rows fixed.
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("key", UUID.randomUUID().toString());

                    updated += db.update(
                            "list", values,
                            "rowid = ?",
                            new String[]{cursor.getString(0)});
                }

                if (updated > 0) {
                    trackUpgrade("list-consistency-fixed", updated);
                }

            } catch (Exception ex) {
                trackError(ex, false);
            }

            // resolved -> deleted
            if (containsTable("list_item")) {
                trackUpgrade("list_item-found");

                // Older item tables marked done items in "resolved"; copying it into "deleted"
                // only where it is set keeps existing deleted values of open items.
                if (containsColumn("list_item", "resolved")) {
                    trackUpgrade("list_item-resolved-found");

                    try {
                        db.execSQL(
                                "update list_item set deleted = resolved where resolved is not null");
                    } catch (Exception ex) {
                        trackError(ex, false);
                    }
                } else {
                    trackUpgrade("list_item-resolved-not-found");
                }

                // list_key
                if (containsColumn("list_item", "list_key")) {
                    trackUpgrade("list_item-list_key-found");

                } else {
                    trackUpgrade("list_item-list_key-not-found");
                    // The added column is nullable, unlike in a freshly created list_item, so
                    // existing rows can be filled afterwards.
                    db.execSQL(
                            "alter table " +
                                    "\"list_item\" " +
                                    "add column \"list_key\" char(36)");

                    String newestKey = null;

                    // Picks the key of the most recently created non-deleted list; with no such
                    // list newestKey stays null and the update below leaves every list_key null.
                    try (final Cursor cursor = db.query(
                            "list",
                            new String[]{"key"},
                            "deleted is null", null, null, null, "created desc", "1")) {

                        if (cursor.moveToFirst()) {
                            newestKey = cursor.getString(0);
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put("list_key", newestKey);

                    db.update("list_item", values, "list_key is null", null);
                }
            } else {
                trackUpgrade("list_item-not-found");
                // Fresh list_item table for installs that still have the older shop_item layout or
                // no item table at all.
                db.execSQL(
                        "create table if not exists \"list_item\" (" +
                        "    \"uuid\"     char(36) primary key," +
                                "    \"list_key\" char(36) not null," +
                                "    \"position\" integer  not null," +
                                "    \"name\"     text     not null," +
                                "    \"created\"  integer  not null," +
                                "    \"deleted\"  integer)");
                if (containsTable("shop_item")) {
                    trackUpgrade("shop_item-found");

                    // Copies only items that are open, not deleted and have no server_id; each
                    // copy gets a new UUID and position 1, and keeps the old name and created
                    // time.
                    try (final Cursor cursor = db.query(
                            "shop_item", null,
                            "resolved is null and deleted is null and server_id is null",
                            null, null, null, null)
                    ) {
                        if (cursor.moveToFirst()) {
                            // One transaction around the copy loop, so either all selected rows
                            // reach list_item or none do if an insert throws.
                            db.beginTransaction();

                            try {
                                do {
                                    ContentValues values = new ContentValues();
                                    values.put("uuid", UUID.randomUUID().toString());
                                    // Empty until the step that fills empty list keys below puts the default list's key in.
                                    values.put("list_key", "");
                                    values.put("position", 1);
                                    values.put("name", cursor.getString(cursor.getColumnIndex("name")));
                                    values.put("created", cursor.getLong(cursor.getColumnIndex("created")));
                                    db.insert("list_item", null, values);

                                } while (cursor.moveToNext());

                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }

                } else {
                    trackUpgrade("shop_item-not-found");
                }
            }

            // fill empty list keys of items
            try (final Cursor cursor = db.rawQuery(
                    "select \"key\" from list where deleted is null order by created desc limit 1",
                    null)
            ) {
                // Fills both null and empty list keys, covering rows added by the list_key column
                // and rows copied from shop_item; for live lists created at 1000 and 2000 every
                // such item gets the key of the 2000 list, and with no live list the items keep
                // their empty key.
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("list_key", cursor.getString(0));

                    int updated = db.update(
                            "list_item", values,
                            "list_key is null or list_key = ''",
                            null);

                    if (updated > 0) {
                        trackUpgrade("list_item-consistency-fixed", updated);
                    }
                }

            } catch (Exception ex) {
                trackError(ex, false);
            }

            try {
                // drop shop_item
                if (containsTable( "shop_item_log")) {
                    Logger.d("[dao] drop table \"shop_item_log\"");
                    db.execSQL("drop table shop_item_log");
                    Logger.d("[dao] table \"shop_item_log\" dropped");
                }

                if (containsTable( "shop_item")) {
                    Logger.d("[dao] drop table \"shop_item\"");
                    db.execSQL("drop table shop_item");
                    Logger.d("[dao] table \"shop_item\" dropped");
                }
            } catch (Exception ex) {
                trackError(ex, false);
            }

            if(containsTable("list_item_log")) {
                trackUpgrade("list_item_log-found");

            } else {
                trackUpgrade("list_item_log-not-found");
                // The autoincrement id keeps log entries in insertion order, one entry per item
                // uuid.
                db.execSQL("create table if not exists list_item_log (" +
                        "    id integer primary key autoincrement," +
                        "    list_item_uuid char(36))");
            }

            // "if not exists" lets these statements run on every upgrade; because they share one
            // try block, a failure such as duplicate list keys under the unique index skips all
            // indexes after it.
            try {
                db.execSQL(
                        "create unique index if not exists list_key                     on list          (\"key\"        asc)");
                db.execSQL(
                        "create        index if not exists list_deleted                 on list          (deleted        asc)");
                db.execSQL(
                        "create unique index if not exists list_item_uuid               on list_item     (uuid           asc)");
                db.execSQL(
                        "create        index if not exists list_item_list_key           on list_item     (list_key       asc)");
                db.execSQL(
                        "create        index if not exists list_item_position           on list_item     (position       asc)");
                db.execSQL(
                        "create        index if not exists list_item_created            on list_item     (created        asc)");
                db.execSQL(
                        "create        index if not exists list_item_deleted            on list_item     (deleted        asc)");
                db.execSQL(
                        "create        index if not exists list_item_log_list_item_uuid on list_item_log (list_item_uuid asc)");

                Logger.d("[dao] indexes created");

            } catch (Exception ex) {
                trackError(ex, false);
            }

            Logger.i("[dao] DB updated");

        } catch (RuntimeException ex) {
            Logger.e(ex, "[dao] DB update failed");
            trackError(ex, true);
            throw ex;
        }

        // Reset log
        if (oldVersion < 20700) {
            db.beginTransaction();

            try {
                db.execSQL("delete from list_item_log");

                // Uuids are gathered first and the cursor closed before any insert, so the loop
                // below writes without an open query on list_item.
                List<String> listItemUuids = new LinkedList<>();
                Cursor cursor = db.query(
                        "list_item",
                        new String[]{"uuid"},
                        "deleted is null", null, null, null, "created"
                );
                if (cursor.moveToFirst()) {
                    do {
                        listItemUuids.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                for (String listItemUuid : listItemUuids) {
                    ContentValues values = new ContentValues();
                    values.put("list_item_uuid", listItemUuid);
                    // insertOrThrow sends any insert failure to the catch, so the transaction is
                    // never marked successful and endTransaction rolls back the emptied log
                    // together with the partial inserts.
                    db.insertOrThrow("list_item_log", null, values);
                }

                db.setTransactionSuccessful();
                Logger.i("[dao] log (re)created");
            } catch (Exception ex) {
                // Reported as fatal but not rethrown, so the upgrade still returns normally after
                // the rollback.
                trackError(ex, true);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Every upgrade event shares category "dao" and action "upgrade" and differs only by its name.
     */
    private void trackUpgrade(final String name) {
        TrackHelper.track().event("dao", "upgrade")
                .name(name)
                .with(application.getTracker());
    }
    /**
     * Same event with a numeric value, for example 3 fixed rows become 3.0.
     */
    private void trackUpgrade(final String name, final int value) {
        TrackHelper.track().event("dao", "upgrade")
                .name(name)
                .value((float) value)
                .with(application.getTracker());
    }
    /**
     * The fatal flag marks whether the error aborted the upgrade (true) or only one step (false).
     */
    private void trackError(final Throwable ex, final boolean fatal) {
        TrackHelper.track().exception(ex)
                .fatal(fatal)
                .with(application.getTracker());
    }

    private boolean containsTable(final String tableName) {
        try (Cursor cursor = db.rawQuery("pragma table_info('" + tableName + "')", null)) {
            if (cursor.moveToFirst()) {
                Logger.d("[dao] table \"" + tableName + "\" found");
                return true;
            } else {
                Logger.d("[dao] table \"" + tableName + "\" not found");
                return false;
            }
        }
    }

    /**
     * Callers in this class check a column only after containsTable found the table, so the first
     * moveToFirst lands on a row; column names sit at index 1 and are compared case-insensitively,
     * so "Resolved" matches "resolved".
     */
    private boolean containsColumn(
            final String tableName,
            final String columnName) {

        try (Cursor cursor = db.rawQuery("pragma table_info('" + tableName + "')", null)) {
            cursor.moveToFirst();

            do {
                if (columnName.equalsIgnoreCase(cursor.getString(1))) {
                    Logger.d("[dao] column \"" + tableName + "\".\"" + columnName + "\" found");
                    return true;
                }

            } while (cursor.moveToNext());

            Logger.d("[dao] column \"" + tableName + "\".\"" + columnName + "\" not found");
            return false;
        }
    }

}
