/*
 * Lists browser history or bookmarks loaded from DBConnect and lets the user switch between them,
 * delete entries, clear history or pick an entry. Both lists are loaded once in onCreate and kept
 * in fields. The spinner swaps which list the shared ListHistoryAdapter shows, and the type field
 * tracks the current mode so the menu and adapter stay in step. Picking a row returns its URL to
 * the caller under "url" with RESULT_OK and closes the activity.
 */
package com.gardefen.downloadvideo.mydownloader.history;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.download.DBConnect;
import com.gardefen.downloadvideo.mydownloader.model.WebDetail;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity {
	/**
	 * These values double as spinner positions: position 0 is "History" and 1 is "Bookmark".
	 * setSelection(type) and onItemSelected both rely on this order.
	 */
	public static final int TYPE_HISTORY = 0;
	public static final int TYPE_BOOKMARK = 1;
	private int type;
	private ListView listView;
	private ListHistoryAdapter adapter;
	private ArrayList<WebDetail> listHistory;
	private ArrayList<WebDetail> listBookmark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller chooses the starting mode through the "type" extra; without it, history is
		// shown.
		type = getIntent().getIntExtra("type", TYPE_HISTORY);

		DBConnect db = AppController.getInstance().getDBConnect();
		// Both lists are loaded up front so switching modes needs no further database call. The
		// adapter's deletions remove from whichever of these same list objects it currently holds.
		listHistory = db.getAllItemHistory();
		listBookmark = db.getAllItemBookmark();

		setContentView(R.layout.activity_bookmark);
		listView = (ListView) findViewById(R.id.list_item);
		adapter = new ListHistoryAdapter(this, type,
				type == TYPE_BOOKMARK ? listBookmark : listHistory);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);

		Spinner spinner = (Spinner) findViewById(R.id.type);
		spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.item_mode, new String[]{"History", "Bookmark"}));
		spinner.setOnItemSelectedListener(new ItemSelectedListener());
		// If this triggers the listener, position equals the current type, so nothing is reloaded.
		spinner.setSelection(type);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_clear_history:
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
				builder.setMessage("Do you want to clear all browser data in history?");
				builder.setNegativeButton("Cancel", null);
				builder.setPositiveButton("OK", new ClearHistoryListener());
				builder.show();
				break;
		}

		// Falls through to super even after handling the item, so the return value is whatever the
		// base class gives.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_history, menu);
		MenuItem clear = menu.findItem(R.id.action_clear_history);
		// Clearing applies only to history, so the action is hidden in bookmark mode.
		// invalidateOptionsMenu on a mode switch re-runs this check.
		if (type == TYPE_BOOKMARK) {
			clear.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int type = position;
			// Example: in history mode (0), picking "Bookmark" gives position 1. That differs from
			// the current type, so the adapter gets listBookmark, type becomes 1 and the menu is
			// rebuilt without the clear action.
			if (type != HistoryActivity.this.type) {
				adapter.changeData(type, type == TYPE_BOOKMARK ? listBookmark : listHistory);
				HistoryActivity.this.type = type;
				invalidateOptionsMenu();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	class ClearHistoryListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The clear action is only visible in history mode, so type is TYPE_HISTORY here.
			// listHistory is emptied as well, so switching to bookmarks and back shows no stale
			// rows.
			AppController.getInstance().getDBConnect().clearAllHistory();
			listHistory.clear();
			adapter.changeData(type, new ArrayList<WebDetail>());
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition goes through the adapter's getItem, so this is the row from the
			// list currently shown.
			WebDetail detail = (WebDetail) parent.getItemAtPosition(position);
			Intent intent = new Intent();
			intent.putExtra("url", detail.getUrl());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
