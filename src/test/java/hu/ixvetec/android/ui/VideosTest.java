/*
 * Goes to the videos tab of the main screen, waits for the list that comes from runner.news, then
 * taps rows. A JW Player row opens JWPlayerActivity, whose player view is checked through its
 * config, page scripts, provider and analytics; YouTube and Vimeo rows only start view intents.
 * The list and the main activity stay across the steps, and the player is left with back before
 * the next rows are tapped. A last step opens the player straight on a file that runner.news
 * lacks.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Rows.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.providers.Html5Provider;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.util.List;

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
        // The file is served by runner.news, so the video's address sits under its url.
        assertEquals(runner.news.url() + "/cdn.jwplayer.com/videos/ustokos-matra.wav", view.config.getFile());
        assertEquals("video-4", view.config.getImage());
        // The scripts are read only after the page's playing flag is set.
        assertTrue(runner.runUntil(() -> view.page.playing));
        List<String> scripts = view.page.scripts;
        int buffering = scripts.indexOf("triggerEvent('state', \"html5\", \"states.BUFFERING\");"),
                duration = scripts.indexOf("triggerEvent('meta', \"html5\", 0.0, 0.0, 48.0);"),
                playing = scripts.indexOf("triggerEvent('state', \"html5\", \"states.PLAYING\");");
        // Requires buffering, then meta, then playing. A missing event gives -1 and breaks one of
        // the comparisons, and the failure message prints all the scripts.
        assertTrue(scripts.toString(), buffering >= 0 && buffering < duration && duration < playing);
        // The provider is kept before leaving the player, so its release can be checked after
        // back.
        Html5Provider provider = (Html5Provider) view.bridge.providers[0];
        view.bridge.setPlaybackRate(1.5f);
        String rate = "triggerEvent('playbackRate', \"html5\", 1.5);";
        assertTrue(runner.runUntil(() -> scripts.contains(rate)));
        // indexOf equal to lastIndexOf means that the one setPlaybackRate call sent the rate event
        // exactly once.
        assertEquals(scripts.indexOf(rate), scripts.lastIndexOf(rate)); // once
        runner.back();
        assertTrue(runner.runUntil(() -> provider.eventSource.player == null));
        assertEquals("html5: state 3 hold", view.analytics.events.get(view.analytics.events.size() - 1)); // paused, then released

        Rows.tap(list, "Koncert a parkban");
        Intent youtube = shadowOf(runner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=koncert-a-parkban", youtube.getDataString());
        Rows.tap(list, "Kerékpárral a falvak között");
        assertEquals("http://player.vimeo.com/video/4711", shadowOf(runner.app()).getNextStartedActivity().getDataString());

        // a file the server does not have
        Activity missing = runner.start(new Intent(main, JWPlayerActivity.class)
                .putExtra(JWPlayerActivity.VIDEO_URL, runner.news.url() + "/cdn.jwplayer.com/videos/nincs-ilyen.wav"));
        JWPlayerView failed = (JWPlayerView) ((ViewGroup) missing.findViewById(R.id.videoContainer)).getChildAt(0);
        // A missing file shows up as the page's error, which is set some time after the activity
        // starts.
        assertTrue(runner.runUntil(() -> failed.page.error != null));
        // The last script must be the error event carrying the JW Player library's
        // invalid-response-code message, quoted as a JSON string the way the scripts carry it.
        assertEquals("triggerEvent('error', \"html5\", " + JSONObject.quote(missing.getString(
                com.longtailvideo.jwplayer.R.string.jw_error_invalid_response_code_exception)) + ");",
                failed.page.scripts.get(failed.page.scripts.size() - 1));
    }

}
