/*
 * Base activity that copies the application's services and tracker into fields, applies the stored
 * theme and a portrait lock on creation, and reports lifecycle, theme, navigation, button and ad
 * events to the tracker. Theme state is shared through a static reference. loadTheme reads the
 * stored setting, applyTheme compares it with the last applied theme and with the theme this
 * activity was created with and recreates the activity when either differs, and storeTheme
 * persists a new choice before applying it.
 */
package com.fenralin.limecart.android.application;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart.android.service.ItemDtoService;
import com.fenralin.limecart.android.service.ListDtoService;
import com.fenralin.limecart.android.service.SettingsService;
import com.fenralin.limecart.android.service.SyncService;

import java.util.concurrent.atomic.AtomicReference;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public abstract class LimeCartActivity extends AppCompatActivity {
    /**
     * Last theme applied by any activity in the process; it starts null, so the first applyTheme
     * call sees a change and recreates that activity once.
     */
    protected static AtomicReference<SettingsService.Theme> themeRef = new AtomicReference<SettingsService.Theme>(null);
    private final String className;
    /** The theme this activity was created with. */
    private SettingsService.Theme createdTheme;
    protected LimeCartApplication application;
    protected EuShitService euShitService;
    protected ItemDtoService itemDtoService;
    protected ListDtoService listDtoService;
    protected SyncService syncService;
    protected Tracker tracker;

    public LimeCartActivity() {
        // Simple name of the concrete subclass, used as the event name in tracking.
        this.className = getClass().getSimpleName();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (LimeCartApplication) this.getApplication();
        // Set right after super.onCreate, so subclasses that call super.onCreate before
        // setContentView inflate their views with the stored theme.
        this.createdTheme = this.loadTheme();
        setTheme(this.createdTheme.getResId());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.euShitService = this.application.getEuShitService();
        this.itemDtoService = this.application.getItemDtoService();
        this.listDtoService = this.application.getListDtoService();
        this.syncService = this.application.getSyncService();
        this.tracker = this.application.getTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackHelper.track().event("activity", "resume").name(className).with(this.tracker);
        this.applyTheme(this.loadTheme());
    }

    protected void storeTheme(SettingsService.Theme theme) {
        TrackHelper.track().event("app", "theme").name(theme.name()).with(this.tracker);
        this.application.getSettingsService().set(SettingsService.Key.THEME, theme.name());
        this.applyTheme(theme);
    }

    protected SettingsService.Theme loadTheme() {
        // Defaults to LIGHT when nothing is stored; valueOf throws IllegalArgumentException if the
        // stored text matches no Theme constant.
        return SettingsService.Theme.valueOf(this.application.getSettingsService().get(SettingsService.Key.THEME, SettingsService.Theme.LIGHT.name()));
    }

    protected void applyTheme(SettingsService.Theme theme) {
        SettingsService.Theme oldValue = themeRef.getAndSet(theme);
        // An activity created before another one applied a new theme is recreated too.
        if (theme != oldValue || theme != this.createdTheme) {
            recreate();
        }
    }

    protected void trackAds(String action) {
        TrackHelper.track().event("ads", action).name(className).with(this.tracker);
    }

    protected void trackNavigation(String label) {
        // For example, className "Foo" and label "help" give the event name "Foo-help".
        TrackHelper.track().event("navigation", "click").name(className + "-" + label).with(this.tracker);
    }

    protected void trackButtonClick(String label) {
        TrackHelper.track().event("button", "click").name(className + "-" + label).with(this.tracker);
    }

    /**
     * An inner class, so its callbacks report through the enclosing activity's tracker under its
     * class name.
     */
    public class AdListener extends com.google.android.gms.ads.AdListener {
        @Override
        public void onAdClosed() {
            trackAds("closed");
        }

        @Override
        public void onAdFailedToLoad(final int i) {
            // The error code is appended to the action, so code 3 gives "failed-3".
            trackAds("failed-" + i);
        }

        @Override
        public void onAdLeftApplication() {
            trackAds("leftApplication");
        }

        @Override
        public void onAdOpened() {
            trackAds("opened");
        }

        @Override
        public void onAdLoaded() {
            trackAds("loaded");
        }

        @Override
        public void onAdClicked() {
            trackAds("clicked");
        }

        @Override
        public void onAdImpression() {
            trackAds("impression");
        }
    }
}
