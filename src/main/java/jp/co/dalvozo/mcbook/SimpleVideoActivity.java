/*
 * Plays one video full screen and closes when it ends or fails. onCreate puts a SimpleVideoView in
 * a centered RelativeLayout and wires its listeners. Playback starts once the video is prepared,
 * and the activity finishes on completion. On error it shows an alert whose OK button finishes the
 * activity. The file path comes from the launching intent's data URI.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import jp.co.dalvozo.mcbook.media.SimpleVideoView;

public class SimpleVideoActivity extends Activity {
    private SimpleVideoView videoView;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        this.videoView = new SimpleVideoView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(this.videoView, layoutParams);
        setContentView(relativeLayout);
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                SimpleVideoActivity simpleVideoActivity = SimpleVideoActivity.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(simpleVideoActivity);
                builder.setMessage(simpleVideoActivity.getString(R.string.mor_alert_video_failed));
                // With both back-cancel and outside-touch dismissal turned off, OK is the only way
                // out of the dialog, and it closes the activity.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.mor_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        SimpleVideoActivity.this.finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return false;
            }
        });
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                SimpleVideoActivity.this.finish();
            }
        });
        // A new MediaController gives the user playback controls over the video view.
        this.videoView.setMediaController(new MediaController(this));
        // Only the path of the intent's data URI is used, so the URI must name a file. If the
        // intent has no data, getData() returns null and this line throws. The path is set last,
        // after every listener is in place.
        this.videoView.setVideoPath(getIntent().getData().getPath());
    }
}
