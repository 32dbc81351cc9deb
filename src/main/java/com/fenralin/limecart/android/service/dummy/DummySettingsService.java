/*
 * Keeps settings in a static in-memory map, so values last only as long as the process.
 */
package com.fenralin.limecart.android.service.dummy;

import com.fenralin.limecart.android.service.SettingsService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public
class DummySettingsService implements SettingsService
{

    public static final SettingsService INSTANCE = new DummySettingsService();

    private static final Map<Key, String> map = new ConcurrentHashMap<>();

    private
    DummySettingsService()
    {}

    @Override
    public void set(Key key, String value)
    {
        // ConcurrentHashMap rejects nulls, so a null key or value throws NullPointerException.
        map.put(key, value);
    }

    @Override
    public String get(Key key, String defaultValue)
    {
        final String value = map.get(key);
        // The default is returned only for a key that was never set.
        return value != null ? value : defaultValue;
    }

}
