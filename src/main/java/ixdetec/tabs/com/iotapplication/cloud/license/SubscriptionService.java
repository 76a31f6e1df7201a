/*
 * Checks a stored subscription code against a remote register endpoint once per service instance.
 * The first start command runs a worker thread, which reads the code and queues a
 * LicenseStringRequest. A body containing "success" opens StartupActivity. Any other body clears
 * the code and shows an "Invalid code" dialog that leads to LoginActivity. A network error clears
 * the code and opens SubscriptionDialogActivity. Every outcome releases the TokenManager reference
 * taken in onCreate and stops the service.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.StartupActivity;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.DialogUtils;

public class SubscriptionService extends Service {
    private Context context;

    private Thread workerThread;

    /**
     * A Thread can be started only once, so this flag keeps later start commands from calling
     * start again.
     */
    private boolean serviceStarted;

    private TokenManager tm;

    private final Runnable subscriptionCheckTask = new Runnable() {
        @Override
        public void run() {
            checkSubscription();
        }
    };

    public SubscriptionService() {
        new Handler(Looper.getMainLooper());
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                promptSubscriptionDialog();
                releaseAndStop();
            }
        };
    }

    private Response.Listener<String> createResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Any body that contains the text "success" anywhere counts as valid. No JSON
                    // parsing is done.
                    if (response.contains("success")) {
                        releaseAndStop();
                        Intent i = new Intent(getApplicationContext(), StartupActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        AppController.setPrefString(context, "subscription_code", "");

                        releaseAndStop();

                        // If showDialog throws, the same message is shown as a toast and
                        // LoginActivity is opened directly with the exit_me extra.
                        try {
                            DialogUtils.showDialog(context,
                                    getApplicationContext().getResources().getString(R.string.app_name),
                                    "Invalid code.\nPlease contact admin",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.putExtra("exit_me", true);
                                            getApplicationContext().startActivity(intent);
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Invalid code.\nPlease contact admin", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("exit_me", true);
                            getApplicationContext().startActivity(intent);
                        }
                    }
                }
                catch (Exception e){
                    // Any exception while handling the body, including one from a null response,
                    // leads to StartupActivity, just as success does.
                    releaseAndStop();

                    Intent i = new Intent(getApplicationContext(), StartupActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            }
        };
    }

    private void checkSubscription() {
        String serial = DeviceUtils.getSerialNumber();
        String subscription_code = AppController.getPrefString(context, "subscription_code");
        // With an empty or missing code no request is queued, so no listener runs and nothing here
        // stops the service.
        if (subscription_code != null && !subscription_code.isEmpty()) {
            String group = "1";

            // A code of the form "<group>-..." carries its group as prefix
            if (subscription_code.contains("-")) {
                // Only the text before the first dash is used: "7-AB-CD" gives group "7", and a
                // code that starts with a dash gives an empty group.
                group = subscription_code.split("-")[0];
            }

            String url = "https://license.vendor.example/api/v1/register/" + serial + "/" + DeviceUtils.md5("YOUR_REGISTER_PASSWORD") +"/"+ subscription_code+"/"+group;

            LicenseStringRequest tur = new LicenseStringRequest(url, null, createResponseListener(), createErrorListener());
            // The worker thread ends once the request is queued. The listeners run later, when
            // Volley delivers the result, by default on the main thread.
            AppController.getInstance().addToRequestQueue(tur);
        }

    }

    private void releaseAndStop() {
        // Balances the getInstance call made in onCreate, so each check outcome takes exactly one
        // reference and returns it.
        tm.release();
        stopSelf();
    }

    void promptSubscriptionDialog() {
        // The code is cleared first, so the next check sends nothing until a new code is saved.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        AppController.setPrefString(context, "subscription_code", "");
        Intent launchNewIntent = new Intent(context, SubscriptionDialogActivity.class);
        launchNewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(launchNewIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // Takes one reference on the shared TokenManager, which releaseAndStop gives back.
        tm = TokenManager.getInstance();
        serviceStarted = false;

        workerThread = new Thread(subscriptionCheckTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!serviceStarted) {
            serviceStarted = true;
            workerThread.start();
        }

        // If the system kills the service, START_STICKY has it recreated. The new instance has a
        // fresh flag and thread, so it checks again.
        return START_STICKY;
    }
}
