/*
 * Exercises the dummy services without Android, each through its shared INSTANCE. Selecting a list
 * notifies listeners, an item created in a list can be fetched by its uuid, and suggestions match
 * regardless of case. Sync steps through its statuses, and settings and consent keep what is set.
 * Because the services are singletons, state set here stays in those instances for any later code
 * in the same run.
 */
package com.fenralin.limecart.android.service.dummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart.android.service.ItemDtoService;
import com.fenralin.limecart.android.service.ListDtoService;
import com.fenralin.limecart.android.service.SettingsService;
import com.fenralin.limecart.android.service.SyncService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DummyServicesTest {
    @Test
    public void eachDummyServiceKeepsItsStateInMemory() {
        ListDtoService lists = DummyListDtoService.INSTANCE;
        List<String> told = new ArrayList<>();
        lists.addListener(() -> told.add("selected"));
        ListDto third = lists.getList().get(2);
        lists.select(third);
        // Selecting leaves the four lists as they are, and the listener is told exactly once.
        assertEquals(4, lists.getList().size());
        assertSame(third, lists.getSelected());
        assertEquals(List.of("selected"), told);

        ItemDtoService items = DummyItemDtoService.INSTANCE;
        ItemDto tea = new ItemDto();
        items.create(third, tea);
        assertSame(tea, items.get(tea.uuid));
        // Suggestions match ICE against a lower-case name.
        assertEquals(List.of("ice cream from history"), items.getSuggestedList(third, "ICE"));

        List<SyncService.Status> statuses = new ArrayList<>();
        DummySyncService.INSTANCE.addListener(statuses::add);
        // Four syncs yield five statuses, a cycle that starts and ends at NO_NETWORK.
        for (int i = 0; i < 4; i++) {
            DummySyncService.INSTANCE.sync();
        }
        assertEquals(List.of(SyncService.Status.NO_NETWORK, SyncService.Status.IN_PROGRESS, SyncService.Status.SUCCESS,
                SyncService.Status.FAIL, SyncService.Status.NO_NETWORK), statuses);

        DummySettingsService.INSTANCE.set(SettingsService.Key.THEME, "DARK");
        assertEquals("DARK", DummySettingsService.INSTANCE.get(SettingsService.Key.THEME, "LIGHT"));
        // Consent starts as NOT_AGREED only if nothing earlier in the same run set it.
        assertEquals(EuShitService.Status.NOT_AGREED, DummyEuShitService.INSTANCE.getStatus());
        DummyEuShitService.INSTANCE.setStatus(EuShitService.Status.AGREED);
        assertEquals(EuShitService.Status.AGREED, DummyEuShitService.INSTANCE.getStatus());
    }
}
