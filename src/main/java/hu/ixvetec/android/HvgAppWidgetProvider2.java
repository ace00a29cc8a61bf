/*
 * Home-screen widget provider that shows up to four of today's articles as tiles in one or two
 * rows, each tile opening its article when tapped. onUpdate and the refresh broadcasts first
 * redraw every widget from the content ContentManager already holds, then call getFullDay(0) and
 * redraw again when its listener reports finish or error. refreshContent builds the rows on the
 * calling thread and leaves image loading and the final updateAppWidget to a new thread.
 * Subclasses choose the grid through multiColumn and multiLine.
 */
package hu.ixvetec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;

import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;
import hu.ixvetec.android.data.Settings;

import java.util.ArrayList;
import java.util.Date;

public class HvgAppWidgetProvider2 extends AppWidgetProvider {
    /**
     * Static, so every provider instance and subclass shares it: set true as a full-day fetch
     * starts and false when the listener reports finish or error.
     */
    private static boolean refresh;
    private ContentManager contentManager = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        refresh = true;
        for (int appWidgetId : appWidgetIds) {
            refreshContent(appWidgetId, context, 0);
        }
        if (contentManager == null)
            contentManager = new ContentManager(context);
        contentManager.setOnUpdateListener(new ContentManager.OnUpdateListener() {
            @Override
            public void onUpdateFinished(final ArrayList<Content> list) {
                refresh = false;

                // getClass() on the outer instance gives the runtime subclass, so each widget
                // variant redraws only its own instances, looked up again because the set may have
                // changed during the fetch.
                int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider2.this.getClass()));
                for (int appWidgetId : appWidgetIds) {
                    refreshContent(appWidgetId, context, 0);
                }
            }

            @Override
            public void onUpdateError() {
                refresh = false;

                int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider2.this.getClass()));
                for (int appWidgetId : appWidgetIds) {
                    refreshContent(appWidgetId, context, 0);
                }
            }
        });
        contentManager.getFullDay(0);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // A size change or the app's own update broadcast redraws a single widget, starting at the
        // article offset carried in the contentIndex extra.
        if (intent.getAction().contentEquals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) || intent.getAction().contentEquals("hu.ixvetec.android.UPDATE_WIDGET")) {
            Bundle extras = intent.getExtras();
            int appWidgetId = 0;
            int contentIndex = 0;
            // With no extras appWidgetId stays 0, the value of INVALID_APPWIDGET_ID, so the check
            // below skips the redraw.
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                contentIndex = extras.getInt("contentIndex", 0);
            }
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                refreshContent(appWidgetId, context, contentIndex);
        }

        // The app's refresh broadcast and the system update both repeat the onUpdate flow for
        // every instance of this provider class.
        if (intent.getAction().contentEquals("hu.ixvetec.android.REFRESH") || intent.getAction().contentEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            refresh = true;
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
            for (int appWidgetId : appWidgetIds) {
                refreshContent(appWidgetId, context, 0);
            }
            if (contentManager == null)
                contentManager = new ContentManager(context);
            contentManager.setOnUpdateListener(new ContentManager.OnUpdateListener() {
                @Override
                public void onUpdateFinished(final ArrayList<Content> list) {
                    refresh = false;

                    int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider2.this.getClass()));
                    for (int appWidgetId : appWidgetIds) {
                        refreshContent(appWidgetId, context, 0);
                    }
                }

                @Override
                public void onUpdateError() {
                    refresh = false;

                    int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider2.this.getClass()));
                    for (int appWidgetId : appWidgetIds) {
                        refreshContent(appWidgetId, context, 0);
                    }
                }
            });
            contentManager.getFullDay(0);
        }
    }

    /**
     * Builds one tile: the caption plus a tap action that opens HvgURLReceiver with a view intent
     * whose data is a web address built from ColumnWebId and WebId.
     */
    private RemoteViews getContentView(Context context, Content content, int mAppWidgetId) {
        RemoteViews rview = new RemoteViews(context.getPackageName(), R.layout.widget2_content);
        rview.setTextViewText(R.id.title, content.Caption);

        Intent clickIntent = new Intent(HVGApplication.getStaticApplicationContext(), HvgURLReceiver.class);
        clickIntent.setAction(Intent.ACTION_VIEW);
        clickIntent.setData(Uri.parse("http://ixvetec.hu/" + content.ColumnWebId + "/" + content.WebId));
        clickIntent.setPackage("hu.ixvetec.android");
        // FLAG_IMMUTABLE exists only from API 23, and newer platform levels refuse a PendingIntent
        // without a mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;

        // Every tile uses request code 0, yet each article gets its own PendingIntent because
        // Intent.filterEquals compares the data URI.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, flags);
        rview.setOnClickPendingIntent(R.id.content_view, pendingIntent);

        return rview;
    }

    /**
     * Shows the articles at positions contentIndex to contentIndex+3 of today's list, which is why
     * contentIndex+4 items are requested.
     */
    private void refreshContent(final int mAppWidgetId, final Context context, final int contentIndex) {
        if (contentManager == null)
            contentManager = new ContentManager(context);
        final ArrayList<Content> contents = contentManager.getContentsByDate(new Date(), contentIndex + 4);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews views = new RemoteViews(context.getPackageName(), multiColumn() ? R.layout.widget2 : R.layout.widget2_1);

        RemoteViews c1 = null, c2 = null, c3 = null, c4 = null;
        // When no item exists at contentIndex, nothing is added and the freshly inflated layout is
        // pushed as it is.
        if (contents.size() > contentIndex) {
            views.removeAllViews(R.id.topLine);
            views.removeAllViews(R.id.bottomLine);

            c1 = getContentView(context, contents.get(contentIndex), mAppWidgetId);
            views.addView(R.id.topLine, c1);
            // Example with contentIndex 2 and six items: the top row gets items 2 and 3, the
            // bottom row 4 and 5; with five items the fourth tile is skipped, since 5 is not
            // greater than 5.
            if (multiColumn() && contents.size() > contentIndex + 1) {
                c2 = getContentView(context, contents.get(contentIndex + 1), mAppWidgetId);
                views.addView(R.id.topLine, c2);
            }
            if (multiLine() && contents.size() > contentIndex + 2) {
                c3 = getContentView(context, contents.get(contentIndex + 2), mAppWidgetId);
                views.addView(R.id.bottomLine, c3);
            }
            if (multiLine() && contents.size() > contentIndex + 3) {
                c4 = getContentView(context, contents.get(contentIndex + 3), mAppWidgetId);
                views.addView(R.id.bottomLine, c4);
            }
        }

        // Final copies let the anonymous Runnable capture the tiles, because c1 to c4 are
        // reassigned above and so are not effectively final.
        final RemoteViews fc1 = c1;
        final RemoteViews fc2 = c2;
        final RemoteViews fc3 = c3;
        final RemoteViews fc4 = c4;
        // Images are loaded off the main thread; the widget is pushed once all are set
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Bitmaps are set on tiles already added to the rows before the single
                // updateAppWidget call, so text and images reach the widget in one push.
                if (fc1 != null) downloadImage(context, contents.get(contentIndex), fc1);
                if (fc2 != null) downloadImage(context, contents.get(contentIndex + 1), fc2);
                if (fc3 != null) downloadImage(context, contents.get(contentIndex + 2), fc3);
                if (fc4 != null) downloadImage(context, contents.get(contentIndex + 3), fc4);

                appWidgetManager.updateAppWidget(mAppWidgetId, views);
            }
        });
        t.start();
    }

    /**
     * Loads the article image with a blocking call and sets it on the tile; a thrown exception is
     * logged and leaves the image unset.
     */
    private void downloadImage(Context context, Content content, RemoteViews rv) {
        if (rv == null)
            return;

        String imageUrl = null;
        // An id without an http or https prefix becomes a URL sized to the widget image dimensions
        // in pixels; a full URL is used as is, and so is the id when Settings returns null.
        if (!content.DefaultImageId.startsWith("http://") && !content.DefaultImageId.startsWith("https://"))
            imageUrl = Settings.getCustomImageUrl(context.getResources().getDimensionPixelSize(R.dimen.widget_image_width), context.getResources().getDimensionPixelSize(R.dimen.widget_image_height), content.DefaultImageId, 1.0f, true);

        if (imageUrl == null)
            imageUrl = content.DefaultImageId;

        // Retries up to three more times while the loaded bitmap is null
        int attemps = 0;
        do {
            try {
                Bitmap bmp = Glide
                        .with(context.getApplicationContext())
                        .asBitmap()
                        .load(imageUrl)
                        .submit()
                        .get();
                // Trace: null bitmaps raise attemps from 0 to 1, 2 and 3, so at most four loads
                // run; at 3 a further null bitmap is set on the view and the loop ends.
                if (attemps < 3) {
                    if (bmp == null) {
                        attemps++;
                        continue;
                    }
                }
                rv.setImageViewBitmap(R.id.image, bmp);
                Log.e("HVG", "WidgetUrl:" + imageUrl);
                break;
            } catch (Exception e) {
                Log.e("HVG", "WidgetBitmapError", e);
                e.printStackTrace();
                break;
            }
        } while (true);
    }

    /**
     * Size changes are redrawn in onReceive, which matches ACTION_APPWIDGET_OPTIONS_CHANGED after
     * super.onReceive, so this override only delegates.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Subclass hooks: multiColumn picks widget2 with two tiles per row over widget2_1, and
     * multiLine adds the bottom row; both true gives four tiles.
     */
    protected boolean multiColumn() {
        return true;
    }

    protected boolean multiLine() {
        return true;
    }

    /**
     * Redraws from held content without fetching, using the application context, and only for
     * widgets registered under this base class, not its subclasses.
     */
    public void refresh() {
        int[] appWidgetIds = AppWidgetManager.getInstance(HVGApplication.getStaticApplicationContext()).getAppWidgetIds(new ComponentName(HVGApplication.getStaticApplicationContext(), HvgAppWidgetProvider2.class));
        for (int i = 0; i < appWidgetIds.length; i++) {
            refreshContent(appWidgetIds[i], HVGApplication.getStaticApplicationContext(), 0);
        }
    }
}
