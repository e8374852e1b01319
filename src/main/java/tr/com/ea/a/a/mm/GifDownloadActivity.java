/*
 * Downloads a GIF chosen in GifSearchActivity to a new local path and offers to edit it
 * afterwards. onCreate loads a preview with Glide, reserves gifPath through
 * FfmpegCommands.newGifPath and builds the progress and completion dialogs. onClick starts a
 * DownloadTask, which streams the file on a background thread and reports percentages to the
 * progress dialog. On success it scans the file into the gallery and shows the completion dialog,
 * whose buttons either go back to searching or open GifEditorActivity on gifPath. Any failure
 * comes back as a message string and is shown in a toast.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import tr.com.ea.a.mm.R;
import melterix.util.MediaHelper;
import melterix.util.MediaScanner;

public class GifDownloadActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    AlertDialog completeDialog;
    ImageView preview;
    /**
     * The latest task started by onClick; the progress dialog's cancel listener stops this one.
     */
    DownloadTask downloadTask;
    /**
     * The destination is set once in onCreate, so repeated downloads on this screen write to the
     * same file, and FileOutputStream overwrites what was there.
     */
    String gifPath;

    DecimalFormat sizeFormat = new DecimalFormat("####.##MB");

    /**
     * The result is null on success and a message on failure. doInBackground runs download off the
     * UI thread, while onProgressUpdate and onPostExecute pass on to updateProgress and
     * onDownloadComplete on the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }


        protected String download(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // This text becomes the task result and ends up in a toast, for example
                    // "Server returned HTTP 404 Not Found".
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                long fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                output = new FileOutputStream(gifPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads up to 4096 bytes at a time; read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        // After cancel(true), AsyncTask calls onCancelled instead of
                        // onPostExecute, so this null never reaches onDownloadComplete and no
                        // completion dialog appears. Bytes already written stay in gifPath.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL or a dropped connection, is returned as its
                // toString text instead of being thrown.
                return e.toString();
            } finally {
                try {
                    // Both streams are closed whatever the outcome, output first. Errors while
                    // closing are ignored and do not change the result.
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        protected void onDownloadComplete(String result) {
            try
            {
                // dismiss can throw if the dialog or its window is already gone, so that error is
                // swallowed and the result is still handled.
                progressDialog.dismiss();
            }
            catch (Exception exp)
            {
                // dialog may be closed
            }

            // result is null, downloading is completed
            if (result == null) {
                try {
                    Answers.getInstance().logCustom(new CustomEvent("GifDownload")
                            .putCustomAttribute("Type", "GIF")
                            .putCustomAttribute("URL", GifSearchActivity.selectedItem.getPreviewUrl()));
                }
                catch (Exception exp) {
                }

                // call scan on download file to make it visible in gallery
                new MediaScanner(GifDownloadActivity.this).scanFile(gifPath);

                // show download complete dialog
                if (completeDialog != null)
                    completeDialog.show();
            } else {
                Toast.makeText(GifDownloadActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }

        protected void updateProgress(Integer ... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(String ... urls) {
            return download(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloadComplete(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
    }

    public void onClick(View view) {
        // Each click starts a new task in place of the one before. downloadTask keeps the latest,
        // which is the one the cancel listener stops.
        if (downloadTask != null) downloadTask.cancel(true);
        downloadTask = new DownloadTask(this);
        // The URL is read from the static selectedItem when the click happens.
        downloadTask.execute(GifSearchActivity.selectedItem.getDownloadUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_download_activity);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preview = (ImageView)findViewById(R.id.gifPreview);
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(preview);

        // GifSearchActivity.selectedItem must be set before this screen opens; its preview URL is
        // loaded here and its download URL in onClick.
        Glide
                .with(this)
                .load(GifSearchActivity.selectedItem.getPreviewUrl())
                .into(imageViewTarget);

        gifPath = FfmpegCommands.newGifPath(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog with back also cancels the running task through the listener
        // below.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.download_complete);
        builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The positive button closes the dialog and returns to the search screen through
                // normal back navigation.
                onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The path is stored before the editor starts, so it is already set when
                // GifEditorActivity opens.
                GifEditorActivity.setGifPath(gifPath);
                startActivity(new Intent(GifDownloadActivity.this, GifEditorActivity.class));
            }
        });

        completeDialog =  builder.create();

        // Analytics errors are caught so that logging cannot break the screen.
        try {
            Answers.getInstance().logCustom(new CustomEvent("Preview")
                    .putCustomAttribute("Type", "GIF")
                    .putCustomAttribute("URL", GifSearchActivity.selectedItem.getPreviewUrl()));
        }
        catch (Exception exp) {
        }

        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));

        try {
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "GifDownload"));
        }
        catch (Exception exp) {
        }
    }
}
