/*
 * One download as DBConnect stores it and as the "detail" extra carries it in Gson JSON: mode 0 is
 * public and 1 private, size is in MB, and progress is 0 waiting, 1 downloading or 2 completed.
 */
package com.gardefen.downloadvideo.mydownloader.model;

public class ItemDownload {
	private int id;
	private int mode;
	private String name;
	private String path;
	private float size;
	private int progress;
	private String url;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
