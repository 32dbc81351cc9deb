/*
 * Checks that the app upgrades database files left by older versions. Each test closes the Dao and
 * writes an old schema with plain SQL into the database file. It then stamps the file's version
 * and runs the application's onCreate again, which opens the file. The assertions read back
 * through the services to see which settings, lists and items survived, then list the table names
 * to check which tables exist after the upgrade.
 */
package com.fenralin.limecart.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.SettingsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoUpgradeTest {
    /**
     * A fixed creation time, so the migrated item's millis can be compared exactly.
     */
    private static final long CREATED = 1500000000000L;

    private LimeCartApplication application;

    @Before
    public void application() {
        application = (LimeCartApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void anOldShopListBecomesTheDefaultListWithItsOpenItems() {
        // A version 20000 file with one shopping list: the name stored in settings is expected as
        // the default list's key, and LAST_PULL_ID as its pull id. Of the five shop_item rows,
        // getList returns only milk and bread, in creation order. Bought has a resolved time, gone
        // a deleted time and synced a server id.
        startOn(20000,
                "create table settings (\"key\" text, value text)",
                "insert into settings values ('SHOP_LIST_NAME', 'abcdefghij'), ('LAST_PULL_ID', '7'), ('DEVICE_ID', 'device')",
                "create table shop_item (id integer primary key, name text, created integer, resolved integer, deleted integer, server_id integer)",
                "insert into shop_item (name, created) values ('milk', " + CREATED + "), ('bread', " + (CREATED + 1) + ")",
                "insert into shop_item (name, created, resolved) values ('bought', 1, 2)",
                "insert into shop_item (name, created, deleted) values ('gone', 1, 2)",
                "insert into shop_item (name, created, server_id) values ('synced', 1, 3)");

        assertEquals("device", application.getSettingsService().get(SettingsService.Key.DEVICE_ID, null));
        ListDto list = application.getListDtoService().getSelected();
        assertEquals("abcdefghij", list.key);
        assertEquals(7, list.latestPullId);
        List<ItemDto> items = application.getItemDtoService().getList(list);
        assertEquals(List.of("milk", "bread"), items.stream().map(item -> item.name).toList());
        assertEquals(CREATED, items.get(0).created.getMillis());
        // Both migrated items are expected as changes to push after push id -1.
        assertEquals(2, application.getDao().getPushData(list, -1L, 50L).size());
        // The old settings and shop_item tables must be gone; android_metadata and sqlite_sequence
        // are kept by Android and by SQLite themselves.
        assertEquals(List.of("android_metadata", "list", "list_item", "list_item_log", "sqlite_sequence"), tables());
    }

    @Test
    public void configurationResolvedAndAMissingListKeyAreMigrated() {
        // A version 20600 file that already had lists and items. The configuration table must end
        // up in the settings. The item with a resolved time must come out deleted, while the
        // unresolved one stays active.
        startOn(20600,
                "create table configuration (\"key\" text, value text)",
                "insert into configuration values ('THEME', 'DARK')",
                "create table list (\"key\" char(36), name text, latest_pull_id integer, latest_push_id integer, created integer, deleted integer)",
                "insert into list values ('abcdefghij', 'home', -1, -1, 1, null)",
                "create table list_item (uuid char(36), position integer, name text, created integer, deleted integer, resolved integer)",
                "insert into list_item values ('u1', 1, 'milk', 1, null, null), ('u2', 2, 'bought', 2, null, 5)",
                "create table list_item_log (id integer primary key autoincrement, list_item_uuid char(36))");

        assertEquals("DARK", application.getSettingsService().get(SettingsService.Key.THEME, null));
        ListDto list = application.getListDtoService().get("abcdefghij");
        assertEquals(List.of("milk"), application.getItemDtoService().getList(list).stream().map(item -> item.name).toList());
        assertNotNull(application.getItemDtoService().get("u2").deleted);
        assertNull(application.getItemDtoService().get("u1").deleted);
        assertEquals(List.of("android_metadata", "list", "list_item", "list_item_log", "sqlite_sequence"), tables());
    }

    /** Puts an older version's database file in place and starts the app again on it. */
    private void startOn(int version, String... statements) {
        // The Dao is closed before its file is deleted and rewritten; onCreate then opens the
        // replaced file.
        application.getDao().close();
        application.deleteDatabase("shoplist.sqlite");
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(application.getDatabasePath("shoplist.sqlite"), null)) {
            for (String statement : statements) {
                old.execSQL(statement);
            }
            // Stores the version in the file itself; the upgrade on the next open starts from it.
            old.setVersion(version);
        }
        application.onCreate();
    }

    private List<String> tables() {
        List<String> tables = new ArrayList<>();
        // sqlite_master lists the tables; ordering by name makes the expected lists sorted.
        try (Cursor c = application.getDao().getReadableDatabase().rawQuery("select name from sqlite_master where type = 'table' order by name", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        return tables;
    }
}
