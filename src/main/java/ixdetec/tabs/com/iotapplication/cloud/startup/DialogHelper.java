/*
 * Builds and shows one-button alert dialogs; every variant goes through showDialog, and pressing
 * OK finishes the hosting activity, so the context passed in must be an Activity.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.safetytools.plugin.R;

public class DialogHelper {
    public void showDialog(Context context, String title, String msg, Boolean success) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        // A null success shows no icon, true picks the success icon and false picks the fail icon.
        if (success!=null) {
            alertDialog.setIcon(success ? R.drawable.success : R.drawable.fail);
        }

        // The click casts context to Activity and closes it, so a non-Activity context throws
        // ClassCastException when OK is pressed.
        alertDialog.setButton(context.getString(R.string.common_text_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity)context).finish();
            }
        });
        alertDialog.show();
    }

    public void showErrorDialog(Context context, String msg) {
        showDialog(context, context.getString(R.string.app_name), msg, false);
    }

    public void showPlanDialog(Context context, String msg) {
        showDialog(context, context.getString(R.string.app_name), msg, null);
    }

    public static void showMessage(Context context, String msg) {
        new DialogHelper().showDialog(context, null, msg, null);
    }
}
