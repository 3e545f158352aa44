/*
 * Binds WebDetail rows for HistoryActivity and handles per-row deletion. The list it holds is the
 * same object the activity passed in, so removals here also change the activity's list. The type
 * field, kept in step by changeData, decides whether delete asks for confirmation first
 * (bookmarks) or deletes at once (history). Each delete removes the entry from the database first,
 * then from the list, then notifies the view.
 */
package com.gardefen.downloadvideo.mydownloader.history;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.downloadvideo.R;
import com.gardefen.downloadvideo.mydownloader.AppController;
import com.gardefen.downloadvideo.mydownloader.model.WebDetail;

import java.util.List;

public class ListHistoryAdapter extends BaseAdapter {
	private HistoryActivity activity;
	private List<WebDetail> data;
	private int type;

	public ListHistoryAdapter(HistoryActivity activity, int type, List<WebDetail> data) {
		this.data = data;
		this.activity = activity;
		this.type = type;
	}

	/**
	 * Replaces the list by reference, so later removals act on the caller's list object.
	 */
	public void changeData(int type, List<WebDetail> list) {
		data = list;
		this.type = type;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WebDetail detail = data.get(position);
		ViewHolder viewHolder;

		// Recycles rows: a row is inflated and its views cached in a ViewHolder tag only when no
		// view is passed in for reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_history, parent, false);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.url = (TextView) convertView.findViewById(R.id.url);
			viewHolder.delete = (ImageView) convertView.findViewById(R.id.delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.title.setText(detail.getTitle());
		viewHolder.url.setText(detail.getUrl());
		// A fresh listener is bound on every call, because a recycled row may now show a different
		// item.
		viewHolder.delete.setOnClickListener(new DeleteClickListener(detail));

		return convertView;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public WebDetail getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the WebDetail ids, not from list positions.
		return data.get(position).getId();
	}

	public List<WebDetail> getData() {
		return data;
	}

	public static class ViewHolder {
		public TextView title;
		public TextView url;
		public ImageView delete;
	}

	class DeleteClickListener implements View.OnClickListener {
		/**
		 * Captured at bind time, so deletion targets this WebDetail even if positions have shifted
		 * since.
		 */
		final WebDetail item;

		DeleteClickListener(WebDetail item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			if (type == HistoryActivity.TYPE_BOOKMARK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
				builder.setMessage("Do you want to delete bookmark");
				builder.setNegativeButton("Cancel", null);
				builder.setPositiveButton("OK", new DeleteBookmarkListener());
				builder.show();
			} else {
				// History rows are deleted at once without a confirmation dialog.
				AppController.getInstance().getDBConnect().deleteHistory(item);
				data.remove(item);
				notifyDataSetChanged();
			}
		}

		class DeleteBookmarkListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only when OK is pressed; Cancel leaves both the database and the list
				// untouched.
				AppController.getInstance().getDBConnect().deleteBookmark(item);
				data.remove(item);
				notifyDataSetChanged();
			}
		}
	}
}
