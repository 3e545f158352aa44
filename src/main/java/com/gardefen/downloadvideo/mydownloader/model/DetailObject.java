/*
 * Holds an error code and a message as two public mutable fields.
 */
package com.gardefen.downloadvideo.mydownloader.model;

public class DetailObject {
	public int errorcode;
	public String message;
}
