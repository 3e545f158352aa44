/*
 * Runs a GET for a JSON object through the app's shared Volley queue and reports the outcome to a
 * RequestAdapter. A request is built with newRequest, optionally configured with progressDialog
 * and timeout, then started with request(). When caching is requested, a Volley cache entry for
 * the link is delivered as success straight away; otherwise the network request is queued. Both
 * listeners dismiss any progress dialog before calling back with the tag and link.
 */
package com.gardefen.downloadvideo.mydownloader.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gardefen.downloadvideo.mydownloader.AppController;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class RequestJson {
	private RequestAdapter adapter;
	private String tag;
	private boolean requestCache;
	private String link;
	private ProgressDialog progressDialog;
	/**
	 * -1 keeps Volley's default retry policy; only positive values replace it.
	 */
	private int timeout = -1;
	private boolean isShowProgressDialog = false;
	private boolean isCancelable = false;
	private String message;
	private Context context;

	public static final RequestJson newRequest(Request request, boolean requestCache, String tag, RequestAdapter adapter) {
		// The Request is turned into its final URL here, so later changes to it do not affect this
		// request.
		return RequestJson.newRequest(request.build(), requestCache, tag, adapter);
	}

	public static final RequestJson newRequest(String link, boolean requestCache, String tag, RequestAdapter adapter) {
		RequestJson requestJson = new RequestJson();
		requestJson.setLink(link);
		requestJson.setRequestCache(requestCache);
		requestJson.setTag(tag);
		requestJson.setAdapter(adapter);
		return requestJson;
	}

	public RequestAdapter getAdapter() {
		return this.adapter;
	}

	public String getLink() {
		return this.link;
	}

	public String getTag() {
		return this.tag;
	}

	public boolean isRequestCache() {
		return this.requestCache;
	}

	/**
	 * Only records the settings. The dialog is created when a network request starts, and only if
	 * the context is non-null.
	 */
	public RequestJson progressDialog(Context context, String message, boolean isCancelable) {
		this.isShowProgressDialog = true;
		this.context = context;
		this.isCancelable = isCancelable;
		this.message = message;
		return this;
	}

	public void request() {
		if (requestCache) {
			this.requestInCache();
		} else {
			this.requestNotInCache();
		}
	}

	protected void requestInCache() {
		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		// The link itself is used as the cache key.
		Cache.Entry entry = cache.get(link);
		if (entry != null) {
			try {
				// A hit delivers the cached body at once, with no onRequestStart call and no
				// progress dialog.
				String data = new String(entry.data, "UTF-8");
				this.adapter.onRequestSuccess(this.tag, this.link, data);
			} catch (UnsupportedEncodingException exception) {
				exception.printStackTrace();
			}
		} else {
			this.requestNotInCache();
		}

	}

	protected void requestNotInCache() {
		if (isShowProgressDialog && context != null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(isCancelable);
			progressDialog.setMessage(message);
		}

		// The success and error listeners are inner classes, so they
		// read this object's tag, link, adapter and dialog.
		JsonObjectRequest jsonRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, this.link, "", new JsonResponseListener(), new ErrorResponseListener());
		if (timeout > 0) {
			// Example: timeout(5000) sets a 5000 ms initial timeout with one retry and the default
			// backoff multiplier.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		}

		AppController.getInstance().addToRequestQueue(jsonRequest, this.tag);
		// onRequestStart runs after the request is queued and before the dialog is shown.
		this.adapter.onRequestStart(tag, link);
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	public void setAdapter(RequestAdapter adapter) {
		this.adapter = adapter;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setRequestCache(boolean requestCache) {
		this.requestCache = requestCache;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public RequestJson timeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	class JsonResponseListener implements Response.Listener<JSONObject> {
		public void onResponse(JSONObject responses) {
			try {

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Exceptions thrown by the adapter's success callback are caught and printed here,
				// so they do not propagate into Volley's delivery.
				adapter.onRequestSuccess(tag, link, responses.toString());

			} catch (Exception exception) {
				exception.printStackTrace();
			}

		}
	}

	class ErrorResponseListener implements Response.ErrorListener {
		public void onErrorResponse(VolleyError error) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The adapter receives the error's message text, which may be null.
			adapter.onRequestFail(tag, link, error.getMessage());
		}
	}
}
