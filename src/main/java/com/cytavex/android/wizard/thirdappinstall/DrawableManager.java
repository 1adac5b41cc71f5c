/*
 * Turns a file path or an http URL into a Drawable, returning null on failure instead of throwing.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads icons from a local file path or an http URL.
 */
public class DrawableManager {

	/**
	 * Null when the image can't be read.
	 */
	public Drawable fetchDrawable(String urlString) {
		// Only strings starting with http: are fetched over the network; everything else is read
		// as a file path, and a null argument throws here.
		if (!urlString.startsWith("http:")) {
			return Drawable.createFromPath(urlString);
		}
		try {
			InputStream is = new URL(urlString).openStream();
			try {
				return Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.d("DrawableManager", "fetchDrawable failed " + urlString);
			return null;
		}
	}
}
