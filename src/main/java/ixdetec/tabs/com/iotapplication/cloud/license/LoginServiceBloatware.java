/*
 * Makes sure a usable token exists, then hands off to BlotToCloudService. The one-shot thread
 * first asks TokenManager to clear an expired token. If the token is then empty, it authenticates
 * with the serial number in the same way LoginService does, and a non-empty token in the reply is
 * saved before BlotToCloudService is started. Otherwise it starts BlotToCloudService straight
 * away. startBlotService stops this service right after starting the next one.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.NetworkUtils;

public class LoginServiceBloatware extends Service {
	private boolean started;
	private Context context;
	private Thread thread;
	private TokenManager store;


	private final Runnable loginRunnable = new Runnable() {
		@Override
		public void run() {
			// The expired token has to be cleared before the emptiness check, so that an old token
			// is not passed on to BlotToCloudService.
			store.clearExpiredToken(context);

			// An empty token at this point means no valid token is stored, so a new one is
			// requested from the server.
			if (store.getToken().isEmpty()) {
				authenticate();
			} else {
				startBlotService();
			}
		}
	};

	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				shutdown();
			}
		};
	}
	
	private Response.Listener<TokenResponse> createResponseListener() {
		return new Response.Listener<TokenResponse>() {
			@Override
			public void onResponse(TokenResponse response) {
			
				// Only a non-empty token is saved and passed on; an empty one starts nothing.
				if (response != null && !response.token.isEmpty()) {
					store.saveToken(response.token, context);	
					startBlotService();
				}
			}
		};
	}

	private void authenticate() {
		final String imei = DeviceUtils.getSerialNumber();
		final String url = "https://api.vendor.example/api/v1/authenticate/" + imei + "/" + DeviceUtils.md5("qwerty");

		GsonRequest<TokenResponse> jsonReq = new GsonRequest<>("https://api.vendor.example/api/v1/authenticate/" + imei + "/" + DeviceUtils.md5("qwerty"), TokenResponse.class, null, createResponseListener(), createErrorListener());
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	private void startBlotService(){
	
		// BlotToCloudService reads the token through TokenManager.getInstance, so saveToken must
		// run before this call.
		startService(new Intent(context,  BlotToCloudService.class));
		shutdown();
	}



	private void shutdown() {
		stopSelf();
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
		thread = new Thread(loginRunnable);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		started = false;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		try {
			// shutdown is followed by no return, so the login thread below still starts when the
			// device is offline.
			if (!NetworkUtils.isNetworkAvailable(context)) {
				shutdown();
			}

			if (!started) {
				started = true;
				thread.start();
			}
		} catch (Exception ex) {
		}

		return START_STICKY;
	}
}
