/*
 * Edits or soft-deletes one item, looked up by the "uuid" extra that
 * ItemListActivity.onItemListEditItem puts in the intent. Save writes a non-empty trimmed name,
 * and delete stamps the deleted time after a confirm dialog; both then close the screen. onPause
 * syncs, so these local updates are sent out.
 */
package com.fenralin.limecart.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fenralin.limecart.android.application.LimeCartActivity;
import com.fenralin.limecart.android.application.LimeCartSnackbar;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart3.R;

import org.joda.time.DateTime;

public class ItemDetailActivity extends LimeCartActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_detail);

		itemDetailView = findViewById(R.id.item_detail_view);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
		toolbar.setNavigationOnClickListener(view -> {
			finish();
		});

		EditText inputName = findViewById(R.id.item_detail_input_name);
		Button buttonSave = findViewById(R.id.item_detail_button_save);
		Button buttonCancel = findViewById(R.id.item_detail_button_cancel);
		ImageButton buttonDelete = findViewById(R.id.item_detail_button_delete);

		Intent intent = getIntent();
		// The item is loaded once here and kept in the item field, which both the save and delete
		// handlers modify.
		String uuid = intent.getStringExtra("uuid");
		item = itemDtoService.get(uuid);
		inputName.setText(item.name);
		inputName.requestFocus();

		buttonSave.setOnClickListener(view -> {
			trackButtonClick("save");
			String name = inputName.getText().toString().trim();
			// An empty trimmed name keeps the screen open and changes nothing; for example, "   "
			// only shows the snackbar.
			if (name.isEmpty()) {
				LimeCartSnackbar.show(itemDetailView, getString(R.string.activity_item_detail_snackbar_name_empty));
			}
			else {
				item.name = name;
				itemDtoService.update(item);
				finish();
			}
		});

		buttonDelete.setOnClickListener(view -> {
			trackButtonClick("delete");
			new AlertDialog.Builder(this)
					.setTitle(R.string.activity_item_detail_dialog_delete_title)
					.setMessage(R.string.activity_item_detail_dialog_delete_message)
					.setPositiveButton(R.string.activity_item_detail_dialog_delete_button_delete, (dialog, which) -> {
						trackButtonClick("delete-positive");
						// Deletion is a timestamp on the item rather than a removal, so it goes
						// through update like any other edit.
						item.deleted = DateTime.now();
						itemDtoService.update(item);
						finish();
					})
					.setNegativeButton(R.string.activity_item_detail_dialog_delete_button_cancel, (dialog, which) -> {
						trackButtonClick("delete-negative");
					}).show();
		});

		buttonCancel.setOnClickListener(view -> {
			trackButtonClick("cancel");
			finish();
		});
	}

	@Override
	protected void onPause() {
		// Sync runs before super.onPause and covers every exit from this screen, including cancel
		// and back.
		syncService.sync();
		super.onPause();
	}

	private View itemDetailView;
	private ItemDto item;
}
