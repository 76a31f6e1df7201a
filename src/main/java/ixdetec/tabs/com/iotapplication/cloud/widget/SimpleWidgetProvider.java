/*
 * Home-screen widget whose single button toggles a set of apps on or off. onUpdate binds the
 * button of each widget to a broadcast back to this provider. onReceive handles that broadcast: it
 * reads the saved "widgetstatus" preference, flips every Realm entry flagged as a widget package
 * through DeviceStatus, and on success saves the new status and redraws the icon and heading
 * colour. Any other broadcast goes to the default AppWidgetProvider handling.
 */
package ixdetec.tabs.com.iotapplication.cloud.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.safetytools.plugin.R;

import app.data.PageEntryCopy;
import app.device.policy.DeviceStatus;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

public class SimpleWidgetProvider extends AppWidgetProvider {
    /**
     * Returns true only when at least one widget package exists and every enable or disable call
     * finished without throwing. The caller changes the saved status and icon only on true. The
     * "disable_tost" flag is set before the loop, whatever the loop's outcome.
     */
    private boolean setWidgetPackagesEnabled(Context context, boolean enableState) {
        Realm.init(context);
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<PageEntryCopy> realmQuery = realm.where(PageEntryCopy.class);
        realmQuery.equalTo("isWidget", true);
        RealmResults<PageEntryCopy> realmResults = realmQuery.findAll();
        if (!realmResults.isEmpty()) {
            AppController.setPrefBoolean(context, "disable_tost", true);
            try {
                for (int i = 0; i < realmResults.size(); i++) {
                    String app_package = realmResults.get(i).getPackageName();
                    if (enableState) {
                        DeviceStatus.getInstance().enablePackage(app_package, context);
                    } else {
                        DeviceStatus.getInstance().disablePackage(app_package, context);
                    }

                }
            } catch (Exception e) {
                // The finally block still closes the Realm instance before this false reaches the
                // caller.
                return false;
            } finally {
                realm.close();
            }
            return true;
        } else {
            // This branch is outside the try/finally that closes the instance on the non-empty
            // path, so it closes the instance here.
            realm.close();
            Toast.makeText(context, "No package selected for widgets", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //Your stuff to do when the widget is tapped
        if (intent.getAction().equals("ActionReceiverRefresh")) {
            try {
                String widgetStatus = AppController.getPrefString(context, "widgetstatus");
                //the ComponentName object specifies our current Widget
                ComponentName widget = new ComponentName(context, SimpleWidgetProvider.class);

                RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.pdp_widget);
                // An empty status counts as enabled, so the first tap disables. A stored "" or
                // "enabled" takes the disable branch. A stored "disabled", or any other non-empty
                // value, takes the enable branch.
                if (!widgetStatus.isEmpty() && !widgetStatus.contentEquals("enabled")) {
                    if (setWidgetPackagesEnabled(context, true)) {
                        AppController.setPrefString(context, "widgetstatus", "enabled");
                        widgetViews.setImageViewResource(R.id.actionButton, R.mipmap.ic_wedget_enabled);
                        widgetViews.setTextColor(R.id.textView_heading, Color.WHITE);
                    }
                } else {
                    if (setWidgetPackagesEnabled(context, false)) {
                        AppController.setPrefString(context, "widgetstatus", "disabled");
                        widgetViews.setImageViewResource(R.id.actionButton, R.mipmap.ic_wedget_disabled);
                        widgetViews.setTextColor(R.id.textView_heading, Color.rgb(255, 99, 71));
                    }
                }
                //this is the call that makes sure the widget gets updated
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Pushes the views to every instance of this provider at once. If the toggle
                // returned false, the fresh layout is sent without any icon or colour change.
                appWidgetManager.updateAppWidget(widget, widgetViews);

            } catch (Exception ignored) {

            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.pdp_widget);

            Intent i = new Intent(context, SimpleWidgetProvider.class);
            i.setAction("ActionReceiverRefresh");
            // Request code 0 and the same explicit intent for every widget id give one shared
            // PendingIntent, so all instances fire the same refresh broadcast.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
            // on widget click setOnClickPendingIntent
            widgetView.setOnClickPendingIntent(R.id.actionButton, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
    }
}
