/*
 * Checks whether a license exists for the stored token, then either opens LoginActivity or shows
 * an error dialog. onStartCommand starts a one-shot thread that calls fetchLicense, which queues a
 * request. The response listener parses the body as a JSON list. A non-empty list opens
 * LoginActivity in a new, cleared task. Otherwise the listener sets errorMessage and posts
 * showErrorRunnable to the main-thread handler. Every outcome ends in shutdown, which releases the
 * TokenManager and stops the service; a missing token stops it without any dialog.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.DialogUtils;

import java.util.List;

public class LicensesProfileService extends Service {
    /**
     * Stops a second onStartCommand from calling start again on the same Thread, which would
     * throw.
     */
    private boolean started;
    private Context context;
    Thread thread;
    /**
     * The listeners write this field and showErrorRunnable reads it after its delay, so the
     * runnable shows whatever value the field holds when it runs.
     */
    private String errorMessage = "";
    private TokenManager store;
    /**
     * It is bound to the main looper, so the error dialogs are shown on the UI thread whichever
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable showErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // The text "203" selects the unsupported-device message; any other value gets the
            // general troubleshooting list. In both cases errorMessage is passed to the dialog as
            // well.
            if (errorMessage.contentEquals("203")) {
                DialogUtils.showErrorDialog(
                        context,
                        errorMessage,
                        "- Your device is either Note 7 \n" +
                                "- Or a discontinued device device \n" +
                                "- Not supported please Uninstall"
                );
            } else {
                DialogUtils.showErrorDialog(
                        context,
                        errorMessage,
                        "- Check network connection\n" +
                                "- Is your phone rooted or using modifided rom?\n" +
                                "- Uninstall and re install\n" +
                                "- Please contact admin"
                );
            }
        }
    };
    private final Runnable fetchRunnable = new Runnable() {
        @Override
        public void run() {
            fetchLicense();
        }
    };

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorMessage = "Network Error";
                // The dialog is posted 500 ms later, while shutdown runs right away, so the dialog
                // appears after stopSelf has been requested.
                handler.postDelayed(showErrorRunnable, 500);
                shutdown();
            }
        };
    }

    private Response.Listener<String> createResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Gson gson = new Gson();
                    TypeToken<List<Object>> tokenTool =
                            new TypeToken<List<Object>>() {
                            };
                    // A body that is not a JSON array makes Gson throw. An empty body gives a null
                    // list, so size() throws. Both cases end in the catch below. For example, "[]"
                    // parses to an empty list and gives "License not found".
                    List<Object> result = gson.fromJson(response, tokenTool.getType());
                    if (result.size() <= 0) {
                        errorMessage = "License not found";
                        handler.postDelayed(showErrorRunnable, 100);
                        shutdown();
                        return;
                    }
                    Intent intentwhitelist = new Intent(context, LoginActivity.class);
                    // NEW_TASK is required to start an activity from a Service context; CLEAR_TASK
                    // removes the activities already in that task.
                    intentwhitelist.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intentwhitelist);
                    shutdown();
                } catch (Exception e) {
                    errorMessage = "Network Error license";
                    handler.postDelayed(showErrorRunnable, 100);
                    shutdown();
                }
            }
        };
    }

    private void fetchLicense() {
        String token = store.getToken();
        // A missing token ends the service silently; no error dialog is posted on this path.
        if (token == null || token.length() <= 0) {
            shutdown();
            return;
        }
        final String url = "https://api.vendor.example/api/v1//" + token;
        LicenseStringRequest jsonReq = new LicenseStringRequest("https://api.vendor.example/api/v1//"+token, null, createResponseListener(), createErrorListener());
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    private void shutdown() {
        store.release();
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
        store = TokenManager.getInstance();
        started = false;
        thread = new Thread(fetchRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            thread.start();
        }

        return START_STICKY;
    }
}
