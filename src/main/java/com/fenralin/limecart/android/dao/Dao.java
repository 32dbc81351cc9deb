/*
 * Stores shopping lists and their items in a local SQLite database and maps rows to and from list,
 * item and log DTOs. The constructor opens the database at once, and creation or upgrade of the
 * schema is handed to DaoSchema. Item writes can add a row to list_item_log, which marks the item
 * as changed. getPushData later reads those log rows back in log-id order, starting after a given
 * id. Reads go through two private helpers that turn cursors into DTO lists, and
 * getSuggestedItemList builds name suggestions from deleted item rows.
 */
package com.fenralin.limecart.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenralin.limecart.android.Logger;
import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.dto.LogDto;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.matomo.sdk.extra.TrackHelper;

public class Dao extends SQLiteOpenHelper {

  /**
   * Changing this file name makes the helper open a different, empty database, which then goes
   * through onCreate again.
   */
  private static final String DB_NAME = "shoplist.sqlite";
  private final LimeCartApplication application;
  private final SQLiteDatabase db;

  public Dao(final LimeCartApplication application, final Integer version) {
    super(application, DB_NAME, null, version);
    this.application = application;
    // application must be assigned before this call, because opening the database can run onCreate
    // or onUpgrade at once, and both use it. As a result the schema is ready before any other
    // method runs.
    db = getWritableDatabase();
  }

  @Override
  public void onCreate(final SQLiteDatabase db) {
    Logger.i("[dao] create DB");
    // A fresh database is built by running every migration from version 0 up to the app's version
    // code. The target is that version code, not the version passed to the constructor.
    onUpgrade(db, 0, application.getVersionCode());
    Logger.i("[dao] DB created");
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    new DaoSchema(application, db).onUpgrade(oldVersion, newVersion);
  }

  public String getDbFilePath() {
    return db.getPath();
  }

  /**
   * Throws rather than returning -1 when the row cannot be inserted, and created must not be null.
   * deleted is not set, so the row gets the column's default.
   */
  public void insertList(final ListDto list) {
    final ContentValues values = new ContentValues();
    values.put("key", list.key);
    values.put("name", list.name);
    values.put("latest_pull_id", list.latestPullId);
    values.put("latest_push_id", list.latestPushId);
    values.put("created", list.created.getMillis());
    db.insertOrThrow("list", null, values);
  }

  /**
   * Unlike the public getListList(), this lookup ignores the deleted column, so a deleted list is
   * still returned. It returns null when no row has the key.
   */
  public ListDto getList(final String listKey) {
    final List<ListDto> lists = getListList("key = ?", new String[]{listKey});
    return lists.isEmpty() ? null : lists.get(0);
  }

  public List<ListDto> getListList() {
    return getListList("deleted is null", null);
  }

  /**
   * Rewrites every column except key. deleted is written as an explicit null so that a deleted
   * list can be restored. When no row matches the key, the update changes nothing and no error is
   * raised.
   */
  public void updateList(final ListDto list) {
    final ContentValues values = new ContentValues();
    values.put("name", list.name);
    values.put("latest_pull_id", list.latestPullId);
    values.put("latest_push_id", list.latestPushId);
    values.put("created", list.created.getMillis());
    if (list.deleted == null) {
      values.putNull("deleted");
    } else {
      values.put("deleted", list.deleted.getMillis());
    }
    db.update("list", values, "key = ?", new String[]{list.key});
  }

  public void insertItem(final ListDto list, final ItemDto item, final boolean dirty) {
    if (list == null || list.key == null) {
      // throw null raises a NullPointerException, which rejects a missing list or key before
      // anything is written.
      throw null;
    }
    if (item == null || item.uuid == null) {
      throw null;
    }
    final ContentValues insertItemValues = new ContentValues();
    insertItemValues.put("uuid", item.uuid);
    insertItemValues.put("list_key", list.key);
    insertItemValues.put("position", item.position);
    insertItemValues.put("name", item.name);
    insertItemValues.put("created", item.created.getMillis());
    insertItemValues.put("deleted", item.deleted == null ? null : item.deleted.getMillis());
    db.insertOrThrow("list_item", null, insertItemValues);
    // The log row carries only the item uuid. getPushData later keeps just the highest log id for
    // each uuid, so repeated changes to one item add rows but produce only one pushed entry.
    if (dirty) {
      final ContentValues insertListLogValues = new ContentValues();
      insertListLogValues.put("list_item_uuid", item.uuid);
      db.insertOrThrow("list_item_log", null, insertListLogValues);
    }
  }

  /**
   * Deleted items are also found here, because the filter matches only the uuid.
   */
  public ItemDto getItem(final String uuid) {
    final List<ItemDto> items = getItemList("uuid = ?", new String[]{uuid});
    return items.isEmpty() ? null : items.get(0);
  }

  public List<ItemDto> getItemList(final ListDto list) {
    if (list == null || list.key == null) {
      throw null;
    }
    return getItemList("list_key = ? and deleted is null", new String[]{list.key});
  }

  // Suggests names of deleted items matching the text, skipping names still active in the list
  public List<String> getSuggestedItemList(final ListDto list, final String text) {
    if (list == null || list.key == null) {
      throw null;
    }
    final Set<String> activeItemNames = new HashSet<>();
    try (final Cursor c = db.query("list_item", new String[]{"name"}, "list_key = ? and deleted is null",
        new String[]{list.key}, null, null, null)) {
      if (c.moveToFirst()) {
        do {
          activeItemNames.add(c.getString(0));
        } while (c.moveToNext());
      }
    }
    final List<String> result = new LinkedList<>();
    // This query covers deleted rows in all lists, not just this one. It groups them by name and
    // orders them by how many deleted rows share a name, then alphabetically. The limit is raised
    // by the number of active names, because the filter below removes at most that many rows. For
    // example, with 3 active names the limit is 53, so 50 suggestions remain if that many match.
    // SQLite LIKE ignores case for ASCII, and any % or _ in text acts as a wildcard.
    try (final Cursor c = db.query("list_item", new String[]{"name"}, "deleted is not null and name like ?", new String[]{"%" + text + "%"}, "name", null,
        "count(*) desc, name asc", Long.toString(50 + activeItemNames.size()))) {
      if (c.moveToFirst()) {
        do {
          final String itemName = c.getString(0);
          // Names are compared exactly, so an active name that differs only in letter case still
          // appears as a suggestion.
          if (!activeItemNames.contains(itemName)) {
            result.add(itemName);
          }
        } while (c.moveToNext());
      }
    }
    return result;
  }

  public void upsertItem(final ListDto list, final ItemDto item, final boolean dirty) {
    if (list == null || list.key == null) {
      throw null;
    }
    if (item == null || item.uuid == null) {
      throw null;
    }
    final ContentValues upsertListItemValues = new ContentValues();
    upsertListItemValues.put("position", item.position);
    upsertListItemValues.put("name", item.name);
    upsertListItemValues.put("deleted", item.deleted == null ? null : item.deleted.getMillis());
    // The update leaves list_key and created as they are, so an existing item keeps its list and
    // creation time even when list is a different one. An insert happens only when no row has the
    // uuid.
    final int updateCount = db.update("list_item", upsertListItemValues, "uuid = ?", new String[]{item.uuid});
    if (updateCount > 0) {
      if (dirty) {
        final ContentValues insertListLogValues = new ContentValues();
        insertListLogValues.put("list_item_uuid", item.uuid);
        db.insertOrThrow("list_item_log", null, insertListLogValues);
      }
    } else {
      insertItem(list, item, dirty);
    }
  }

  public void updateListItem(final ItemDto item, final boolean dirty) {
    if (item == null || item.uuid == null) {
      throw null;
    }
    final ContentValues upsertListItemValues = new ContentValues();
    upsertListItemValues.put("position", item.position);
    upsertListItemValues.put("name", item.name);
    upsertListItemValues.put("deleted", item.deleted == null ? null : item.deleted.getMillis());
    // Works like upsertItem but needs no list, because it never inserts. A missing uuid raises
    // IllegalStateException instead.
    final int updateCount = db.update("list_item", upsertListItemValues, "uuid = ?", new String[]{item.uuid});
    if (updateCount > 0) {
      if (dirty) {
        final ContentValues insertListLogValues = new ContentValues();
        insertListLogValues.put("list_item_uuid", item.uuid);
        db.insertOrThrow("list_item_log", null, insertListLogValues);
      }
    } else {
      throw new IllegalStateException();
    }
  }

  // Latest log entry per item after the given log id, joined with the item's current state
  public Map<LogDto, ItemDto> getPushData(final ListDto list, final Long offset, final Long limit) {
    final Map<LogDto, ItemDto> result = new LinkedHashMap<>();
    // The subquery takes, for each item, its newest log id above offset. For example, with log
    // rows 5(A), 7(B) and 9(A) and offset 4, the result is B at 7, then A at 9, in that order.
    // Values come from the item's current row, not from its state when it was logged. The list
    // filter is applied after grouping, and offset and limit must not be null.
    try (final Cursor c = db.rawQuery(""
            + "select "
            + "  lg.id, "
            + "  li.uuid, "
            + "  li.position, "
            + "  li.name, "
            + "  li.created, "
            + "  li.deleted "
            + "from "
            + "  list_item_log lg "
            + "  join ( "
            + "    select "
            + "      max(filter_lg.id) id "
            + "    from "
            + "      list_item_log filter_lg "
            + "    where "
            + "      filter_lg.id > ? "
            + "    group by "
            + "      filter_lg.list_item_uuid "
            + "  ) filter on (lg.id = filter.id) "
            + "  join list_item li on (lg.list_item_uuid = li.uuid) "
            + "where "
            + "  li.list_key = ? "
            + "order by "
            + "  lg.id "
            + "limit ?\n", new String[]{offset.toString(), list.key, limit.toString()})) {
      if (c.moveToFirst()) {
        do {
          final LogDto logItem = new LogDto();
          logItem.id = c.getLong(0);
          logItem.itemUuid = c.getString(1);
          final ItemDto itemDto = new ItemDto();
          itemDto.uuid = c.getString(1);
          // getLong gives 0 for a null position here, whereas getItemList keeps it null.
          itemDto.position = c.getLong(2);
          itemDto.name = c.getString(3);
          itemDto.created = new DateTime(c.getLong(4));
          itemDto.deleted = c.isNull(5) ? null : new DateTime(c.getLong(5));
          // LinkedHashMap keeps the rows in log-id order, so the last key's id can serve as the
          // next offset.
          result.put(logItem, itemDto);
        } while (c.moveToNext());
      }
    }
    return result;
  }

  private List<ListDto> getListList(final String selection, final String[] args) {
    try (final Cursor c = db.query("list", new String[]{
        "key",
        "name",
        "latest_pull_id",
        "latest_push_id",
        "created",
        "deleted"}, selection, args, null, null, null)) {
      final List<ListDto> result = new LinkedList<>();
      if (c.moveToFirst()) {
        do {
          final String key = c.getString(0);
          // A row with a null key is skipped and reported as a tracker event instead of failing
          // the whole read.
          if (key == null) {
            TrackHelper.track().event("dao", "error").name("list_key-is-null").with(application.getTracker());
          } else {
            final ListDto list = new ListDto();
            list.key = key;
            list.name = c.getString(1);
            list.latestPullId = c.getLong(2);
            list.latestPushId = c.getLong(3);
            list.created = new DateTime(c.getLong(4));
            list.deleted = c.isNull(5) ? null : new DateTime(c.getLong(5));
            if (list.name == null || list.name.isEmpty()) {
              // An empty or null name falls back to the last 10 characters of the key, or to the
              // whole key if it is shorter. For a 36-character key this is substring(26).
              list.name = key.substring(Math.max(key.length() - 10, 0));
            }
            result.add(list);
          }
        } while (c.moveToNext());
      }
      // After the fallback every name is non-null, so the comparator is safe. compareTo is
      // case-sensitive, so names starting with an uppercase letter sort before lowercase ones.
      Collections.sort(result, (list1, list2) -> list1.name.compareTo(list2.name));
      return result;
    }
  }

  private List<ItemDto> getItemList(final String selection, final String[] args) {
    // Item reads in this class are serialized on ItemDto.class, so two threads using this lock
    // never read items at the same time.
    synchronized (ItemDto.class) {
      try (final Cursor c = db.query("list_item", new String[]{
          "uuid",
          "position",
          "name",
          "created",
          "deleted"}, selection, args, null, null, "position, created")) {
        final List<ItemDto> result = new LinkedList<>();
        if (c.moveToFirst()) {
          do {
            final ItemDto item = new ItemDto();
            item.uuid = c.getString(0);
            item.position = c.isNull(1) ? null : c.getLong(1);
            item.name = c.getString(2);
            item.created = new DateTime(c.getLong(3));
            item.deleted = c.isNull(4) ? null : new DateTime(c.getLong(4));
            result.add(item);
          } while (c.moveToNext());
        }
        return result;
      }
    }
  }
}
