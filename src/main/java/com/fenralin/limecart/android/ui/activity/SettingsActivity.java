/*
 * Settings screen that shows the user's lists from the inherited listDtoService, one row each,
 * with edit and share actions, plus entries that open the create, connect and other screens. The
 * rows are rebuilt in onResume, so changes made in SettingsDetailActivity are shown on return.
 * SettingsDetailActivity opens without a "key" extra to create a list, or with the list's key to
 * edit it.
 */
package com.fenralin.limecart.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.fenralin.limecart.android.application.LimeCartActivity;
import com.fenralin.limecart.android.application.LimeCartShareIntentBuilder;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart3.R;

public class SettingsActivity extends LimeCartActivity {

	/**
	 * Container that refresh empties and refills with one row per list.
	 */
	private LinearLayoutCompat listWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
		toolbar.setNavigationOnClickListener(view -> this.finish());

		this.listWrapper = findViewById(R.id.settings_list_wrapper);

		// The create button and the create-list entry both lead to createList and differ only in
		// how the click is tracked.
		findViewById(R.id.settings_button_create).setOnClickListener(view -> {
			trackButtonClick("create");
			createList();
		});

		findViewById(R.id.settings_create_list).setOnClickListener(view -> {
			trackNavigation("createList");
			createList();
		});

		findViewById(R.id.settings_connect_list).setOnClickListener(view -> {
			trackNavigation("connectList");
			startActivity(new Intent(SettingsActivity.this, ConnectListActivity.class));
		});

		findViewById(R.id.settings_privacy_policy).setOnClickListener(view -> {
			trackNavigation("euShit");
			startActivity(new Intent(SettingsActivity.this, EuShitActivity.class));
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not just on creation, so a list created or
		// renamed in the detail screen is listed when the user comes back.
		refresh();
	}

	private void refresh() {
		// Old rows are removed first, or each resume would add a second copy of every list.
		listWrapper.removeAllViews();
		for (ListDto list : listDtoService.getList()) {
			// Inflated unattached and then added with addView at the end of the loop, so each row
			// is added only once.
			View view = getLayoutInflater().inflate(R.layout.content_settings_item, listWrapper, false);
			((TextView) view.findViewById(android.support.design.R.id.content)).setText(list.name);
			// Tapping the row and tapping its edit button both open the same detail screen.
			view.setOnClickListener(clicked -> editList(list));
			view.findViewById(R.id.button_edit).setOnClickListener(clicked -> editList(list));
			view.findViewById(R.id.button_share).setOnClickListener(clicked -> shareList(list));
			listWrapper.addView(view);
		}
	}

	/**
	 * No "key" extra is set, which puts SettingsDetailActivity in create mode.
	 */
	private void createList() {
		startActivity(new Intent(SettingsActivity.this, SettingsDetailActivity.class));
	}

	private void editList(ListDto list) {
		trackButtonClick("edit");
		Intent settingsDetailIntent = new Intent(SettingsActivity.this, SettingsDetailActivity.class);
		// The extra name must match the one SettingsDetailActivity reads; its presence selects
		// edit mode there.
		settingsDetailIntent.putExtra("key", list.key);
		startActivity(settingsDetailIntent);
	}

	private void shareList(ListDto list) {
		trackButtonClick("share");
		startActivity(LimeCartShareIntentBuilder.build(this, list));
	}
}
