/*
 * Builds the app's shared objects once per process and hands them out through getters. onCreate
 * runs in a fixed order: settings come first, because the tracker's user id and the theme event
 * read from them. Version info, the tracker and startup events follow, then the Dao, which needs
 * the version code, and finally the services and the ads SDK. Getters return null until onCreate
 * has run.
 */
package com.fenralin.limecart.android.application;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.MobileAds;
import com.fenralin.limecart.android.dao.Dao;
import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart.android.service.ItemDtoService;
import com.fenralin.limecart.android.service.ListDtoService;
import com.fenralin.limecart.android.service.NetworkService;
import com.fenralin.limecart.android.service.SettingsService;
import com.fenralin.limecart.android.service.SyncService;
import com.fenralin.limecart.android.service.impl.DefaultEuShitService;
import com.fenralin.limecart.android.service.impl.DefaultItemDtoService;
import com.fenralin.limecart.android.service.impl.DefaultListDtoService;
import com.fenralin.limecart.android.service.impl.DefaultNetworkService;
import com.fenralin.limecart.android.service.impl.DefaultSettingsService;
import com.fenralin.limecart.android.service.impl.DefaultSyncService;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.dispatcher.DispatchMode;
import org.matomo.sdk.extra.TrackHelper;

public class LimeCartApplication extends Application {
    private int versionCode;
    private String versionName;
    private Dao dao;

    private Tracker tracker;

    private SyncService syncService;
    private NetworkService networkService;
    private EuShitService euShitService;
    private ItemDtoService itemDtoService;
    private ListDtoService listDtoService;
    private SettingsService settingsService;

    @Override
    public void onCreate() {
        super.onCreate();

        this.settingsService = new DefaultSettingsService(this);

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            this.versionCode = packageInfo.versionCode;
            this.versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, so startup fails outright rather than running
            // without version data.
            throw new RuntimeException(e);
        }

        // Built on the Matomo instance for this context, with the package name as tracker name.
        this.tracker = TrackerBuilder.createDefault("https://stats.example/matomo.php", 7).setApplicationBaseUrl("https://app.example").setTrackerName(getPackageName()).build(Matomo.getInstance(this));
        // Null when no device id has been stored yet; getDeviceUuid is what creates one, and
        // onCreate never calls it.
        this.tracker.setUserId(this.settingsService.get(SettingsService.Key.DEVICE_ID, null));
        this.tracker.setDispatchGzipped(false);
        this.tracker.setDispatchMode(DispatchMode.ALWAYS);
        // A short 500 ms interval while the startup events below are sent; it is raised to 15000
        // ms at the end of onCreate.
        this.tracker.setDispatchInterval(500L);

        TrackHelper.track().event("app", "start").with(this.tracker);
        TrackHelper.track().event("app", "name").name(this.getPackageName()).with(this.tracker);
        TrackHelper.track().event("app", "version").name(this.getVersionName()).with(this.tracker);
        TrackHelper.track().event("app", "country").name(Locale.getDefault().getCountry()).with(this.tracker);
        TrackHelper.track().event("app", "language").name(Locale.getDefault().getLanguage()).with(this.tracker);
        // Sends the literal text "null" when no theme has been stored yet.
        TrackHelper.track().event("app", "theme").name(this.settingsService.get(SettingsService.Key.THEME, "null")).with(this.tracker);

        // Created after versionCode is read, since the Dao takes it as an argument.
        this.dao = new Dao(this, this.versionCode);

        try {
            // File.length returns 0 for a missing file, so a fresh install reports size 0 instead
            // of failing.
            long size = new File(this.dao.getDbFilePath()).length();
            TrackHelper.track().event("db", "size").value((float) size).with(this.tracker);
        } catch (Exception e) {
            // Failures while reporting the database size are ignored
        }

        // Each service receives the application and is created after the settings, tracker and Dao
        // fields are set, so those getters already return values during construction.
        this.euShitService = new DefaultEuShitService(this);
        this.itemDtoService = new DefaultItemDtoService(this);
        this.listDtoService = new DefaultListDtoService(this);
        this.networkService = new DefaultNetworkService(this);
        this.syncService = new DefaultSyncService(this);

        MobileAds.initialize(this);

        // The startup burst is over, so later events are batched every 15 seconds.
        this.tracker.setDispatchInterval(15000L);
    }

    /**
     * The first call generates a random UUID and stores it under DEVICE_ID; every later call
     * returns that stored value.
     */
    public String getDeviceUuid() {
        String deviceId = this.settingsService.get(SettingsService.Key.DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            this.settingsService.set(SettingsService.Key.DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Dao getDao() {
        return dao;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public EuShitService getEuShitService() {
        return euShitService;
    }

    public ItemDtoService getItemDtoService() {
        return itemDtoService;
    }

    public ListDtoService getListDtoService() {
        return listDtoService;
    }

    public NetworkService getNetworkService() {
        return networkService;
    }

    public SettingsService getSettingsService() {
        return settingsService;
    }

    public SyncService getSyncService() {
        return syncService;
    }
}
