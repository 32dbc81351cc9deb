/*
 * Persists string settings in the private SharedPreferences file "limecart", keyed by each Key
 * constant's name, so renaming a constant orphans its stored value.
 */
package com.fenralin.limecart.android.service.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.application.LimeCartService;
import com.fenralin.limecart.android.service.SettingsService;

public class DefaultSettingsService extends LimeCartService implements SettingsService {

	private static final String PREFERENCES_NAME = "limecart";

	private final SharedPreferences preferences;

	public DefaultSettingsService(LimeCartApplication application) {
		super(application);
		preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void set(Key key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right after set already sees the new value.
		preferences.edit().putString(key.name(), value).apply();
	}

	@Override
	public String get(Key key, String def) {
		return preferences.getString(key.name(), def);
	}
}
