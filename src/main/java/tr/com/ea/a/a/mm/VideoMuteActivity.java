package tr.com.ea.a.a.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.x;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.VideoView;

import com.crashlytics.android.a.m;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.g;

import tr.com.ea.a.mm.R;

import melterix.util.MediaHelper;

/**
 * Produces a copy of the current video without sound.
 */
public class VideoMuteActivity extends BaseVideoActivity {
    VideoView videoView;
    g backAd;

    @Override
    public VideoView getVideoView() {
        return (VideoView) findViewById(R.id.video_view);
    }

    @Override
    public void onBackPressed() {
        x.a(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_mute_activity);
        a((Toolbar) findViewById(R.id.toolbar));
        g().b(true);
        g().a(true);
        if (FfmpegCommands.getSourcePath() == null || FfmpegCommands.getCurrentItem() == null) {
            startActivity(new Intent(this, MenuActivity.class));
            finish();
            return;
        }
        this.videoView = getVideoView();
        init(this, true, false, true);
        // Set after init, so it overrides whatever init leaves in muted.
        this.muted = true;
        MediaHelper.showBanner(this, (AdView) findViewById(R.id.adView));
        // The back-button interstitial is set up here; prepareOutput shows it when processing
        // starts.
        this.backAd = new g(getApplicationContext());
        this.backAd.a(getString(R.string.back_button_unit_id));
        this.backAd.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void c() {
            }
        });
        MediaHelper.showInterstitial(this, this.backAd);
        try {
            com.crashlytics.android.a.b.c().a(new m("EditorActivity").a("Page", "VideoMute"));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void processVideo() {
        // Processing starts at 100 of the 200 offset units added to the max in prepareOutput.
        this.processDialog.setProgress(100);
        MediaHelper.convertAll(this.processDialog, this);
        FfmpegCommands.mute(this, this.processDialog, this, getProgressOffset());
    }

    @Override
    public int getProgressOffset() {
        // The same offset goes to mute and into the dialog max. Change both together.
        return 200;
    }

    @Override
    public void prepareOutput() {
        // 100 units per second plus the offset. A 30 s video gives 3200.
        this.processDialog.setMax(FfmpegCommands.getCurrentItem().getDurationSeconds() * 100 + getProgressOffset());
        if (this.backAd != null && this.backAd.a()) {
            this.backAd.b();
        }
    }
}
