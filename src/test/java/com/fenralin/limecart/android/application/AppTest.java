/*
 * Drives whole screens under Robolectric and checks what they leave in the app's services and in
 * the log: the consent flow, the dark theme switch in the navigation drawer, events reaching the
 * tracker, and the list screen's ad callbacks. Each test reads the services through the
 * LimeCartApplication that Robolectric created from the manifest. Three of the four tests first
 * set consent to AGREED before opening ItemListActivity. After actions the main looper is idled so
 * work posted to it runs, and tracker events are read back from the log ShadowLog captured.
 */
package com.fenralin.limecart.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;

import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart.android.service.SettingsService;
import com.fenralin.limecart.android.service.SyncService;
import com.fenralin.limecart.android.ui.activity.EuShitActivity;
import com.fenralin.limecart.android.ui.activity.ItemListActivity;
import com.fenralin.limecart.android.ui.activity.SettingsActivity;
import com.fenralin.limecart3.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private LimeCartApplication application;

    @Before
    public void application() {
        application = (LimeCartApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void consentAgreeOpensTheListDisagreeGoesHomeAndSettingsReopensIt() {
        // The consent screen is built without an intent, as if opened directly. Disagree is tried
        // first, so the later agree shows the stored status moving from NOT_AGREED to AGREED.
        Activity consent = Robolectric.buildActivity(EuShitActivity.class).setup().get();
        consent.findViewById(R.id.eu_shit_button_disagree).performClick();
        assertEquals(EuShitService.Status.NOT_AGREED, application.getEuShitService().getStatus());
        assertTrue(shadowOf(consent).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(consent.isFinishing());

        consent = Robolectric.buildActivity(EuShitActivity.class).setup().get();
        consent.findViewById(R.id.eu_shit_button_agree).performClick();
        assertEquals(EuShitService.Status.AGREED, application.getEuShitService().getStatus());
        assertEquals(ItemListActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());

        // The privacy policy entry in settings must lead back to the consent screen, where the
        // choice is shown again.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_privacy_policy).performClick();
        assertEquals(EuShitActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDarkThemeSwitchStoresTheThemeRecreatesTheScreenAndStays() {
        application.getEuShitService().setStatus(EuShitService.Status.AGREED);
        // A settings screen is set up, then paused and stopped, so it lies below the list screen
        // like a back-stack entry; it is resumed later to see whether it also takes the new theme.
        ActivityController<SettingsActivity> below = Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop();
        ActivityController<ItemListActivity> screen = Robolectric.buildActivity(ItemListActivity.class).setup();
        ItemListActivity light = screen.get();
        assertTrue(isLight(light));
        NavigationView drawer = light.findViewById(R.id.nav_view);
        // performIdentifierAction runs the menu item's handler as a tap would. Idling the looper
        // lets posted work run, after which the controller is expected to hold a new activity
        // instance with the dark theme.
        drawer.getMenu().performIdentifierAction(R.id.nav_dark_theme_switch, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DARK", application.getSettingsService().get(SettingsService.Key.THEME, null));
        assertNotSame(light, screen.get());
        assertFalse(isLight(screen.get()));
        // The screen below must come back dark too, and a list screen built afresh must read the
        // stored theme and show its drawer switch checked.
        below.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isLight(below.get()));
        ItemListActivity restarted = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        assertFalse(isLight(restarted));
        SwitchCompat darkSwitch = ((NavigationView) restarted.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_dark_theme_switch).getActionView().findViewById(R.id.switchView);
        assertTrue(darkSwitch.isChecked());
    }

    @Test
    public void eventsReachTheTracker() throws InterruptedException {
        application.getEuShitService().setStatus(EuShitService.Status.AGREED);
        ItemListActivity screen = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        screen.findViewById(R.id.button_sync).performClick();
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Waits up to 100 rounds of 50 ms, about five seconds, for the status to reach FAIL,
        // idling the main looper each round. The loop itself does not assert; the event check
        // below does, and it expects a ConnectException to have been reported.
        for (int i = 0; i < 100 && application.getSyncService().getStatus() != SyncService.Status.FAIL; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> events = trackerEvents();
        for (String expected : new String[]{"event app/start", "event dao/upgrade name=0 > 20700", "event activity/resume name=ItemListActivity",
                "event button/click name=ItemListActivity-sync", "event navigation/click name=ItemListActivity-settings",
                "event sync/IN_PROGRESS", "exception java.net.ConnectException", "event sync/FAIL"}) {
            // An expected entry only has to be the start of some logged event, so anything after
            // it, such as an exception message, is not compared, and the order of events is not
            // checked.
            assertTrue(expected, events.stream().anyMatch(event -> event.startsWith(expected)));
        }
    }

    @Test
    public void theListScreenLoadsAnAdAndReportsEachAdEvent() {
        application.getEuShitService().setStatus(EuShitService.Status.AGREED);
        ItemListActivity screen = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // Under Robolectric the ad load during setup is expected to fail and log exactly this
        // event.
        assertTrue(trackerEvents().contains("event ads/failed-2 name=ItemListActivity"));

        // AdListener is an inner class of LimeCartActivity, so it is created on the screen itself.
        // Each callback must log one ads event, in call order.
        LimeCartActivity.AdListener listener = screen.new AdListener();
        listener.onAdLoaded();
        listener.onAdImpression();
        listener.onAdClicked();
        listener.onAdOpened();
        listener.onAdLeftApplication();
        listener.onAdClosed();
        List<String> events = trackerEvents();
        // The regex keeps only the word after ads/; for example event ads/loaded
        // name=ItemListActivity becomes loaded. The last six events must be the six callbacks in
        // the order called.
        assertEquals(List.of("loaded", "impression", "clicked", "opened", "leftApplication", "closed"),
                events.subList(events.size() - 6, events.size()).stream().map(event -> event.replaceAll("event ads/(\\w+) .*", "$1")).toList());
    }

    /**
     * Resolves the theme's isLightTheme attribute with reference resolution on: a nonzero data
     * value means a light theme, zero a dark one.
     */
    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    /** What the tracker stand-in logged, without its tracker name and user. */
    private static List<String> trackerEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Matomo")) {
            // Drops everything up to the first colon and the space after it, and a trailing [user
            // ...] part. For example, name: event app/start [user u] becomes event app/start.
            events.add(item.msg.replaceAll("^[^:]+: | \\[user .*]$", ""));
        }
        return events;
    }
}
