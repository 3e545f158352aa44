/*
 * Builds a URL by appending key=value pairs joined by "&" to a root link, falling back to
 * Links.root when no root was set. Setters return this so calls can chain. isContainParams says
 * whether the root already carries a query, which decides whether the first "&" is kept; otherwise
 * it becomes the "?" that starts the query, unless the root already holds one. Values are
 * appended exactly as given; parse URL-encodes text for callers that need it.
 */
package com.gardefen.downloadvideo.mydownloader.request;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Request {
	private HashMap<String, String> params;
	private String root;
	/**
	 * Set to true when the root already ends in a query, such as a link containing "?action=".
	 */
	private boolean isContainParams;

	public Request() {
		params = new HashMap<>();
	}

	public Request(String linkRoot) {
		this.root = linkRoot;
		this.params = new HashMap<>();
	}

	public void clear() {
		this.params.clear();
	}

	public Request(String linkRoot, boolean containParams) {
		this(linkRoot);
		this.isContainParams = containParams;
	}

	public Request setRoot(String linkRoot) {
		this.root = linkRoot;
		return this;
	}

	public Request setRoot(String linkRoot, boolean containParams) {
		this.root = linkRoot;
		this.isContainParams = containParams;
		return this;
	}

	public String getRoot() {
		return this.root;
	}

	public Request put(String key, String value) {
		this.params.put(key, value);
		return this;
	}

	public String getParams(String key) {
		return this.params.get(key);
	}

	/**
	 * Pairs come out in HashMap iteration order, not in the order they were put.
	 */
	public String build() {
		return root == null ? build(Links.root) : build(root);
	}

	public String build(String root) {
		String link = "";
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getValue();
			link += "&" + param.getKey() + "=" + value;
		}

		StringBuilder sb = new StringBuilder(link);
		// the leading "&" starts the query instead, unless the root already carries one
		if (!isContainParams && sb.length() > 0) {
			sb.deleteCharAt(0);
			if (!root.contains("?")) {
				sb.insert(0, '?');
			}
		}
		return root + sb.toString();
	}

	public static String parse(String plainText) {
		String parse = null;
		try {
			// Any exception, including one from null input, is printed and null is returned.
			parse = URLEncoder.encode(plainText, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parse;
	}

	/**
	 * The three action links already carry a query, so a Request built on them needs containParams
	 * true for its pairs to join with "&".
	 */
	public static final class Links {
		public static final String root = "https://www.google.com";
		private static final String domain = "https://www.google.com";
		public static final String register = "http://api.appservice.example/download/services/app.htm?action=register";
		public static final String request = "http://api.appservice.example/download/services/app.htm?action=request";
		public static final String reset = "http://api.appservice.example/download/services/app.htm?action=reset";
		public static final String notify = "https://www.google.com";
		public static final String defaultpage = root;
		public static final String googlesearch = "https://www.google.com/search?";
	}
}
