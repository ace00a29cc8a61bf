/*
 * Opens the blogs tab, page 3 of the main pager, and checks that two blog posts are listed. It
 * then follows two rows from the same list. A post row must open ContentActivity, with a WebView
 * URL built from the blog article template using the blog and post slugs. The blog's header row
 * must open ColumnActivity listing that blog's posts.
 */
package hu.ixvetec.android.ui;

import static hu.ixvetec.android.ui.Rows.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import hu.ixvetec.android.AppRunner;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ApiManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The blogs tab: each blog with its latest post, which opens in the blog view; a blog's header opens the blog's posts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class BlogsTest {
    private final AppRunner runner = new AppRunner();

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void blogsWithLatestPostAndHeaderOpensTheBlog() throws Exception {
        Activity main = runner.startApp();
        ((MainActivity) main).scrollToPage(3, false);
        runner.run(1500);
        ListView list = Rows.list(main, BlogokFragment.class);
        shows(main, "Mikor ültessük ki a palántákat?");
        shows(main, "Vonattal a tengerhez");

        // a post opens in the blog view, straight from the blog's host
        Rows.tap(list, "Mikor ültessük ki a palántákat?");
        Activity post = runner.run(1500);
        assertEquals(ContentActivity.class, post.getClass());
        String loaded = shadowOf((WebView) post.findViewById(R.id.webView)).getLastLoadedUrl();
        // Checked with startsWith, so extra text after the formatted URL does not fail the test.
        assertTrue(loaded, loaded.startsWith(String.format(ApiManager.blogArticleUrl, "kertnaplo", "paradicsom-palanta")));
        // Finishing the post and waiting brings main back, so the same list reference can be
        // tapped again.
        post.finish();
        runner.run(500);

        // The blog's name row is the header that opens the blog.
        Rows.tap(list, "Kertnapló");
        Activity blog = runner.run(2000);
        assertEquals(ColumnActivity.class, blog.getClass());
        shows(blog, "Mikor ültessük ki a palántákat?");
        shows(blog, "Komposzt a kert sarkában");
    }
}
