package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Rows.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import com.longtailvideo.jwplayer.JWPlayerView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The videos tab: the server's videos; JW Player videos play in the app, YouTube and Vimeo go to their viewers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class VideosTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void videosOpenInThePlayerOrTheirViewer() throws Exception {
        Activity main = runner.startApp();
        ((MainActivity) main).scrollToPage(2, false);
        runner.run(1500);
        ListView list = Rows.list(main, VideoFragment.class);
        shows(main, "Interjú a vízilabda-válogatott kapitányával");

        Rows.tap(list, "Hajnali üstökös a Mátra fölött");
        Activity player = runner.run(1000);
        assertEquals(JWPlayerActivity.class, player.getClass());
        JWPlayerView view = (JWPlayerView) ((ViewGroup) player.findViewById(R.id.videoContainer)).getChildAt(0);
        assertEquals("https://cdn.jwplayer.com/videos/ustokos-matra.mp4", view.config.getFile());
        assertEquals("video-4", view.config.getImage());
        player.finish();
        runner.run(500);

        Rows.tap(list, "Koncert a parkban");
        Intent youtube = shadowOf(runner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=koncert-a-parkban", youtube.getDataString());
        Rows.tap(list, "Kerékpárral a falvak között");
        assertEquals("http://player.vimeo.com/video/4711", shadowOf(runner.app()).getNextStartedActivity().getDataString());
    }
}
