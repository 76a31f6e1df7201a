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
        if (success!=null) {
            alertDialog.setIcon(success ? R.drawable.success : R.drawable.fail);
        }

        alertDialog.setButton(context.getString(R.string.common_text_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity)context).finish();
            }
        });
        alertDialog.show();
    }

    public void showErrorDialog(Context context, String msg) {
        showMessage(context, context.getString(R.string.app_name), msg, R.drawable.fail);
    }

    public void showPlanDialog(Context context, String msg) {
        showMessage(context, context.getString(R.string.app_name), msg, null);
    }

    public static void showMessage(Context context, String msg) {
        showMessage(context, null, msg, null);
    }

    private static void showMessage(Context context, String title, String msg, Integer icon) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        if (icon != null) {
            alertDialog.setIcon(icon);
        }
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.common_text_ok),
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }
}
