/*
 * Shows suggested item names as a clickable list and reports the tapped name through its Listener,
 * which CreateItemActivity implements. setItemList swaps the whole list, which is held in an
 * AtomicReference. The reference starts as an empty list, so getItemCount is 0 before the first
 * set.
 */
package com.fenralin.limecart.android.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenralin.limecart3.R;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class CreateItemRecyclerViewAdapter extends RecyclerView.Adapter<CreateItemRecyclerViewAdapter.ViewHolder> {
	public CreateItemRecyclerViewAdapter(Listener listener) {
		this.listener = listener;
	}

	@Override
	public CreateItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.activity_create_item_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CreateItemRecyclerViewAdapter.ViewHolder holder, final int position) {
		List<String> itemList = itemListReference.get();
		holder.itemName = itemList.get(position);
		holder.contentView.setText(itemList.get(position));
		// The click handler reads the list that is current at tap time, at the position bound
		// here, rather than the holder's itemName.
		holder.view.setOnClickListener(view -> {
			CreateItemRecyclerViewAdapter.this.listener.onCreateItemCreate(getItemList().get(position));
		});
	}

	@Override
	public int getItemCount() {
		return itemListReference.get().size();
	}

	public void setItemList(List<String> itemList) {
		itemListReference.set(itemList);
		// Replacing the whole list needs a full rebind, since no per-row change is known.
		notifyDataSetChanged();
	}

	public List<String> getItemList() {
		return itemListReference.get();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View view) {
			super(view);
			this.view = view;
			// Row text lives in the view with the design library's content id inside
			// activity_create_item_item.
			this.contentView = view.findViewById(android.support.design.R.id.content);
		}

		public String itemName;
		public final View view;
		public final TextView contentView;
	}

	private final AtomicReference<List<String>> itemListReference = new AtomicReference<>(new LinkedList<>());
	private final Listener listener;

	public interface Listener {
		void onCreateItemCreate(String itemListHistoryItemName);
	}
}
