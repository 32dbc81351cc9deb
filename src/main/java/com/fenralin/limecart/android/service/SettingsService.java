package com.fenralin.limecart.android.service;

import com.fenralin.limecart3.R;

/**
 * CRUD service to manage persisted variables
 */
public
interface SettingsService
{

    enum Key
    {
        /**
         * Name of the last fetched shopping list
         */
        @Deprecated SHOP_LIST_NAME,

        @Deprecated LAST_PULL_ID,

        @Deprecated LAST_PUSH_ID,

        DEVICE_ID,

        /**
         * Currently selected list key
         */
        SELECTED_LIST_KEY,

        /*  EU shit  */
        EU_SHIT,
        THEME
    }

    void set(Key key, String value);

    String get(Key key, String defaultValue);

    public enum Theme{
        LIGHT(R.style.LimeCartTheme_Light),
        DARK(R.style.LimeCartTheme_Dark);

        private final int resId;

        Theme(int id) {
            resId = id;
        }

        public int getResId() {
            return resId;
        }
    }
}
