/*
 * Sends one report to the server and then stops. The report is built from the JSON stored under
 * "KEY_JSON_BLOATWARE", the current date-time and the stored token. onCreate prepares a thread for
 * checkRunnable, and onStartCommand starts it at most once for each service instance. Every exit
 * path goes through shutdown, which releases the TokenManager and calls stopSelf. These paths are
 * a missing token, unparsable JSON and both Volley callbacks.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;

import org.json.JSONObject;

public class BlotToCloudService extends Service {
	/**
	 * Guards thread.start, because a Thread can be started only once; a second start throws
	 * IllegalThreadStateException.
	 */
	private boolean started;
	private Context context;
	private Thread thread;
	private TokenManager store;


	private final Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			String token = store.getToken();

			if (token != null && token.length() > 0) {
				sendBloatwareReport();
			} else {
				shutdown();
			}
		}
	};

	private Response.ErrorListener bloatErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors and successes are handled the same way: no retry, the service just stops.
				shutdown();
			}
		};
	}

	private Response.Listener<String> bloatResponseListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				shutdown();
			}
		};
	}

	private void shutdown() {
		store.release();
		stopSelf();
	}

	private void sendBloatwareReport() {
		String token = store.getToken();
		if (token == null || token.length() <= 0) {
			shutdown();
			return;
		}

		final String blotwareJsonString= AppController.getPrefString(context,"KEY_JSON_BLOATWARE");
		JSONObject jsonObject;
		String url = "";
		try {
			jsonObject = new JSONObject(blotwareJsonString);
			// Each JSON field is percent-encoded, so a slash or space inside a value cannot add a
			// path segment. A missing key makes getString throw, which ends in shutdown.
			url = "https://api.vendor.example/api/v1//" + Uri.encode(jsonObject.getString("bloatpackagename")) + "/"+Uri.encode(jsonObject.getString("bloattype")) + "/"+Uri.encode(jsonObject.getString("bloatreason")) + "/None/Local/" + DeviceUtils.getCurrentDateTime() + "/" + token;
		} catch (Exception e) {
			shutdown();
			return;
		}


		// Uri.encode has already escaped spaces in the three fields, so any spaces still here come
		// from the date-time or the token.
		url=url.replaceAll(" ","%20");
		LicenseStringRequest jsonReq = new LicenseStringRequest(url, null,bloatResponseListener(), bloatErrorListener());
		// The request is queued on the app-wide queue and runs asynchronously; one of the two
		// listeners calls shutdown later.
		AppController.getInstance().addToRequestQueue(jsonReq);

	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		started = false;

		store = TokenManager.getInstance();
		thread = new Thread(checkRunnable);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		started = false;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (!started) {
			started = true;
			thread.start();
		}

		// START_STICKY asks the system to recreate the service if it is killed. A recreated
		// instance gets a fresh started flag and thread.
		return START_STICKY;
	}
}
