package ixdetec.tabs.com.iotapplication.cloud.lge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import app.net.LocalBackend;

public class DownloadApkActivity extends Activity {
    private static String downloadUrl = "https://docs.google.com/uc?id=0B87YjaAQERzfeTJmdXNnZ3ZRdE0&export=download";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new DownloadTask().execute(downloadUrl);
    }

    class DownloadTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url = new URL(LocalBackend.rewrite(sUrl[0]));
                URLConnection connection = url.openConnection();
                connection.connect();

                int fileLength = connection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/lgservice.apk");

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress(""+(int)((total*100)/fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/lgservice.apk")), "application/vnd.android.package-archive");
                startActivity(intent);
            } catch (Exception ex) { }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
        }


        @Override
        protected void onProgressUpdate(String... progressArray) {
            progressDialog.setProgress(Integer.parseInt(progressArray[0]));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(DownloadApkActivity.this, "Downloading LG service plugin", "Please wait ...", true);
        }
    }
}
