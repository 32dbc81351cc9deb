/*
 * Checks two Dao queries directly on the application's database: the items shown for a list and
 * the name suggestions for it. Before each test it takes the selected list and creates a second
 * list, so each query can be shown to ignore rows of the other list. Items go in through a helper
 * that gives each a random uuid and marks deleted ones with a time just after their creation.
 */
package com.fenralin.limecart.android.dao;

import static org.junit.Assert.assertEquals;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoItemRulesTest {
    private Dao dao;
    private ListDto list;
    private ListDto other;

    @Before
    public void twoLists() {
        LimeCartApplication application = (LimeCartApplication) RuntimeEnvironment.getApplication();
        dao = application.getDao();
        list = application.getListDtoService().getSelected();
        other = new ListDto();
        application.getListDtoService().create(other);
    }

    @Test
    public void activeItemsOfTheListComeByPositionThenCreated() {
        // Deleted items and items of the other list are left out. The rest sort by position; the
        // two at position 1 then sort by creation time, so first (created 1000) comes before
        // second (created 2000).
        insert(list, "third", 2L, 0, false);
        insert(list, "second", 1L, 2000, false);
        insert(list, "first", 1L, 1000, false);
        insert(list, "deleted", 0L, 0, true);
        insert(other, "other list", 0L, 0, false);

        assertEquals(List.of("first", "second", "third"), dao.getItemList(list).stream().map(item -> item.name).toList());
    }

    @Test
    public void suggestionsAreDeletedNamesThatMatchAndAreNotActiveInTheList() {
        // Only butter qualifies. Peanut butter is active in this list, and its deleted copy is in
        // the other list. Butter cookies is not deleted, and bread does not match butt.
        insert(list, "butter", 1L, 0, true);
        insert(other, "peanut butter", 1L, 0, true);
        insert(list, "peanut butter", 1L, 0, false);
        insert(list, "butter cookies", 1L, 0, false);
        insert(list, "bread", 1L, 0, true);

        assertEquals(List.of("butter"), dao.getSuggestedItemList(list, "butt"));
    }

    private void insert(ListDto target, String name, Long position, long created, boolean deleted) {
        ItemDto item = new ItemDto();
        item.uuid = UUID.randomUUID().toString();
        item.name = name;
        item.position = position;
        item.created = new DateTime(created);
        item.deleted = deleted ? new DateTime(created + 1) : null;
        dao.insertItem(target, item, true);
    }
}
