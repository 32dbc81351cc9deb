/*
 * Builds the intent that shares a list: a link whose last path segment is the list key, the link
 * that ConnectListActivity's VIEW filter in the manifest accepts, offered in a chooser.
 */
package com.fenralin.limecart.android.application;

import android.content.Context;
import android.content.Intent;

import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart3.R;

public class LimeCartShareIntentBuilder {
    private static final String LINK_BASE_URL = "https://app.example/list/";

    public static Intent build(Context context, ListDto list) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, list.name);
        intent.putExtra(Intent.EXTRA_TEXT, LINK_BASE_URL + list.key);
        return Intent.createChooser(intent, context.getString(R.string.nav_share_list_title, list.name));
    }
}
