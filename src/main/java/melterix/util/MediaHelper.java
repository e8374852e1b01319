/*
 * Prepares selected videos for later ffmpeg work, opens system video pickers and loads ads.
 * convertVideo starts one FfmpegCommands job per pass and polls EncodeState.running until that job
 * ends, so it blocks the calling thread. Each finished pass adds 100 to the dialog's primary
 * progress. convertCurrent and convertAll convert the current source path, convertList converts
 * every entry in FfmpegCommands' path list, and both write their results back into FfmpegCommands
 * state. Ads load only when BillingActivity reports a legacy entitlement, and interstitials also
 * need two minutes to have passed since first_open.
 */
package melterix.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import tr.com.ea.a.mm.R;

import tr.com.ea.a.a.mm.FfmpegCommands;
import melterix.billing.BillingActivity;
import melterix.ffmpeg.EncodeState;

public class MediaHelper {

    /**
     * Returns the converted file's path. It returns sourcePath unchanged when the output is
     * missing or at most one byte long, or when the mp4 early return applies.
     */
    private static String convertVideo(DoubleProgressDialog progressDialog, Activity activity, String sourcePath, int duration, boolean dropAudio) {
        progressDialog.setSecondaryProgress(0);
        // The secondary max is 100 per second of duration, so a 12 s video gives 1200.
        progressDialog.setSecondaryMax(100 * duration);

        // The extension test ignores case. Non-.mp4 input is re-encoded with a silent audio track,
        // while .mp4 input is probed first.
        if (!sourcePath.toLowerCase().endsWith(".mp4")) {
            String outputPath = FfmpegCommands.addSilentAudioHighBitrate(activity, sourcePath, progressDialog);
            FfmpegCommands.addTempFile(outputPath);
            // wait for the running ffmpeg job to finish
            while (EncodeState.running) try {
                Thread.sleep(100);
            } catch (Exception e) {}
            // Adds one pass's 100 to the primary progress already shown, so a caller converting
            // several files sees it grow with each file.
            progressDialog.setProgress(progressDialog.getProgress() + 100);
            progressDialog.setSecondaryProgress(0);
            File file = new File(outputPath);
            if (file.exists() && file.length() > 1) {
                sourcePath = outputPath;
            }
        } else {
            String outputPath;
            
            // The probe pass's results are read afterwards from EncodeState's clip and hasAudio
            // flags.
            FfmpegCommands.probeInput(activity, sourcePath, progressDialog);
            while (EncodeState.running) try {
                Thread.sleep(100);
            } catch (Exception e) {}
            
            if (EncodeState.clip) {
                // Start 1 and the length are counted in tenths of a second for formatSeconds. A 12
                // s video is cut from 0.1 s for 110 tenths, which is 11.0 s.
                outputPath = FfmpegCommands.extractClip(activity, 1, (duration - 1) * 10, sourcePath, progressDialog, dropAudio);
            } else {
                if (!EncodeState.hasAudio && !dropAudio) {
                    outputPath = FfmpegCommands.addSilentAudio(activity, sourcePath, progressDialog);
                } else {
                    // Once convertCurrent has set both flags, this returns before any further pass
                    // and without adding to the progress.
                    if (EncodeState.completed && EncodeState.ready) return sourcePath;
                    outputPath = FfmpegCommands.transcodeVideo(activity, sourcePath, progressDialog);
                }
            }

            FfmpegCommands.addTempFile(outputPath);
            // Sleeps at least 100 ms before the first check, and 100 ms more after the loop, even
            // when running is already false.
            do {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
            } while (EncodeState.running);
            try {
                Thread.sleep(100);
            } catch (Exception e) {}

            progressDialog.setProgress(progressDialog.getProgress() + 100);
            progressDialog.setSecondaryProgress(0);
            File file = new File(outputPath);
            if (file.exists() && file.length() > 1) {
                sourcePath = outputPath;
            }
        }
        return sourcePath;
    }

    public static List<Uri> getSelectedUris(Intent data) {
        List<Uri> uris = new ArrayList<Uri>();
        try {
            if (data != null) {
                if (data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        uris.add(uri);
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
        } catch (Exception e) {}
        // Sorted by Uri's natural order rather than pick order. An exception leaves only the Uris
        // read before it.
        Collections.sort(uris);
        return uris;
    }

    public static void pickVideo(Activity activity,int request) {
        Intent intent = new Intent();
        intent.setType("video/*");
        // Asks for a single file; pickVideos below is identical except that EXTRA_ALLOW_MULTIPLE
        // is true.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.select_video)), request);
    }

    public static void showBanner(Context activity, AdView view) {
        try {
            if (BillingActivity.hasLegacyEntitlement(activity)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                view.loadAd(adRequest);
            }
        } catch (Exception e) {}
    }

    public static void showInterstitial(Context activity, InterstitialAd interstitial) {
        try {
            if (isInterstitialDue(activity)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        } catch (Exception e) {}
    }
    
    public static void convertAll(DoubleProgressDialog progressDialog, Activity activity) {
        convertCurrent(progressDialog, activity, false);
    }

    public static void convertCurrent(DoubleProgressDialog progressDialog, Activity activity, boolean dropAudio) {
        // Needs a non-null current item for its duration, which setSourcePath creates only for
        // paths typed as video.
        String outputPath = convertVideo(progressDialog, activity, FfmpegCommands.getSourcePath(), FfmpegCommands.getCurrentItem().getDurationSeconds(), dropAudio);
        // Both flags are set even when the output check failed. A later conversion with hasAudio or
        // dropAudio set then takes the early return.
        EncodeState.completed = true;
        EncodeState.ready = true;
        // The path is set only when it changed; setSourcePath also rebuilds the current item for
        // video paths.
        if (FfmpegCommands.getSourcePath() == null || !FfmpegCommands.getSourcePath().equals(outputPath)) {
            FfmpegCommands.setSourcePath(outputPath);
        }
    }

    public static boolean isInterstitialDue(Context activity) {
        try {
            if (BillingActivity.hasLegacyEntitlement(activity)) {
                Calendar calendar = Calendar.getInstance();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                // first_open defaults to 0, so with no stored value the elapsed time is the full
                // epoch time and the interstitial is due. The limit of 120000 ms is two minutes:
                // with a value stored at t, the interstitial is due from t+120001.
                if (calendar.getTimeInMillis() - settings.getLong("first_open", 0) > 2 * 60 * 1000) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    public static void pickVideos(Activity activity,int request) {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.select_video)), request);
    }

    public static void convertList(DoubleProgressDialog progressDialog, Activity activity) {
        // Drops null paths and items first, so index k names the same video in both lists during
        // the loop.
        FfmpegCommands.removeInvalid();
        List<String> paths = new ArrayList<String>();
        for (int k = 0; k < FfmpegCommands.getPaths().size(); k++) {
            paths.add(convertVideo(progressDialog, activity, FfmpegCommands.getPaths().get(k), FfmpegCommands.getItem(k).getDurationSeconds(), false));
        }
        // Replaces the list with the results in the same order. An entry whose conversion produced
        // no usable file keeps its original path.
        FfmpegCommands.setPaths(paths);
    }
}
