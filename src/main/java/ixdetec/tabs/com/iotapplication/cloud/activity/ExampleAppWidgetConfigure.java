/*
 * Acts as the widget configure step. It reads the widget id from the launching intent's extras and
 * has SimpleWidgetProvider draw that one widget. It then returns RESULT_OK with the same id.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ixdetec.tabs.com.iotapplication.cloud.widget.SimpleWidgetProvider;

/**
 * Finishes at once with the provider's widget layout; the user is never shown a configuration screen.
 */
public class ExampleAppWidgetConfigure extends Activity {
    int appWidgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String packageName = extras.getString("package_name");
            Log.e("TAG", "onCreate: Package Name : "+ packageName );

            // A missing "appWidgetId" extra yields INVALID_APPWIDGET_ID rather than the field's 0,
            // which the next line tests.
            appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The provider is created directly and given a one-element array, so only this widget
            // is updated.
            new SimpleWidgetProvider().onUpdate(this, appWidgetManager, new int[]{appWidgetId});
            Intent resultValue = new Intent();
            resultValue.putExtra("appWidgetId", appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }
}
