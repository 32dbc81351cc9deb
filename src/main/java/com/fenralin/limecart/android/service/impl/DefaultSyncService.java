/*
 * Runs a background sync of every list with the server and publishes the outcome as a status. The
 * running flag admits one run at a time. A SyncTask sets IN_PROGRESS, pushes then pulls each list,
 * and finally clears the flag and sets SUCCESS or FAIL. Listeners and tracking hear only actual
 * status changes.
 */
package com.fenralin.limecart.android.service.impl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.fenralin.limecart.android.Logger;
import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.application.LimeCartService;
import com.fenralin.limecart.android.dao.Dao;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.dto.LogDto;
import com.fenralin.limecart.android.service.SyncService;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.extra.TrackHelper;

public class DefaultSyncService extends LimeCartService implements SyncService {

	private final AtomicBoolean running = new AtomicBoolean(false);
	private final AtomicReference<Status> statusRef = new AtomicReference<Status>(Status.NO_NETWORK);
	private final Set<Listener> listenerSet = new CopyOnWriteArraySet<Listener>();

	public DefaultSyncService(LimeCartApplication application) {
		super(application);
	}

	@Override
	public void sync() {
		// Only the caller that flips the flag from false to true starts a run; overlapping calls
		// take the skip branch.
		if (running.compareAndSet(false, true)) {
			Logger.i("[sync] run");
			boolean started = false;
			try {
				NetworkInfo networkInfo = application.getNetworkService().getInfo();
				// Sync runs only on a connected Wi-Fi or mobile network; any other type, or no
				// network, ends in NO_NETWORK.
				if (networkInfo != null && networkInfo.isConnected() &&
						(networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
					new SyncTask(this).execute();
					started = true;
				} else {
					setStatus(Status.NO_NETWORK);
				}
			} finally {
				// a started task clears it when it ends
				if (!started) {
					running.set(false);
				}
			}
		} else {
			Logger.i("[sync] skip");
			TrackHelper.track().event("sync", "skip").with(application.getTracker());
		}
	}

	@Override
	public void addListener(Listener listener) {
		listenerSet.add(listener);
		// A new listener receives the current status immediately instead of waiting for the next
		// change.
		listener.onStatusChange(getStatus());
	}

	@Override
	public void removeListener(Listener listener) {
		listenerSet.remove(listener);
	}

	@Override
	public Status getStatus() {
		return statusRef.get();
	}

	private void setStatus(Status status) {
		// getAndSet returns the old value, so IN_PROGRESS followed by IN_PROGRESS produces one
		// event and one notification.
		if (statusRef.getAndSet(status) != status) {
			TrackHelper.track().event("sync", status.name()).with(application.getTracker());
			for (Listener listener : listenerSet) {
				listener.onStatusChange(status);
			}
		}
	}

	private void pull(ListDto list) throws JSONException, IOException {
		Dao dao = application.getDao();
		// The response's lastPullId replaces the stored one only after all returned items are
		// upserted, so a failure midway keeps the old id for the next run.
		JSONObject data = new JSONObject().put("lastPullId", list.latestPullId);
		JSONObject response = application.getNetworkService().post("/rest/v3/list/" + list.key + "/pull", data);
		if (!response.getBoolean("ok")) {
			throw new SynchronizationException();
		}
		JSONArray jsonArray = response.getJSONArray("list");
		for (int i = 0; i < jsonArray.length(); i++) {
			dao.upsertItem(list, ItemDto.parse(jsonArray.getJSONObject(i)), false);
		}
		list.latestPullId = response.getLong("lastPullId");
		dao.updateList(list);
	}

	private void push(ListDto list) throws JSONException, IOException {
		Dao dao = application.getDao();
		JSONObject data = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		Map<LogDto, ItemDto> pushData = application.getDao().getPushData(list, list.latestPushId, 50L);
		long pushId;
		if (!pushData.isEmpty()) {
			pushId = list.latestPushId;
			for (Map.Entry<LogDto, ItemDto> entry : pushData.entrySet()) {
				jsonArray.put(entry.getValue().json());
				// pushId ends as the id of the last log entry the map yields, and it is saved only
				// after the server answers ok.
				pushId = entry.getKey().id;
			}
			data.put("list", jsonArray);
			JSONObject response = application.getNetworkService().post("/rest/v3/list/" + list.key + "/push", data);
			if (!response.getBoolean("ok")) {
				throw new SynchronizationException();
			}
			list.latestPushId = pushId;
			dao.updateList(list);
		}
	}

	private static class SyncTask extends AsyncTask<Object, Object, Boolean> {

		private final DefaultSyncService service;

		private SyncTask(DefaultSyncService service) {
			this.service = service;
		}

		@Override
		protected void onPreExecute() {
			service.setStatus(SyncService.Status.IN_PROGRESS);
		}

		@Override
		protected Boolean doInBackground(Object... objects) {
			boolean success = true;
			// A failing list is tracked and marks the run as failed, but the remaining lists are
			// still synced.
			for (ListDto list : service.application.getDao().getListList()) {
				try {
					service.push(list);
					service.pull(list);
				} catch (Exception e) {
					TrackHelper.track().exception(e).fatal(false).with(service.application.getTracker());
					success = false;
				}
			}
			try {
				// Holds IN_PROGRESS for at least one more second; an interrupt only ends the wait
				// early.
				Thread.sleep(1000);
			} catch (InterruptedException ignored) {
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The flag is cleared before the final status is set, so a listener reacting to
			// SUCCESS or FAIL can start a new sync.
			service.running.set(false);
			service.setStatus(success ? SyncService.Status.SUCCESS : SyncService.Status.FAIL);
		}
	}
}
