/*
 * Builds AlertDialogs for a message with OK or for a yes/no question, and shows both through one
 * helper. When the context is not an Activity, that helper switches the dialog window to an
 * overlay type so it can appear from a service. Error messages instead open LicenseErrorActivity
 * in a new task.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import ixdetec.tabs.com.iotapplication.cloud.activity.LicenseErrorActivity;

/**
 * Plain message and confirm dialogs (from a context that is not an activity, a service, shown as an
 * application overlay), and the error screen.
 */
public class DialogUtils {

    public static void showDialog(Context context, String title, String message,
                                  DialogInterface.OnClickListener okListener) {
        // Not cancelable, so only OK closes it; a null okListener just dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, okListener)
                .create();
        show(context, dialog);
    }

    /** Opens the error screen (retry / more info / email), which reads the title and message extras. */
    public static void showErrorDialog(Context context, String title, String message) {
        // NEW_TASK lets a service or other non-activity context start the screen.
        context.startActivity(new Intent(context, LicenseErrorActivity.class)
                .putExtra("title", title)
                .putExtra("message", message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener yesListener,
                                         DialogInterface.OnClickListener noListener) {
        // Cancelable by default, so Back closes it without calling either listener.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, noListener)
                .create();
        show(context, dialog);
    }

    private static void show(Context context, AlertDialog dialog) {
        // A non-activity context has no window token, so the window needs an application-overlay
        // type, which also needs the overlay permission. TYPE_PHONE serves the same role before
        // Android 8.
        if (!(context instanceof Activity) && dialog.getWindow() != null) {
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE);
        }
        dialog.show();
    }
}
