/*
 * Main screen showing the items of the selected list, with a drawer to switch lists, share the
 * selected list, toggle the dark theme and open settings. It listens to SyncService for status
 * icons and refreshes, and to ListDtoService for list selection. Both listeners and a periodic
 * sync timer are registered in onResume and removed in onPause, so they only run while the screen
 * is in front. Items are deleted by swipe or by the adapter's delete callback, both through
 * deleteItem, which offers an undo.
 */
package com.fenralin.limecart.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenralin.limecart.android.application.LimeCartActivity;
import com.fenralin.limecart.android.application.LimeCartShareIntentBuilder;
import com.fenralin.limecart.android.application.LimeCartSnackbar;
import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart.android.service.ListDtoService;
import com.fenralin.limecart.android.service.SettingsService;
import com.fenralin.limecart.android.service.SyncService;
import com.fenralin.limecart3.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.matomo.sdk.extra.TrackHelper;

public class ItemListActivity extends LimeCartActivity implements NavigationView.OnNavigationItemSelectedListener, SyncService.Listener, ListDtoService.Listener, ItemListRecyclerViewAdapter.Listener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_list);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		syncButton = findViewById(R.id.button_sync);
		syncButton.setOnClickListener(view -> {
			trackButtonClick("sync");
			syncService.sync();
		});

		findViewById(R.id.button_create_item).setOnClickListener(view -> {
			trackButtonClick("createItem");
			startActivity(new Intent(this, CreateItemActivity.class));
		});

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		MenuItem darkThemeSwitchMenuItem = navigationView.getMenu().findItem(R.id.nav_dark_theme_switch);
		darkThemeSwitch = darkThemeSwitchMenuItem.getActionView().findViewById(R.id.switchView);
		// The switch starts from the current theme. User changes pass the new theme to storeTheme,
		// and toggling from the drawer entry also ends up here.
		darkThemeSwitch.setChecked(themeRef.get() == SettingsService.Theme.DARK);
		darkThemeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			storeTheme(buttonView.isChecked() ? SettingsService.Theme.DARK : SettingsService.Theme.LIGHT);
		});

		recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerViewAdapter = new ItemListRecyclerViewAdapter(new LinkedList<>(), this);
		recyclerView.setAdapter(recyclerViewAdapter);

		RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(itemDecoration);

		// Drag directions are 0 and onMove refuses, so only left or right swipes act, and each one
		// deletes the swiped row.
		ItemTouchHelper swipe = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
			@Override
			public boolean onMove(RecyclerView recyclerView,
								  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				TrackHelper.track().event("item", "delete-by-swipe").with(application.getTracker());
				// The adapter position maps to the same index in the adapter's current item list.
				int position = viewHolder.getAdapterPosition();
				ItemDto item = recyclerViewAdapter.getItemList().get(position);
				deleteItem(item);
			}
		});
		swipe.attachToRecyclerView(recyclerView);

		adView = findViewById(R.id.ad_view);
		adView.setAdListener(new AdListener());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without consent, nothing is registered and EuShitActivity opens. A later resume with
		// AGREED stored runs the else branch.
		if (euShitService.getStatus() != EuShitService.Status.AGREED) {
			startActivity(new Intent(this, EuShitActivity.class));
		}
		else {
			refreshMenu();
			refreshList();
			syncService.addListener(this);
			// A fresh Timer is made on every resume because a cancelled Timer cannot be
			// rescheduled. It syncs at once and then every 30000 ms, posting to the UI thread
			// since Timer tasks run on a background thread.
			syncTimer = new Timer();
			syncTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(() -> {
						syncService.sync();
					});
				}
			}, 0, 30000);
			listDtoService.addListener(this);
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	@Override
	protected void onPause() {
		// syncTimer is still null if the first resume took the consent branch, hence the check.
		// The listener removals mirror the registrations in onResume.
		if (syncTimer != null) {
			syncTimer.cancel();
		}
		listDtoService.removeListener(this);
		syncService.removeListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
		else {
			// With the drawer closed, back goes to the launcher and finishes this screen instead
			// of using the default back handling.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			finish();
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		// refreshMenu builds the list entries with this group id and uses each entry's index in
		// getList() as its item id, so the id maps back to the list. For example, the third entry
		// has id 2 and selects getList().get(2).
		if (item.getGroupId() == R.id.activity_item_list_drawer_menu_list_group) {
			trackNavigation("selectList");
			listDtoService.select(listDtoService.getList().get(item.getItemId()));
		}
		else if (id == R.id.nav_share_selected_list) {
			trackNavigation("shareSelectedList");
			startActivity(LimeCartShareIntentBuilder.build(this, listDtoService.getSelected()));
		}
		else if (id == R.id.nav_dark_theme_switch) {
			trackNavigation("darkThemeSwitch");
			// toggle() fires the switch's change listener, which stores the new theme.
			darkThemeSwitch.toggle();
		}
		else if (id == R.id.nav_settings) {
			trackNavigation("settings");
			startActivity(new Intent(this, SettingsActivity.class));
		}
		// The drawer closes after any entry, and returning true marks the entry as handled.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onItemListDeleteItem(ItemDto item) {
		TrackHelper.track().event("item", "delete-by-click").with(application.getTracker());
		deleteItem(item);
	}

	@Override
	public void onItemListEditItem(ItemDto item) {
		Intent intent = new Intent(this, ItemDetailActivity.class);
		intent.putExtra("uuid", item.uuid);
		startActivity(intent);
	}

	@Override
	public void onListSelected() {
		refreshMenu();
		refreshList();
	}

	@Override
	public void onStatusChange(SyncService.Status status) {
		// Clearing the animation first stops any running rotation, so the icon only spins while
		// IN_PROGRESS is the latest status.
		syncButton.clearAnimation();
		switch (status) {
			case NO_NETWORK:
				syncButton.setImageResource(R.drawable.baseline_sync_disabled_24);
				break;
			case IN_PROGRESS:
				syncButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation_cc_linear));
				syncButton.setImageResource(R.drawable.baseline_sync_24);
				break;
			// A sync may have changed items, so both SUCCESS and FAIL reload the list, while
			// NO_NETWORK leaves it as it was.
			case SUCCESS:
				syncButton.setImageResource(R.drawable.baseline_sync_24);
				refreshList();
				break;
			case FAIL:
				syncButton.setImageResource(R.drawable.baseline_sync_problem_24);
				refreshList();
				break;
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * Soft-deletes by stamping the time, then updates, redraws and syncs. The snackbar's undo
	 * clears the stamp on the same item object and repeats the update, refresh and sync.
	 */
	private void deleteItem(ItemDto item) {
		item.deleted = DateTime.now();
		itemDtoService.update(item);
		refreshList();
		syncService.sync();
		LimeCartSnackbar.show(
				recyclerView,
				getString(R.string.activity_item_list_snackbar_deleted, item.name),
				getString(R.string.activity_item_list_snackbar_deleted_undo),
				view -> {
					item.deleted = null;
					itemDtoService.update(item);
					refreshList();
					syncService.sync();
				}
		);
	}

	private void refreshMenu() {
		ListDto selectedList = listDtoService.getSelected();
		toolbar.setSubtitle(selectedList.name);
		darkThemeSwitch.setChecked(themeRef.get() == SettingsService.Theme.DARK);
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.getMenu().findItem(R.id.nav_share_selected_list).setTitle(getString(R.string.nav_share_list_title, selectedList.name));
		SubMenu subMenu = navigationView.getMenu().findItem(R.id.activity_item_list_drawer_menu_list).getSubMenu();
		// The submenu is rebuilt from scratch, so its item ids match the order of getList() at
		// this moment. Only the entry whose key equals the selected list's key is checked.
		subMenu.clear();
		List<ListDto> list = listDtoService.getList();
		for (int i = 0; i < list.size(); i++) {
			ListDto listDto = list.get(i);
			MenuItem menuItem = subMenu.add(R.id.activity_item_list_drawer_menu_list_group, i, 0, listDto.name);
			if (selectedList.key.equals(listDto.key)) {
				menuItem.setChecked(true);
			}
		}
	}

	private void refreshList() {
		// Replaces the adapter's whole item list with the items of the selected list.
		recyclerViewAdapter.setItemList(itemDtoService.getList(listDtoService.getSelected()));
	}

	private Toolbar toolbar;
	private ImageButton syncButton;
	private RecyclerView recyclerView;
	private ItemListRecyclerViewAdapter recyclerViewAdapter;
	/**
	 * Recreated on each resume and cancelled on pause.
	 */
	private Timer syncTimer;
	private AdView adView;
	private SwitchCompat darkThemeSwitch;
}
