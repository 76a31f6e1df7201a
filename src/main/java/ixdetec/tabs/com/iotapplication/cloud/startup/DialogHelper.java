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
}
