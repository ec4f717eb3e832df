package com.nordelin.ad;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Async Task to track beacon pings
 * 
 */
final class BeaconTask extends AsyncTask {
	
	private AdActivity activity;
	
	BeaconTask(final AdActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object... urls) {
		// Only the first URL is pinged; any further arguments are ignored.
		return pingUrl((String[]) urls);
	}

	/*Utility Methods*/

	private String pingUrl(String... urls) {
		
		// With no connection the ping is dropped, not queued or retried.
		if (AdActivity.isOnline(activity.context)) {
			HttpClient client = new DefaultHttpClient();
			HttpParams parameters = client.getParams();
			
			// Connecting and reading may each wait up to 10 seconds.
			HttpConnectionParams.setSoTimeout(parameters, 10000);
			HttpConnectionParams.setConnectionTimeout(parameters, 10000);
			
			HttpUriRequest request = new HttpGet(urls[0]);
			
			try {
				// The response is not read, and IO failures are swallowed.
				client.execute(request);
			}
			catch (IOException e) {
				// IGNORE
			}
			finally {
				client.getConnectionManager().shutdown();
			}
		}
		
		// Always null: there is nothing to handle after the ping.
		return null;
	}

}
