/*
 * Sends JSON POST requests to the sync server and reports the active network. post builds the URL
 * from the limecart.sync.url system property, falling back to BASE_URL, writes the payload with
 * client and app identity fields added, treats any status outside 200–299 as an IOException, and
 * parses the whole response body as one JSON object. The connection is disconnected on every exit
 * path, including exceptions.
 */
package com.fenralin.limecart.android.service.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenralin.limecart.android.Logger;
import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.application.LimeCartService;
import com.fenralin.limecart.android.service.NetworkService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultNetworkService extends LimeCartService implements NetworkService {

	private static final String BASE_URL = "https://sync-server.example";

	/** The system property that points the app at another sync server, such as the stand-in in stubs/. */
	public static final String BASE_URL_PROPERTY = "limecart.sync.url";

	public DefaultNetworkService(LimeCartApplication application) {
		super(application);
	}

	@Override
	public NetworkInfo getInfo() {
		// getActiveNetworkInfo returns null when there is no default network, so callers must
		// handle null.
		ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	@Override
	public JSONObject post(String path, JSONObject payload) throws IOException, JSONException {
		HttpURLConnection connection = null;
		try {
			// path is appended as it is, so it must begin with a slash, as "/rest/v3/list/..."
			// does.
			connection = (HttpURLConnection) new URL(System.getProperty(BASE_URL_PROPERTY, BASE_URL) + path).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
				// These puts change the caller's JSONObject, so the four identity fields remain in
				// it after the call.
				payload.put("clientId", application.getDeviceUuid());
				payload.put("appName", application.getPackageName());
				payload.put("appVersionCode", application.getVersionCode());
				payload.put("appVersionName", application.getVersionName());
				writer.write(payload.toString());
			}
			Logger.d("[network] " + connection.getRequestMethod() + " " + connection.getURL());
			connection.connect();
			int responseCode = connection.getResponseCode();
			Logger.d("[network] " + responseCode + " " + connection.getResponseMessage());
			// For example, 201 passes, while 404 or 500 throws an IOException carrying the code
			// and message.
			if (responseCode < 200 || responseCode >= 300) {
				throw new IOException("HTTP error: " + responseCode + " " + connection.getResponseMessage());
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				StringBuilder responseBuilder = new StringBuilder();
				String line;
				// readLine drops line breaks, which leaves the meaning of the JSON unchanged.
				while ((line = reader.readLine()) != null) {
					responseBuilder.append(line);
				}
				return new JSONObject(responseBuilder.toString());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
