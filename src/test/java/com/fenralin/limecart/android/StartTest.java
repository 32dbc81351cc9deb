/*
 * Checks the first launch end to end under Robolectric. It builds the manifest's launcher activity
 * from the package's launch intent and expects it to start the consent screen. It taps agree there
 * and expects the item list screen to follow. Robolectric records started intents instead of
 * opening them, so each screen is built by hand from the intent the previous one started. On a
 * fresh install there must be exactly one list, whose name is the toolbar subtitle, and the list
 * view must start empty.
 */
package com.fenralin.limecart.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.ui.activity.EuShitActivity;
import com.fenralin.limecart.android.ui.activity.ItemListActivity;
import com.fenralin.limecart3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsConsentThenTheDefaultList() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The intent the launcher started during setup; if none was started this is null and the
        // next line throws instead of failing the assertion.
        Intent consent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(EuShitActivity.class.getName(), consent.getComponent().getClassName());
        Activity consentScreen = Robolectric.buildActivity(EuShitActivity.class, consent).setup().get();
        consentScreen.findViewById(R.id.eu_shit_button_agree).performClick();

        Intent list = shadowOf(consentScreen).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), list.getComponent().getClassName());
        Activity listScreen = Robolectric.buildActivity(ItemListActivity.class, list).setup().get();
        // The one list a fresh database holds; its name is what the list screen is expected to
        // show as subtitle.
        List<ListDto> lists = ((LimeCartApplication) application).getListDtoService().getList();
        assertEquals(1, lists.size());
        assertEquals(lists.get(0).name, ((Toolbar) listScreen.findViewById(R.id.toolbar)).getSubtitle());
        assertEquals(0, ((RecyclerView) listScreen.findViewById(R.id.list)).getAdapter().getItemCount());
    }
}
