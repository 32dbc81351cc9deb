/*
 * Robolectric tests that drive the item list, create-item and item-detail screens against the
 * application's own services. Before each test the EuShitService status is set to AGREED and the
 * selected list is seeded with milk, bread and eggs, in that order. Each test acts on views found
 * by id, idles the main looper so queued work runs, and then checks two views of the data: rows()
 * reads what the list screen shows and names() reads what the item service keeps for the selected
 * list.
 */
package com.fenralin.limecart.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart3.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {
    private LimeCartApplication application;
    private ListDto list;

    /**
     * Runs before every test, so each test starts with the three seeded items; later tests rely on
     * milk being at position 0.
     */
    @Before
    public void agreeAndFillTheSelectedList() {
        application = (LimeCartApplication) RuntimeEnvironment.getApplication();
        // Set before any activity is built, so every screen below starts with this status.
        application.getEuShitService().setStatus(EuShitService.Status.AGREED);
        list = application.getListDtoService().getSelected();
        for (String name : new String[]{"milk", "bread", "eggs"}) {
            create(list, name);
        }
    }

    @Test
    public void listShowsTheSelectedListsItemsAndTheDrawerSwitchesLists() {
        // A second list with one item, hay, so that a switch of the selected list shows up as a
        // change of rows and subtitle.
        ListDto other = new ListDto();
        other.name = "zoo";
        application.getListDtoService().create(other);
        create(other, "hay");

        ItemListActivity screen = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // Runs the work queued on the main looper before the rows are read.
        idle();
        assertEquals(List.of("milk", "bread", "eggs"), rows(screen));
        assertEquals(list.name, ((Toolbar) screen.findViewById(R.id.toolbar)).getSubtitle());

        NavigationView drawer = screen.findViewById(R.id.nav_view);
        // The entry with id 1 in the lists submenu is expected to be the second list, zoo, as the
        // assertions below check.
        drawer.getMenu().findItem(R.id.activity_item_list_drawer_menu_list).getSubMenu().performIdentifierAction(1, 0);
        idle();
        assertEquals(List.of("hay"), rows(screen));
        assertEquals("zoo", ((Toolbar) screen.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void createItemOnSubmitAndNewlineNotWhenBlankAndFromSuggestions() {
        // Butter is created and then marked deleted, so names() leaves it out until the suggestion
        // click below brings it back.
        ItemDto old = create(list, "Butter");
        old.deleted = org.joda.time.DateTime.now();
        application.getItemDtoService().update(old);

        CreateItemActivity screen = Robolectric.buildActivity(CreateItemActivity.class).setup().get();
        EditText input = screen.findViewById(R.id.create_item_input);
        // Three inputs are tried: apples is submitted with the button, a trailing newline in pears
        // creates it without a click, and blank text followed by a click adds nothing, so the
        // snackbar still names pears and the final list holds no blank item.
        input.setText("apples");
        screen.findViewById(R.id.create_item_button_submit).performClick();
        input.setText("pears\n");
        input.setText("   ");
        screen.findViewById(R.id.create_item_button_submit).performClick();
        idle();
        assertEquals("pears created", ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());

        // Butter is the only stored name that contains "butt" when case is ignored, and it is a
        // deleted item, so the single suggestion shows that deleted items are offered and that
        // matching ignores case.
        input.setText("butt");
        idle();
        RecyclerView suggestions = screen.findViewById(R.id.list);
        assertEquals(1, suggestions.getChildCount());
        suggestions.getChildAt(0).performClick();
        // The restored Butter comes last, after the items created in this test.
        assertEquals(List.of("milk", "bread", "eggs", "apples", "pears", "Butter"), names());
    }

    @Test
    public void detailRenamesRefusesAnEmptyNameCancelsAndDeletesAfterConfirm() {
        // The first item in the service's list is milk, because it was seeded first.
        ItemDto milk = application.getItemDtoService().getList(list).get(0);
        ItemDetailActivity screen = detail(milk);
        ((EditText) screen.findViewById(R.id.item_detail_input_name)).setText(" ");
        // A name of one space is refused with a snackbar, which is why the cancel step below can
        // still act on the same screen.
        screen.findViewById(R.id.item_detail_button_save).performClick();
        idle();
        assertEquals("The name is empty", ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
        ((EditText) screen.findViewById(R.id.item_detail_input_name)).setText("oat milk");
        // Cancel finishes the screen and drops the unsaved "oat milk", so the stored name stays
        // milk.
        screen.findViewById(R.id.item_detail_button_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("milk", application.getItemDtoService().get(milk.uuid).name);

        // A new detail screen is opened for each step, because the previous one has finished.
        screen = detail(milk);
        ((EditText) screen.findViewById(R.id.item_detail_input_name)).setText("oat milk");
        screen.findViewById(R.id.item_detail_button_save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("oat milk", application.getItemDtoService().get(milk.uuid).name);

        screen = detail(milk);
        // Delete only takes effect after the positive button of the confirmation dialog is
        // pressed.
        screen.findViewById(R.id.item_detail_button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // The item is still found by uuid, now with a deleted time, while names() no longer lists
        // it.
        assertNotNull(application.getItemDtoService().get(milk.uuid).deleted);
        assertEquals(List.of("bread", "eggs"), names());
    }

    @Test
    public void swipeAndDeleteButtonDeleteAndUndoRestores() {
        ItemListActivity screen = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        idle();
        RecyclerView rows = screen.findViewById(R.id.list);
        // The delete button on the first row removes milk; the snackbar's action then puts it back
        // in its place.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        idle();
        assertEquals(List.of("bread", "eggs"), rows(screen));
        screen.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(List.of("milk", "bread", "eggs"), rows(screen));

        // The swipe goes over the second row, bread, and both the shown rows and the stored items
        // lose it.
        swipe(rows, rows.getChildAt(1));
        assertEquals(List.of("milk", "eggs"), rows(screen));
        assertEquals(List.of("milk", "eggs"), names());
    }

    /**
     * Returns what the service's create gives back, which is the object the second test marks as
     * deleted.
     */
    private ItemDto create(ListDto target, String name) {
        ItemDto item = new ItemDto();
        item.name = name;
        return application.getItemDtoService().create(target, item);
    }

    /**
     * The detail screen finds its item through the "uuid" extra.
     */
    private ItemDetailActivity detail(ItemDto item) {
        Intent intent = new Intent(application, ItemDetailActivity.class).putExtra("uuid", item.uuid);
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    /**
     * Presses 10 pixels in from the left at the row's vertical middle, moves right in 20-pixel
     * steps up to the list's width and releases at the right edge; for a list 100 pixels wide the
     * moves fall at 20, 40, 60, 80 and 100. A list narrower than 20 pixels gets no move events.
     */
    private static void swipe(RecyclerView rows, View row) {
        long time = SystemClock.uptimeMillis();
        float y = row.getY() + row.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 20; x <= rows.getWidth(); x += 20) {
            rows.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, rows.getWidth(), y, 0));
        // Advances the looper's clock by two seconds so the swipe's delayed work finishes before
        // the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Counts only the child views attached to the RecyclerView, not the adapter's items.
     */
    private static List<String> rows(ItemListActivity screen) {
        RecyclerView rows = screen.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.content)).getText().toString());
        }
        return names;
    }

    /**
     * Shows the service's view of the selected list, in which deleted items do not appear.
     */
    private List<String> names() {
        return application.getItemDtoService().getList(list).stream().map(item -> item.name).toList();
    }

    /**
     * Runs the tasks that are already due on the main looper without moving its clock on.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
