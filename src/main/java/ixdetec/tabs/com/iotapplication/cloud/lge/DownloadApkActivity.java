/*
 * Downloads an APK as soon as the activity is created and hands it to the system package
 * installer. onCreate starts DownloadTask. onPreExecute shows a progress dialog on the UI thread.
 * doInBackground streams the file to disk, publishes percent strings, and launches the installer
 * from the background thread. onPostExecute dismisses the dialog; on failure it shows a toast and
 * closes the activity. After a successful download the activity is left open, because only the
 * failure path calls finish.
 */
package ixdetec.tabs.com.iotapplication.cloud.lge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import app.net.LocalBackend;

public class DownloadApkActivity extends Activity {
    /**
     * Every download goes through LocalBackend.rewrite first, so the host actually contacted
     * depends on that method and not on this string alone.
     */
    private static String downloadUrl = "https://docs.google.com/uc?id=0B87YjaAQERzfeTJmdXNnZ3ZRdE0&export=download";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new DownloadTask().execute(downloadUrl);
    }

    /**
     * The String result is null on success and holds the toast message on failure. Progress values
     * are whole percentages carried as strings.
     */
    class DownloadTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url = new URL(LocalBackend.rewrite(sUrl[0]));
                URLConnection connection = url.openConnection();
                connection.connect();

                // This is the size reported by the server, and the loop below uses it as the
                // divisor for the percentage.
                int fileLength = connection.getContentLength();

                // url.openStream opens a new connection of its own rather than reading from the
                // connection made above.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // From Android 7 the APK stays in the app's private cache, where no other app can replace
                // it, and the installer reads it through a content URI. Older installers take only file
                // URIs, so there it goes to the app's own folder on external storage.
                boolean contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
                // Both branches use the same file name, so each download overwrites the previous
                // APK in that folder.
                File apk = new File(contentUri ? getCacheDir() : getExternalFilesDir(null), "lgservice.apk");
                OutputStream output = new FileOutputStream(apk);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // The read loop works like this: with fileLength 2048 and two full 1024-byte
                // reads, it publishes "50" and then "100". total is a long, so total*100 does not
                // overflow for files larger than about 21 MB.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress(""+(int)((total*100)/fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared with the name getPackageName()
                // + ".fileprovider". If it does not, getUriForFile throws, and the failure toast
                // is shown.
                Uri uri = contentUri
                        ? FileProvider.getUriForFile(DownloadApkActivity.this, getPackageName() + ".fileprovider", apk)
                        : Uri.fromFile(apk);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // This flag lets the installer read the content URI granted by this app.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception ex) {
                return "Download failed, please try again";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPreExecute always runs before doInBackground, so the dialog exists by the time
            // this is called.
            progressDialog.dismiss();
            if (result != null) {
                Toast.makeText(DownloadApkActivity.this, result, Toast.LENGTH_LONG).show();
                finish();
            }
        }


        @Override
        protected void onProgressUpdate(String... progressArray) {
            // Turns the percent string published by doInBackground back into an int.
            progressDialog.setProgress(Integer.parseInt(progressArray[0]));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The final argument true makes the dialog indeterminate.
            progressDialog = ProgressDialog.show(DownloadApkActivity.this, "Downloading LG service plugin", "Please wait ...", true);
        }
    }
}
