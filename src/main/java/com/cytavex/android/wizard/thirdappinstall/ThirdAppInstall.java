/*
 * Application subclass that performs blocking HTTP GETs, so getEntity must be called off the main
 * thread.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.app.Application;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;

/**
 * The wizard's Application; the download tasks fetch through it.
 */
public class ThirdAppInstall extends Application {

	/**
	 * The body of an HTTP GET of url.
	 */
	public HttpEntity getEntity(String url) throws IOException {
		// A new DefaultHttpClient is made on every call; the returned entity's stream is the live
		// response body.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		return httpClient.execute(new HttpGet(url)).getEntity();
	}
}
