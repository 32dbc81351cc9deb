/*
 * Adds items to the selected list, with name suggestions from itemDtoService refreshed as the user
 * types. Text ending in a newline, the submit button, or a tapped suggestion from
 * CreateItemRecyclerViewAdapter all lead to createItem(String). That method trims the name, stores
 * it if non-empty and clears the input.
 */
package com.fenralin.limecart.android.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.fenralin.limecart.android.application.LimeCartActivity;
import com.fenralin.limecart.android.application.LimeCartSnackbar;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart3.R;

import org.matomo.sdk.extra.TrackHelper;

import java.util.List;

public class CreateItemActivity extends LimeCartActivity implements CreateItemRecyclerViewAdapter.Listener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_item);

		createItemView = findViewById(R.id.create_item_view);
		findViewById(R.id.create_item_button_back).setOnClickListener(view -> {
			finish();
		});

		createItemInput = findViewById(R.id.create_item_input);
		createItemInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				// A typed Enter leaves a trailing newline in the text, which triggers creation.
				// Clearing the input there fires the watcher again with empty text, which only
				// reruns search.
				if (cs.toString().endsWith("\n")) {
					createItem();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				search();
			}
		});

		findViewById(R.id.create_item_button_submit).setOnClickListener(view -> {
			trackButtonClick("submit");
			createItem();
		});

		recyclerViewAdapter = new CreateItemRecyclerViewAdapter(this);
		RecyclerView recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		recyclerView.setAdapter(recyclerViewAdapter);

		search();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Sync runs before handing off to super, so items added from suggestions, which are not
		// synced right away, are pushed when leaving.
		syncService.sync();
		super.onPause();
	}

	@Override
	public void onCreateItemCreate(String historyItemName) {
		TrackHelper.track().event("item", "create-from-history").with(application.getTracker());
		createItem(historyItemName);
		search();
	}

	private void search() {
		// Suggestions depend on both the selected list and the trimmed input, so an empty input
		// still requests the list's suggestions.
		List<String> suggestions = itemDtoService.getSuggestedList(listDtoService.getSelected(), createItemInput.getText().toString().trim());
		recyclerViewAdapter.setItemList(suggestions);
	}

	private void createItem() {
		TrackHelper.track().event("item", "create").with(application.getTracker());
		createItem(createItemInput.getText().toString());
		syncService.sync();
	}

	/**
	 * Input "  milk\n" becomes "milk" and is stored with a snackbar. Blank input stores nothing
	 * but still clears and refocuses the field.
	 */
	private void createItem(String input) {
		String name = input.trim();
		if (!name.isEmpty()) {
			ItemDto newItemDto = new ItemDto();
			newItemDto.name = name;
			itemDtoService.create(listDtoService.getSelected(), newItemDto);
			LimeCartSnackbar.show(createItemView, getString(R.string.activity_create_item_snackbar_craeted, newItemDto.name));
		}
		createItemInput.getText().clear();
		createItemInput.requestFocus();
	}

	private View createItemView;
	private EditText createItemInput;
	private CreateItemRecyclerViewAdapter recyclerViewAdapter;
}
