/*
 * Screen for creating or editing one list, chosen by whether the starting intent carries a "key"
 * extra. Without it, a fresh ListDto is filled from the name field, created through listDtoService
 * and then selected. With it, the stored list is loaded, its fields are shown, and saving writes
 * back only the name. Deleting asks for confirmation, stamps the deletion time and saves the list
 * through update. Cancel and the toolbar back arrow close the screen without saving.
 */
package com.fenralin.limecart.android.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenralin.limecart.android.application.LimeCartActivity;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart3.R;

import org.joda.time.DateTime;

public class SettingsDetailActivity extends LimeCartActivity {

	/**
	 * Set in onCreate; in create mode it is replaced by the object that create returns.
	 */
	private ListDto list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_detail);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
		toolbar.setNavigationOnClickListener(view -> this.finish());

		EditText inputKey = findViewById(R.id.settings_detail_input_key);
		EditText inputName = findViewById(R.id.settings_detail_input_name);
		Button save = findViewById(R.id.settings_detail_button_save);
		Button cancel = findViewById(R.id.settings_detail_button_cancel);
		ImageButton delete = findViewById(R.id.settings_detail_button_delete);

		String key = getIntent().getStringExtra("key");

		// A null key means create mode: the key field and the delete button are hidden, because a
		// new list has no key yet.
		if (key == null) {
			this.list = new ListDto();
			toolbar.setTitle(R.string.activity_settings_detail_title_new);
			inputKey.setVisibility(View.GONE);
			inputName.getText().clear();
			inputName.requestFocus();
			save.setOnClickListener(view -> {
				trackButtonClick("new-save");
				// The name is taken as typed, with no check, so an empty field is saved as an
				// empty name.
				this.list.name = inputName.getText().toString();
				// The object returned by create, not the local draft, is kept and passed to
				// select.
				this.list = listDtoService.create(this.list);
				listDtoService.select(this.list);
				SettingsDetailActivity.this.finish();
			});
			delete.setVisibility(View.GONE);

		} else {
			this.list = listDtoService.get(key);
			toolbar.setSubtitle(this.list.name);
			// The key is only shown; the save handler copies just the name back, so changes typed
			// into the key field are not stored.
			inputKey.setText(this.list.key);
			inputName.setText(this.list.name);
			inputName.requestFocus();
			save.setOnClickListener(view -> {
				trackButtonClick("edit-save");
				this.list.name = inputName.getText().toString();
				listDtoService.update(this.list);
				SettingsDetailActivity.this.finish();
			});
			delete.setOnClickListener(view -> {
				trackButtonClick("delete");
				new AlertDialog.Builder(this)
						.setTitle(R.string.activity_settings_detail_dialog_delete_title)
						.setMessage(R.string.activity_settings_detail_dialog_delete_message)
						.setPositiveButton(R.string.activity_settings_detail_dialog_delete_button_delete, (dialog, whichButton) -> {
							trackButtonClick("delete-positive");
							// Deletion goes through update with a deleted timestamp set, not
							// through a removal call, so the list is saved with the time it was
							// deleted.
							this.list.deleted = DateTime.now();
							listDtoService.update(this.list);
							SettingsDetailActivity.this.finish();
						})
						.setNegativeButton(R.string.activity_settings_detail_dialog_delete_button_cancel, (dialog, whichButton) -> {
							// Cancel in the dialog only records the click; the dialog closes and
							// the screen stays open.
							trackButtonClick("delete-negative");
						}).show();
			});
		}

		// Closes in either mode without writing anything to listDtoService.
		cancel.setOnClickListener(view -> {
			trackButtonClick("cancel");
			SettingsDetailActivity.this.finish();
		});
	}
}
