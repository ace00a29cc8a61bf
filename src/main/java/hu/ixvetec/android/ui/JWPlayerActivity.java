/*
 * Plays one video in JW Player, taking the video address from the VIDEO_URL extra and the poster
 * image from IMAGE_URL. It autostarts unmuted, adds the player to videoContainer, and passes the
 * activity's resume, pause and destroy calls on to the player.
 */
package hu.ixvetec.android.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;

import hu.ixvetec.android.R;

public class JWPlayerActivity extends AppCompatActivity {
    private JWPlayerView playerView;

    /**
     * Intent extra keys that the caller must fill; either missing extra reaches the player config
     * as null.
     */
    public static final String IMAGE_URL = "JWPlayerActivity::IMAGE_URL";
    public static final String VIDEO_URL = "JWPlayerActivity::VIDEO_URL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jwplayer);

        PlayerConfig config = new PlayerConfig.Builder()
                .file(getIntent().getStringExtra(VIDEO_URL))
                .image(getIntent().getStringExtra(IMAGE_URL))
                .autostart(true)
                .mute(false)
                .build();

        playerView = new JWPlayerView(this, config);
        // Mute is cleared again on the view after the config already set it to false.
        playerView.setMute(false);

        ViewGroup videoContainer = findViewById(R.id.videoContainer);
        videoContainer.addView(playerView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // playerView is created in onCreate, so the check covers lifecycle calls that arrive
        // without it.
        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The player is paused and destroyed before the superclass calls, the reverse of the
        // resume order.
        if (playerView != null) {
            playerView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (playerView != null) {
            playerView.onDestroy();
        }

        super.onDestroy();
    }
}
