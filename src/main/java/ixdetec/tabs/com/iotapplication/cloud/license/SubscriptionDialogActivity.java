/*
 * Collects a subscription code and hands it to SubscriptionService through the "subscription_code"
 * preference. If a code longer than one character is already stored, onCreate starts the service
 * and closes without showing anything. Otherwise it builds a non-cancelable dialog with a text
 * field and a QR icon. A code can come from OK, when the text has 1 to 99 characters, or from a QR
 * scan returned in onActivityResult. On Android 6 and later, the QR path first asks for storage
 * and camera permissions, and onRequestPermissionsResult opens the scanner once all three are
 * granted. Cancel leaves through LoginActivity with the "exit_me" extra set.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.safetytools.plugin.R;

import ixdetec.tabs.com.iotapplication.cloud.activity.QRCodeScannerActivity;
import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

public class SubscriptionDialogActivity extends Activity {
    private Context context;
    private AlertDialog dialog;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The QR icon checks all three permissions, they are requested together, and
     * onRequestPermissionsResult checks them again.
     */
    private String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * The two request codes keep the permission callback apart from the scanner result in the
     * callbacks below.
     */
    int permissionRequestCode = 0;
    int scanRequestCode = 1234;

    private void requestPermissions() {
        ActivityCompat.requestPermissions(
            this,
            permissions,
            permissionRequestCode
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scan is accepted only with RESULT_OK and a non-null "data" extra. A cancelled or
        // empty scan leaves the dialog open so the code can be typed instead.
        if (requestCode == scanRequestCode && resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("data") != null) {
            AppController.setPrefString(context, "subscription_code", data.getStringExtra("data"));
            startService(new Intent(context, SubscriptionService.class));
            // The dialog is dismissed before finish, so the activity does not close while its
            // window is still showing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Going back closes both the dialog and the activity without storing a code or starting
        // the service.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // A stored code must be longer than one character to skip the dialog. For example, "A" is
        // shown the dialog again, and "AB" goes straight to the service.
        if (AppController.getPrefString(this, "subscription_code").length() > 1) {
            startService(new Intent(context, SubscriptionService.class));
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please enter the code you received");

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);

        final EditText input = new EditText(this);
        // Weight 1.0 makes the text field take all the width left beside the QR icon.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        input.setLayoutParams(params);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        final ImageView qrCodeImage = new ImageView(this);

        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The margins are in pixels, not dp, so the visible gap changes with screen density.
        imgParams.leftMargin = 10;
        imgParams.rightMargin = 10;
        qrCodeImage.setLayoutParams(imgParams);
        qrCodeImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_qr_code));

        linearLayout.addView(input);
        linearLayout.addView(qrCodeImage);

        builder.setView(linearLayout);

        qrCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent qrCodeScannerActivityIntent;

                // Runtime permissions exist only from API 23. On earlier versions they are granted
                // at install, so the scanner opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (
                            ContextCompat.checkSelfPermission(SubscriptionDialogActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(SubscriptionDialogActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(SubscriptionDialogActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermissions();
                        // The click ends here, and the scanner is opened later from
                        // onRequestPermissionsResult once the grants arrive.
                        return;
                    }

                    qrCodeScannerActivityIntent = new Intent(SubscriptionDialogActivity.this, QRCodeScannerActivity.class);
                } else {
                    qrCodeScannerActivityIntent = new Intent(SubscriptionDialogActivity.this, QRCodeScannerActivity.class);
                }

                // Both scanner launches set this extra and use scanRequestCode, so
                // onActivityResult treats them the same way.
                qrCodeScannerActivityIntent.putExtra("is_subscription", true);
                startActivityForResult(qrCodeScannerActivityIntent, scanRequestCode);
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String inputText = input.getText().toString();
                // Length is checked both ways: an empty entry or one of 100 or more characters
                // shows a toast, and recreate rebuilds the activity with a fresh, empty dialog.
                // For example, a 5-character code is stored and the service is started.
                if (inputText == null || inputText.length() <= 0 || inputText.length() >= 100) {
                    Toast.makeText(context, "Please enter valid subscription code", Toast.LENGTH_SHORT).show();
                    recreate();
                } else {
                    AppController.setPrefString(context, "subscription_code", inputText);
                    startService(new Intent(context, SubscriptionService.class));
                    dialog.cancel();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent intent = new Intent(context, LoginActivity.class);
                // These flags clear the existing task, so LoginActivity starts as the only
                // activity with "exit_me" set.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("exit_me", true);
                startActivity(intent);
                finish();
            }
        });

        // With the dialog non-cancelable, tapping outside it does not close it, so the user has to
        // pick OK, Cancel or the QR icon.
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // The first result must be a grant, and then all three permissions are checked again.
            // A partial grant therefore leaves the dialog open without starting the scanner.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                ) {
                    Intent qrCodeScannerActivityIntent = new Intent(this, QRCodeScannerActivity.class);
                    qrCodeScannerActivityIntent.putExtra("is_subscription", true);
                    startActivityForResult(qrCodeScannerActivityIntent, scanRequestCode);
                }
            }
        }
    }
}
