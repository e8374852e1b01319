/*
 * Lets the user submit a video page address, loads a page built from it into the WebView, polls
 * that page for a download link, then downloads the file and opens the editor on it. Submitting a
 * query shows searchDialog, loads the page and starts LinkPollTask. That task repeatedly runs
 * script on the UI thread to read the link, and the first usable link dismisses searchDialog and
 * starts DownloadTask. DownloadTask streams the file to videoPath while driving progressDialog,
 * then either hands the path to FfmpegCommands and starts VideoEditorActivity or deletes the file
 * and shows why. Both tasks talk to the activity only through these shared fields.
 */
package tr.com.ea.a.a.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tr.com.ea.a.mm.R;

import melterix.util.MediaScanner;

public class VideoDownloadActivity extends android.support.v7.app.AppCompatActivity {

    WebView webView;
    /**
     * The single destination taken from FfmpegCommands.tempDir; each download writes over the same
     * file, and the editor is given this same path.
     */
    String videoPath;
    ProgressDialog progressDialog;
    /**
     * Assigned only when LinkPollTask finds a link, so it is the task the progress dialog's cancel
     * button stops.
     */
    DownloadTask downloadTask;
    SearchView searchView;
    /**
     * Also serves as LinkPollTask's stop signal: polling ends as soon as this dialog is no longer
     * showing.
     */
    private ProgressDialog searchDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_download_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        webView = findViewById(R.id.videoPreview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Loading the URL here and returning true keeps every navigation inside this WebView, so
        // the page the poll reads is the one shown.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        videoPath = FfmpegCommands.tempDir(this);
        progressDialog = new ProgressDialog(this);
        // Starts indeterminate and only turns determinate in onProgressUpdate, which runs only
        // when the server reports a length.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back cannot dismiss it, so the negative button is the only way to stop a download.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // cancel(true) makes isCancelled() true, so the read loop returns at its next
                // chunk; AsyncTask then runs onCancelled instead of onPostExecute, so the editor
                // is not opened.
                downloadTask.cancel(true);
            }
        });


        searchView = findViewById(R.id.url_search_view);
        // Expands the search field at once so the user can type without tapping it first.
        searchView.onActionViewExpanded();
        searchView.setOnCloseListener(new SearchView.OnCloseListener(){
            @Override
            public boolean onClose() {
                InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                // Returning true consumes the close event, so the view stays expanded after the
                // keyboard is toggled.
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchVideo(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing; only a submit starts a search.
                return true;
            }
        });

        searchDialog = new ProgressDialog(this);
        searchDialog.setTitle("");
        searchDialog.setMessage(getString(R.string.searching));
        searchDialog.setIndeterminate(true);
        searchDialog.setCancelable(false);

        AdView adView = findViewById(R.id.adView);
        melterix.util.MediaHelper.showBanner(this, adView);

        try{
            Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "VideoDownload"));
        }
        catch (Exception e){
        }
    }

    /**
     * Blank input is ignored: for example "   " trims to length 0 and nothing is shown or loaded.
     */
    private void searchVideo(String query){
        if(query.trim().length()>0){
            searchView.clearFocus();
            searchDialog.show();
            // The query is appended as-is after "#url=", with no encoding.
            webView.loadUrl("https://en.savefrom.net/#url="+query);
            try{
                Answers.getInstance().logCustom(new CustomEvent("VideoDownloadQuery").putCustomAttribute("URL", query));
            }
            catch (Exception e){

            }
            // The empty-string argument is not read by LinkPollTask.
            new LinkPollTask().execute("");
        }
    }

    /**
     * Public with a View parameter so the layout can bind a button to it; it submits whatever text
     * is in the search field, same as pressing enter.
     */
    public void onClick(View view)
    {
        searchVideo(searchView.getQuery().toString());
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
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
                    // This text becomes the result, which onPostExecute shows as a toast after
                    // deleting the file.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(videoPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the download was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int)(total*100/fileLength));

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a malformed URL or a write error, returns its description
                // as the result, which counts as a failed download.
                return e.toString();
            } finally {
                // Runs on every exit, including the cancel and error returns, so the file and
                // connection are closed either way.
                try {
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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // A null result means the loop finished reading without error or cancellation.
            if (result == null)
            {
                new MediaScanner(VideoDownloadActivity.this).scanFile(videoPath);
                try{
                    Answers.getInstance().logCustom(new CustomEvent("VideoDownloadSuccess"));
                }
                catch (Exception e){
                }

                // The editor reads the path from FfmpegCommands, so it must be set before the activity
                // starts.
                FfmpegCommands.setSourcePath(videoPath);
                Intent intent = new Intent(VideoDownloadActivity.this, VideoEditorActivity.class);
                startActivity(intent);
            } else {
                // a failed download says why and leaves no partial file
                new File(videoPath).delete();
                Toast.makeText(VideoDownloadActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class LinkPollTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            // Up to 10 rounds of two one-second sleeps, so about 20 seconds before the search
            // gives up.
            for(int i=0; i<10; i++){

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Work on the UI thread
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        // read the download link from the loaded page
                        webView.evaluateJavascript("(function() { return (document.getElementsByClassName('link-download')[0].href); })();",
                                                   new ValueCallback() {

                             @Override
                             public void onReceiveValue(Object link) {
                                 onLinkReceived((String)link);
                             }

                            private void onLinkReceived(String link){
                                if(link != null && link.trim().length()>0 && !link.equals("null")){
                                    // We are done
                                    searchDialog.dismiss();
                                    downloadTask = new DownloadTask(VideoDownloadActivity.this);
                                    downloadTask.execute(link.replaceAll("\"",""));
                                }
                            }
                        });
                    }
                }));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after the second sleep so a link accepted during this round ends the
                // loop before another script call.
                if(!searchDialog.isShowing())
                    return null;

            }
            // Reached only when ten rounds pass without a link; the dialog closes with no message.
            searchDialog.dismiss();
            return null;
        }
    }

}
