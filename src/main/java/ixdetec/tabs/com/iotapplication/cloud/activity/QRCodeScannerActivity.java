/*
 * Hands the camera scan to the ZXing intent integrator on creation, turns its answer into this
 * activity's own result, and then finishes. Decoded QR text is returned under "data" with
 * RESULT_OK; a cancelled or unrecognised scan returns RESULT_CANCELED.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans a QR code with the camera and returns its text as the "data" extra (RESULT_OK).
 */
public class QRCodeScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scan the code");
        // Lets the scanner screen follow device rotation.
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns null when the request code is not the integrator's, so results of other requests
        // fall to the cancelled branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // The contents are null when the user backs out of the scanner without a code.
        if (result != null && result.getContents() != null) {
            Intent intent = new Intent();
            intent.putExtra("data", result.getContents());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes on both branches, so the caller gets exactly one result.
        finish();
    }
}
