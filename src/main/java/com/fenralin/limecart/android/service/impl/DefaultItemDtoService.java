/*
 * Thin service over the application's DAO for items: it stamps new items before inserting them and
 * passes reads, updates and suggestion lookups straight through.
 */
package com.fenralin.limecart.android.service.impl;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.application.LimeCartService;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.ItemDtoService;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class DefaultItemDtoService extends LimeCartService implements ItemDtoService {

	public DefaultItemDtoService(LimeCartApplication application) {
		super(application);
	}

	@Override
	public ItemDto create(ListDto list, ItemDto item) {
		// Each create overwrites the caller's uuid, position and created time, so values set
		// beforehand are lost; position always becomes Long.MAX_VALUE.
		item.uuid = UUID.randomUUID().toString();
		item.position = Long.MAX_VALUE;
		item.created = DateTime.now();
		// Local inserts and updates pass true as the last DAO argument, while the sync pull passes
		// false to upsertItem.
		application.getDao().insertItem(list, item, true);
		return item;
	}

	@Override
	public ItemDto get(String uuid) {
		return application.getDao().getItem(uuid);
	}

	@Override
	public ItemDto update(ItemDto item) {
		application.getDao().updateListItem(item, true);
		return item;
	}

	@Override
	public List<ItemDto> getList(ListDto list) {
		return application.getDao().getItemList(list);
	}

	@Override
	public List<String> getSuggestedList(ListDto list, String input) {
		return application.getDao().getSuggestedItemList(list, input);
	}
}
