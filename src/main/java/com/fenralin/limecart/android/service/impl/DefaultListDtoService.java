/*
 * Manages lists through the DAO and keeps the selected list's key in settings. getList guarantees
 * at least one list by creating a default one when the store is empty, and getSelected relies on
 * that to fall back to the first list whenever the stored selection is missing, unknown or
 * deleted; selecting a list saves its key and notifies every registered listener.
 */
package com.fenralin.limecart.android.service.impl;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.application.LimeCartService;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.ListDtoService;
import com.fenralin.limecart.android.service.SettingsService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.joda.time.DateTime;

public class DefaultListDtoService extends LimeCartService implements ListDtoService {

	/**
	 * Copy-on-write set: listeners may add or remove themselves during a notification loop without
	 * a ConcurrentModificationException, and adding the same listener twice has no effect.
	 */
	private final Set<Listener> listenerSet = new CopyOnWriteArraySet<Listener>();

	public DefaultListDtoService(LimeCartApplication application) {
		super(application);
	}

	@Override
	public ListDto create(ListDto list) {
		if (list.key == null) {
			list.key = ListDto.generateKey();
		}
		list.created = DateTime.now();
		// -1 marks a list that has never pushed or pulled; sync sends these ids as its starting
		// points.
		list.latestPullId = -1L;
		list.latestPushId = -1L;
		application.getDao().insertList(list);
		return list;
	}

	@Override
	public ListDto get(String key) {
		return application.getDao().getList(key);
	}

	@Override
	public List<ListDto> getList() {
		List<ListDto> dtoList = application.getDao().getListList();
		if (dtoList.isEmpty()) {
			create(new ListDto());
			dtoList = application.getDao().getListList();
		}
		return dtoList;
	}

	@Override
	public ListDto update(ListDto list) {
		application.getDao().updateList(list);
		return list;
	}

	@Override
	public void select(ListDto list) {
		application.getSettingsService().set(SettingsService.Key.SELECTED_LIST_KEY, list.key);
		for (Listener listener : listenerSet) {
			listener.onListSelected();
		}
	}

	@Override
	public ListDto getSelected() {
		ListDto selected = null;
		String key = application.getSettingsService().get(SettingsService.Key.SELECTED_LIST_KEY, null);
		if (key != null) {
			selected = get(key);
		}
		if (selected == null || selected.deleted != null) {
			selected = getList().get(0);
			select(selected);
		}
		return selected;
	}

	@Override
	public void addListener(Listener listener) {
		listenerSet.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		listenerSet.remove(listener);
	}
}
