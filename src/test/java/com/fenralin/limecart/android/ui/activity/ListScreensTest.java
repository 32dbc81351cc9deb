/*
 * Robolectric tests for the screens that manage whole lists: settings and its detail screen, the
 * connect screen and shared links. Before each test the EuShitService status is set to AGREED and
 * the list selected at start is kept as first; the tests expect a fresh app to hold just that one
 * list. The helpers fill in and submit the connect screen, delete a list through its confirmation
 * dialog and follow the intents that a screen starts, and the tests then check the list service.
 * Keys of 10 and 36 characters are accepted, while keys of 9 and 37 characters are turned down.
 */
package com.fenralin.limecart.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart.android.service.ListDtoService;
import com.fenralin.limecart3.R;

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
public class ListScreensTest {
    /**
     * Keys whose lengths, 10 and 36, the connect tests expect to be accepted.
     */
    private static final String KEY_10 = "abcdefghij";
    private static final String KEY_36 = "0123456789abcdef0123456789abcdef0123";

    private LimeCartApplication application;
    private ListDtoService lists;
    private ListDto first;

    @Before
    public void agree() {
        application = (LimeCartApplication) RuntimeEnvironment.getApplication();
        application.getEuShitService().setStatus(EuShitService.Status.AGREED);
        lists = application.getListDtoService();
        // The list that was selected at start; the settings test shows it is the only list at that
        // point.
        first = lists.getSelected();
    }

    @Test
    public void settingsListCreateRenameAndDeleteLists() {
        // With no "key" extra the detail screen creates a new list on save, and that list becomes
        // the selected one.
        Activity detail = Robolectric.buildActivity(SettingsDetailActivity.class).setup().get();
        ((EditText) detail.findViewById(R.id.settings_detail_input_name)).setText("zucchini");
        detail.findViewById(R.id.settings_detail_button_save).performClick();
        ListDto zucchini = lists.getSelected();
        assertEquals("zucchini", zucchini.name);

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings shows the lists in the order they were created, so row 1 is zucchini.
        assertEquals(List.of(first.name, "zucchini"), shownNames(settings.findViewById(R.id.settings_list_wrapper)));
        ((ViewGroup) settings.findViewById(R.id.settings_list_wrapper)).getChildAt(1).findViewById(R.id.button_edit).performClick();
        detail = open(settings);
        ((EditText) detail.findViewById(R.id.settings_detail_input_name)).setText("pears");
        detail.findViewById(R.id.settings_detail_button_save).performClick();
        assertEquals("pears", lists.get(zucchini.key).name);

        // Zucchini is still selected when it is deleted; the selection then moves to first, which
        // stays undeleted.
        delete(zucchini.key);
        assertNull(lists.get(first.key).deleted);
        assertEquals(first.key, lists.getSelected().key);
        // Deleting the last remaining list leaves one list, a new one, selected in its place.
        delete(first.key);
        assertEquals(1, lists.getList().size());
        assertNotEquals(first.key, lists.getSelected().key);
    }

    @Test
    public void connectByKeyMakesOrRestoresTheListAndSelectsIt() {
        // An unknown key creates a list with that key and the typed name, and selects it.
        connect(KEY_10, "shared");
        assertEquals("shared", lists.getSelected().name);
        assertEquals(KEY_10, lists.getSelected().key);

        ListDto shared = lists.get(KEY_10);
        // Marks the shared list deleted and moves the selection away, so the next connect with the
        // same key has to restore it.
        shared.deleted = org.joda.time.DateTime.now();
        lists.update(shared);
        lists.select(first);
        Activity screen = connect(KEY_10, "back again");
        assertEquals(ItemListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(lists.getSelected().deleted);
        assertEquals("back again", lists.getSelected().name);
        // The old list was restored and renamed rather than created again, so the count stays at
        // first plus shared.
        assertEquals(2, lists.getList().size());

        connect(KEY_36, "long");
        assertEquals(KEY_36, lists.getSelected().key);
    }

    @Test
    public void anEmptyOrMalformedKeyOffersANewListInstead() {
        // An empty key, a 9-character key and a 37-character key each bring up a dialog, and its
        // positive button creates a list under the typed name, for example "fallback 9", with a
        // new 36-character key.
        for (String key : new String[]{"", "abcdefghi", KEY_36 + "4"}) {
            connect(key, "fallback " + key.length());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.startsWith(key.isEmpty() ? "No key" : "The key is not valid"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the work queued by the dialog button run before the selection is checked.
            idle();
            assertEquals("fallback " + key.length(), lists.getSelected().name);
            assertEquals(36, lists.getSelected().key.length());
        }
    }

    @Test
    public void sharedLinksOpenTheConnectScreenThatSelectsAKnownListOrFillsInTheKey() {
        ListDto other = new ListDto();
        other.name = "other";
        lists.create(other);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ViewGroup) settings.findViewById(R.id.settings_list_wrapper)).getChildAt(1).findViewById(R.id.button_share).performClick();
        Uri link = sharedLink(settings);
        assertEquals(other.key, link.getLastPathSegment());

        ItemListActivity listScreen = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ((NavigationView) listScreen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_share_selected_list, 0);
        assertEquals(first.key, sharedLink(listScreen).getLastPathSegment());

        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // The app's manifest sends ACTION_VIEW for such a link to the connect screen.
        assertEquals(ConnectListActivity.class.getName(), application.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // A link whose key is already known selects that list and finishes the connect screen at
        // once.
        Activity known = Robolectric.buildActivity(ConnectListActivity.class, view).setup().get();
        assertTrue(known.isFinishing());
        assertEquals(other.key, lists.getSelected().key);

        // The same link with an unknown key fills the key field instead of connecting.
        Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString().replace(other.key, KEY_36)));
        Activity connect = Robolectric.buildActivity(ConnectListActivity.class, unknown).setup().get();
        assertEquals(KEY_36, ((EditText) connect.findViewById(R.id.connect_list_input_key)).getText().toString());
    }

    /**
     * Returns the connect screen so the caller can check which activity it started.
     */
    private Activity connect(String key, String name) {
        Activity screen = Robolectric.buildActivity(ConnectListActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.connect_list_input_key)).setText(key);
        ((EditText) screen.findViewById(R.id.connect_list_input_name)).setText(name);
        screen.findViewById(R.id.connect_list_button_connect).performClick();
        return screen;
    }

    private void delete(String key) {
        // The detail screen finds the list to delete through the "key" extra.
        Activity detail = Robolectric.buildActivity(SettingsDetailActivity.class, new Intent().putExtra("key", key)).setup().get();
        detail.findViewById(R.id.settings_detail_button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's button queued, so the screen is finishing by the time it is
        // checked.
        idle();
        assertTrue(detail.isFinishing());
    }

    /**
     * Builds a SettingsDetailActivity from the last started intent whatever component that intent
     * names.
     */
    private static Activity open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsDetailActivity.class, intent).setup().get();
    }

    /**
     * Share actions start a chooser whose EXTRA_INTENT holds the share intent; the whole of its
     * EXTRA_TEXT is parsed as a link, so that text has to be the link alone.
     */
    private static Uri sharedLink(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The wrapper holds one child view per list, each with a content text view.
     */
    private static List<String> shownNames(ViewGroup wrapper) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            names.add(((TextView) wrapper.getChildAt(i).findViewById(R.id.content)).getText().toString());
        }
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
