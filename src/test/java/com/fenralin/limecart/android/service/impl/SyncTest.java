/*
 * Runs the real sync against an in-process SyncServer, whose address reaches DefaultNetworkService
 * through a system property. The tests create items through the services and start a sync with the
 * screen's sync button or SyncService.sync. They then poll the status while idling the main
 * looper. A second install is a new LimeCartApplication on a context that renames its database and
 * preferences, so two copies can share one list key against one server. The tests cover the
 * two-way exchange, the button's failure and no-network states, which changes are pushed, and a
 * refused answer.
 */
package com.fenralin.limecart.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageButton;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.dto.LogDto;
import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart.android.service.SyncService;
import com.fenralin.limecart.android.ui.activity.ItemListActivity;
import com.fenralin.limecart3.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SyncServer server;
    private LimeCartApplication first;

    @Before
    public void startTheSyncServer() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort for the base URL.
        server = new SyncServer(0);
        System.setProperty(DefaultNetworkService.BASE_URL_PROPERTY, "http://localhost:" + server.getPort());
        first = (LimeCartApplication) RuntimeEnvironment.getApplication();
        first.getEuShitService().setStatus(EuShitService.Status.AGREED);
    }

    @After
    public void stopTheSyncServer() {
        server.stop();
        // Sets the base URL property to a fixed local address so it no longer names this test's
        // stopped server.
        System.setProperty(DefaultNetworkService.BASE_URL_PROPERTY, "http://localhost:9");
    }

    @Test
    public void twoInstallsSharingAKeySeeEachOthersChanges() throws Exception {
        // The first install's selected list is the shared one; the second install connects to it
        // by its key.
        ListDto shared = first.getListDtoService().getSelected();
        create(first, shared, "milk");
        ItemDto bread = create(first, shared, "bread");
        ItemListActivity screen = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ImageButton button = screen.findViewById(R.id.button_sync);
        // Right after the click the status is IN_PROGRESS and the button has an animation. Await
        // then polls until SUCCESS, when the plain sync icon shows.
        button.performClick();
        assertEquals(SyncService.Status.IN_PROGRESS, first.getSyncService().getStatus());
        assertNotNull(button.getAnimation());
        await(first, SyncService.Status.SUCCESS);
        assertEquals(R.drawable.baseline_sync_24, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The second install creates a list with the same key and must pull the first install's
        // two items in creation order.
        LimeCartApplication second = secondInstall();
        ListDto connected = new ListDto();
        connected.key = shared.key;
        second.getListDtoService().create(connected);
        sync(second, SyncService.Status.SUCCESS);
        assertEquals(List.of("milk", "bread"), names(second, connected));

        // The second install renames bread, deletes milk by setting its deleted time and adds
        // eggs. After it pushes and the first pulls, the first list must show the rename and eggs,
        // without milk.
        ItemDto secondBread = second.getItemDtoService().get(bread.uuid);
        secondBread.name = "rye bread";
        second.getItemDtoService().update(secondBread);
        ItemDto milk = second.getItemDtoService().getList(connected).get(0);
        milk.deleted = DateTime.now();
        second.getItemDtoService().update(milk);
        create(second, connected, "eggs");
        sync(second, SyncService.Status.SUCCESS);
        sync(first, SyncService.Status.SUCCESS);
        assertEquals(List.of("rye bread", "eggs"), names(first, shared));
        second.getDao().close();

        // With the server stopped, the click must end in FAIL and the sync problem icon.
        server.stop();
        button.performClick();
        await(first, SyncService.Status.FAIL);
        assertEquals(R.drawable.baseline_sync_problem_24, shadowOf(button.getDrawable()).getCreatedFromResId());

        // With no active network, the click is expected to give NO_NETWORK at once, with no
        // awaiting, and the sync disabled icon.
        ConnectivityManager connectivity = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button.performClick();
        assertEquals(SyncService.Status.NO_NETWORK, first.getSyncService().getStatus());
        assertEquals(R.drawable.baseline_sync_disabled_24, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void onlyTheNewestChangeOfEachItemIsPushedAndTheIdsMoveOn() throws Exception {
        ListDto list = first.getListDtoService().getSelected();
        // Tea is created and then renamed, yet the push data holds one entry for it with the
        // newest name, then cake, in that order. newestLogId ends as the key id of the last entry.
        ItemDto tea = create(first, list, "tea");
        tea.name = "green tea";
        first.getItemDtoService().update(tea);
        create(first, list, "cake");
        Map<LogDto, ItemDto> push = first.getDao().getPushData(list, -1L, 50L);
        List<String> pushed = new ArrayList<>();
        long newestLogId = -1;
        for (Map.Entry<LogDto, ItemDto> change : push.entrySet()) {
            pushed.add(change.getValue().name);
            newestLogId = change.getKey().id;
        }
        assertEquals(List.of("green tea", "cake"), pushed);

        // After a successful sync latestPushId equals the last pushed log id, and nothing remains
        // to push after it.
        sync(first, SyncService.Status.SUCCESS);
        list = first.getListDtoService().get(list.key);
        assertEquals(newestLogId, list.latestPushId);
        assertEquals(2, list.latestPullId);
        assertTrue(first.getDao().getPushData(list, list.latestPushId, 50L).isEmpty());
    }

    @Test
    public void aNotOkAnswerFailsTheSyncAndKeepsThePushId() throws Exception {
        // A bare HTTP server on the loopback address answers every request with status 200 and a
        // body whose ok is false. The failure therefore comes from the answer, not the connection.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"ok\": false}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        System.setProperty(DefaultNetworkService.BASE_URL_PROPERTY, "http://localhost:" + refusing.getAddress().getPort());
        ListDto list = first.getListDtoService().getSelected();
        create(first, list, "tea");
        sync(first, SyncService.Status.FAIL);
        refusing.stop(0);
        // The push id stays at -1, where push data was read from before any sync, so the change is
        // not counted as pushed.
        assertEquals(-1, first.getListDtoService().get(list.key).latestPushId);
    }

    /** The same app on another device: its own database and preferences. */
    private LimeCartApplication secondInstall() {
        // The wrapper adds a second- prefix to database and preferences names, so both installs
        // keep separate files. attachBaseContext is called through reflection to give the
        // application its base context before onCreate, as the platform does.
        LimeCartApplication second = new LimeCartApplication();
        Context device = new ContextWrapper(first.getBaseContext()) {
            @Override
            public File getDatabasePath(String name) {
                return super.getDatabasePath("second-" + name);
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("second-" + name, mode);
            }
        };
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, second, "attachBaseContext", ClassParameter.from(Context.class, device));
        second.onCreate();
        return second;
    }

    private static ItemDto create(LimeCartApplication install, ListDto list, String name) {
        ItemDto item = new ItemDto();
        item.name = name;
        return install.getItemDtoService().create(list, item);
    }

    private static void sync(LimeCartApplication install, SyncService.Status expected) throws InterruptedException {
        install.getSyncService().sync();
        await(install, expected);
    }

    private static void await(LimeCartApplication install, SyncService.Status expected) throws InterruptedException {
        // Polls up to 200 rounds of 50 ms, about ten seconds, idling the main looper so work
        // posted to it runs. It then asserts the status, so a status that never arrives fails
        // here.
        for (int i = 0; i < 200 && install.getSyncService().getStatus() != expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, install.getSyncService().getStatus());
    }

    private static List<String> names(LimeCartApplication install, ListDto list) {
        return install.getItemDtoService().getList(list).stream().map(item -> item.name).toList();
    }
}
