/*
 * Callbacks for a request's start, its failure with error text, and its success with the response
 * body, each passed the tag and URL.
 */
package com.gardefen.downloadvideo.mydownloader.request;

public interface RequestAdapter{
  void onRequestStart(String tag, String url);
  void onRequestFail(String tag, String url, String error);
  void onRequestSuccess(String tag, String url, String result);
}
