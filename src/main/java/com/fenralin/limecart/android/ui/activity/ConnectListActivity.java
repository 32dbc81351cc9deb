/*
 * Lets the user attach the app to a list by key, either typed in or taken from the last path
 * segment of a VIEW intent's data. A key of accepted length selects an existing local list,
 * renaming and restoring it, or creates a new list with that key. A blank or malformed key instead
 * offers to create a fresh list under the typed name. Every successful path selects the list in
 * listDtoService, opens ItemListActivity and finishes this screen.
 */
package com.fenralin.limecart.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.fenralin.limecart.android.application.LimeCartActivity;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart3.R;

import org.matomo.sdk.extra.TrackHelper;

import java.util.List;

public class ConnectListActivity extends LimeCartActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_connect_list);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
		toolbar.setNavigationOnClickListener(view -> {
			finish();
		});

		inputKey = findViewById(R.id.connect_list_input_key);
		inputName = findViewById(R.id.connect_list_input_name);

		findViewById(R.id.connect_list_button_connect).setOnClickListener(view -> {
			trackButtonClick("connect");
			String listKey = inputKey.getText().toString().trim();
			String listName = inputName.getText().toString().trim();
			// Only trimmed keys of exactly 10 or 36 characters are accepted, and any other length
			// goes to the dialog. For example, an 11-character key shows the invalid-key message,
			// while an empty one shows the empty-key message.
			if (listKey.length() != 10 && listKey.length() != 36) {
				int message;
				if (listKey.isEmpty()) {
					message = R.string.activity_connect_list_dialog_key_empty_message;
				}
				else {
					message = R.string.activity_connect_list_dialog_key_invalid_message;
				}
				// The dialog's create button ignores the key and makes a new list with only the
				// typed name, which nothing here checks for emptiness.
				new AlertDialog.Builder(this)
						.setTitle(R.string.activity_connect_list_dialog_key_title)
						.setMessage(getString(message, listName))
						.setPositiveButton(R.string.activity_connect_list_dialog_key_empty_button_create, (dialog, which) -> {
							ListDto newList = new ListDto();
							newList.name = listName;
							ListDto newListDto = listDtoService.create(newList);
							listDtoService.select(newListDto);
							startActivity(new Intent(this, ItemListActivity.class));
							finish();
						})
						.setNegativeButton(R.string.activity_connect_list_dialog_key_empty_cancel, (dialog, which) -> {
							trackButtonClick("key_empty-negative");
						}).show();
			}
			else {
				ListDto list = listDtoService.get(listKey);
				if (list == null) {
					// Create new list with key and name
					ListDto newList = new ListDto();
					newList.key = inputKey.getText().toString().trim();
					newList.name = inputName.getText().toString().trim();
					list = listDtoService.create(newList);
				}
				else {
					// Restore the existing list and set new name
					list.name = listName;
					// Clearing deleted undoes an earlier soft delete, so a key that matches a
					// deleted list brings that list back.
					list.deleted = null;
					listDtoService.update(list);
				}
				listDtoService.select(list);
				startActivity(new Intent(this, ItemListActivity.class));
				finish();
			}
		});

		findViewById(R.id.connect_list_button_cancel).setOnClickListener(view -> {
			trackButtonClick("cancel");
			finish();
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			// The key in a VIEW link is the last path segment of its data URI. A match breaks out
			// of the labeled block, so tracking as "new" and pre-filling the key only happen when
			// no local list has that key.
			String listKey = intent.getData().getLastPathSegment();
			List<ListDto> list = listDtoService.getList();
			findList:
			{
				for (ListDto listDto : list) {
					if (listDto.key.equals(listKey)) {
						TrackHelper.track().event("app", "start-to-connect").name("existing").with(tracker);
						listDtoService.select(listDto);
						startActivity(new Intent(this, ItemListActivity.class));
						finish();
						break findList;
					}
				}
				TrackHelper.track().event("app", "start-to-connect").name("new").with(tracker);
				inputKey.setText(listKey);
				inputName.requestFocus();
			}
		}
		else {
			inputKey.requestFocus();
		}
	}

	private EditText inputKey;
	private EditText inputName;
}
