/*
 * Shows a list of ItemDto objects in a RecyclerView, one row per item with its name.
 * onCreateViewHolder inflates a row, onBindViewHolder fills it and routes taps on the row to the
 * Listener's edit callback and taps on its delete control to the delete callback. setItemList
 * replaces the whole list and rebinds every row.
 */
package com.fenralin.limecart.android.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart3.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ItemListRecyclerViewAdapter extends RecyclerView.Adapter<ItemListRecyclerViewAdapter.ViewHolder> {

	/**
	 * The list is swapped as a whole, never changed in place here; it must not be null, since
	 * getItemCount calls size() on it.
	 */
	private final AtomicReference<List<ItemDto>> itemListReference = new AtomicReference<List<ItemDto>>();

	private final Listener listener;

	public ItemListRecyclerViewAdapter(List<ItemDto> itemList, Listener listener) {
		this.itemListReference.set(itemList);
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing false lets the row take the parent's layout params while RecyclerView attaches
		// it itself.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.content_item_list_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		List<ItemDto> itemList = itemListReference.get();
		// The item is stored on the holder because holders are recycled, so the click lambdas read
		// whatever item is bound now rather than the one at first bind.
		holder.item = itemList.get(position);
		holder.contentView.setText(itemList.get(position).name);

		// Listeners are set again on every bind, replacing those from the previous item.
		holder.view.setOnClickListener(view -> ItemListRecyclerViewAdapter.this.listener.onItemListEditItem(holder.item));
		holder.view.findViewById(R.id.delete).setOnClickListener(view -> ItemListRecyclerViewAdapter.this.listener.onItemListDeleteItem(holder.item));
	}

	@Override
	public int getItemCount() {
		return itemListReference.get().size();
	}

	public void setItemList(List<ItemDto> itemList) {
		this.itemListReference.set(itemList);
		// No per-row diff is computed, so every visible row is rebound.
		notifyDataSetChanged();
	}

	public List<ItemDto> getItemList() {
		return this.itemListReference.get();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public final View view;

		public final TextView contentView;

		public ItemDto item;

		public ViewHolder(View view) {
			super(view);
			this.view = view;
			this.contentView = view.findViewById(android.support.design.R.id.content);
		}
	}

	public interface Listener {

		void onItemListEditItem(ItemDto item);

		void onItemListDeleteItem(ItemDto item);
	}
}
