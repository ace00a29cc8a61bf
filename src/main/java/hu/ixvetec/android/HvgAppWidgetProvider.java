/*
 * Draws a home-screen widget that shows one of today's articles, taken from ContentManager, with
 * buttons to page through them and to refresh. Left and right buttons broadcast UPDATE_WIDGET
 * carrying a widget id and a contentIndex, and onReceive redraws just that widget at that index.
 * onUpdate and the REFRESH broadcast set the static refresh flag and redraw every widget with a
 * progress header, then start getFullDay(0). Its listener clears the flag and redraws all widgets
 * at index 0. refreshContent builds the whole view each time from what getContentsByDate returns,
 * plus the badge count stored under "push" in the "gcm" preferences.
 */
package hu.ixvetec.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentManager;

import java.util.ArrayList;
import java.util.Date;

public class HvgAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Created lazily by whichever of onUpdate, onReceive or refreshContent needs it first.
	 */
	private ContentManager cm = null;
	/**
	 * Static so it is shared across provider instances; while true, refreshContent shows the
	 * progress header instead of the refresh button.
	 */
	private static boolean refresh;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Set before the first redraw so that each widget shows the progress header while the
		// fetch runs.
		refresh = true;

		for (int widgetId : appWidgetIds) {
			refreshContent(widgetId, context, 0);
		}

		// FETCH CONTENT

		if (cm == null)
			cm = new ContentManager(context);

		// Success and error both clear the flag and redraw at index 0. Widget ids are queried
		// again, so widgets added meanwhile are included, and the redraw reads content back
		// through getContentsByDate.
		cm.setOnUpdateListener(new ContentManager.OnUpdateListener() {

			@Override
			public void onUpdateFinished(ArrayList<Content> result) {

				refresh = false;
				int appWidgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider.class));

				for (int widgetId : appWidgetIds) {
					refreshContent(widgetId, context, 0);
				}
			}

			@Override
			public void onUpdateError() {
				refresh = false;
				int appWidgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider.class));

				for (int widgetId : appWidgetIds) {
					refreshContent(widgetId, context, 0);
				}
			}

		});

		cm.getFullDay(0);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// Covers size changes and the paging buttons; the widget id and index default to 0, and id
		// 0 is AppWidgetManager's invalid id, so nothing is redrawn without one.
		if (intent.getAction().contentEquals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) || intent.getAction().contentEquals("hu.ixvetec.android.UPDATE_WIDGET")) {

			Bundle data = intent.getExtras();

			int widgetId = 0;
			int contentIdx = 0;

			if (data != null) {
				widgetId = data.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				contentIdx = data.getInt("contentIndex", 0);
			}

			if (widgetId != 0) {
				refreshContent(widgetId, context, contentIdx);
			}
		}

		// Sent by the header refresh button; follows the same flag, redraw and fetch sequence as
		// onUpdate, for all of this provider's widgets.
		if (intent.getAction().contentEquals("hu.ixvetec.android.REFRESH")) {

			refresh = true;

			int appWidgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider.class));

			for (int widgetId : appWidgetIds) {
				refreshContent(widgetId, context, 0);
			}

			// FETCH CONTENT

			if (cm == null)
				cm = new ContentManager(context);

			cm.setOnUpdateListener(new ContentManager.OnUpdateListener() {

				@Override
				public void onUpdateFinished(ArrayList<Content> result) {

					refresh = false;
					int appWidgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider.class));

					for (int widgetId : appWidgetIds) {
						refreshContent(widgetId, context, 0);
					}
				}

				@Override
				public void onUpdateError() {
					refresh = false;
					int appWidgetIds[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HvgAppWidgetProvider.class));

					for (int widgetId : appWidgetIds) {
						refreshContent(widgetId, context, 0);
					}
				}

			});

			cm.getFullDay(0);

		}
	}

	/**
	 * Passes contentIndex + 2 to getContentsByDate, for example 5 when index 3 is shown, so one
	 * item past the current one can reveal whether a right button is needed. If the list is not
	 * longer than the index, the bare layout is pushed without text or click handlers.
	 */
	private void refreshContent(int appWidgetId, Context context, int contentIndex) {

		int requestCode;

		if (cm == null)
			cm = new ContentManager(context);

		ArrayList<Content> contentsForFullDay = cm.getContentsByDate(new Date(), contentIndex + 2);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		if (contentsForFullDay.size() > contentIndex) {
			updateViews.setTextViewText(R.id.title, contentsForFullDay.get(contentIndex).Caption);
			updateViews.setTextViewText(R.id.lead, contentsForFullDay.get(contentIndex).Lead);

			if (contentIndex > 0) {
				RemoteViews widgetButtonLeft = new RemoteViews(context.getPackageName(), R.layout.widget_button_left);
				Intent leftButtonIntent = new Intent(context, this.getClass());

				updateViews.addView(R.id.widgetButtonLeft, widgetButtonLeft);

				leftButtonIntent.setAction("hu.ixvetec.android.UPDATE_WIDGET");
				leftButtonIntent.putExtra("contentIndex", contentIndex - 1);
				leftButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				leftButtonIntent.setPackage("hu.ixvetec.android");
				// Request codes are id × 10 for left and id × 10 + 1 for right, for example 70 and
				// 71 for widget 7. Extras do not make PendingIntents distinct, so with
				// FLAG_UPDATE_CURRENT a shared code would overwrite another button's contentIndex.
				requestCode = appWidgetId * 10;
				updateViews.setOnClickPendingIntent(R.id.widgetButtonLeft, PendingIntent.getBroadcast(context, requestCode, leftButtonIntent, flagForPending()));

			} else {
				updateViews.removeAllViews(R.id.widgetButtonLeft);
			}

			// The next button only shows while a next item came back and fewer than 10 items came
			// back, so the index moves forward within this limit.
			if (contentsForFullDay.size() > contentIndex + 1 && contentsForFullDay.size() < 10) {
				RemoteViews widgetButtonRight = new RemoteViews(context.getPackageName(), R.layout.widget_button_right);
				Intent rightButtonIntent = new Intent(context, this.getClass());

				updateViews.addView(R.id.widgetButtonRight, widgetButtonRight);

				rightButtonIntent.setAction("hu.ixvetec.android.UPDATE_WIDGET");
				rightButtonIntent.putExtra("contentIndex", contentIndex + 1);
				rightButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				rightButtonIntent.setPackage("hu.ixvetec.android");
				requestCode = appWidgetId * 10 + 1;
				updateViews.setOnClickPendingIntent(R.id.widgetButtonRight, PendingIntent.getBroadcast(context, requestCode, rightButtonIntent, flagForPending()));

			} else {
				updateViews.removeAllViews(R.id.widgetButtonRight);
			}

			// Cleared, then refilled with the left header and either the progress header or the
			// refresh button, depending on the refresh flag.
			updateViews.removeAllViews(R.id.widget_header_container);

			RemoteViews header_left = new RemoteViews(context.getPackageName(), R.layout.widget_header_left);
			RemoteViews header_right;

			if (refresh) {
				header_right = new RemoteViews(context.getPackageName(), R.layout.widget_header_right_progress);
			} else {
				header_right = new RemoteViews(context.getPackageName(), R.layout.widget_header_right);
				Intent rightIntent = new Intent(context, this.getClass());

				rightIntent.setAction("hu.ixvetec.android.REFRESH");
				rightIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				rightIntent.setPackage("hu.ixvetec.android");
				// Uses the widget id as the request code, so each widget gets its own refresh
				// PendingIntent.
				header_right.setOnClickPendingIntent(R.id.widget_btn_update, PendingIntent.getBroadcast(context, appWidgetId, rightIntent, flagForPending()));
			}

			updateViews.addView(R.id.widget_header_container, header_left);
			updateViews.addView(R.id.widget_header_container, header_right);

			Intent articleIntent = new Intent(HVGApplication.getStaticApplicationContext(), HvgURLReceiver.class);
			articleIntent.setAction(Intent.ACTION_VIEW);

			articleIntent.setData(Uri.parse("http://news.example/" + contentsForFullDay.get(contentIndex).ColumnWebId + "/" + contentsForFullDay.get(contentIndex).WebId));
			articleIntent.setPackage("hu.ixvetec.android");

			updateViews.setOnClickPendingIntent(R.id.widget_container, PendingIntent.getActivity(context, 0, articleIntent, flagForPending()));

			// Set badge value
			int pushBadgeValue = context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getInt("push", 0);
			// Hidden at 0, otherwise the count is shown as text; deleteInboxByEntityId in
			// HVGApplication keeps this value up to date.
			if (pushBadgeValue == 0) {
				updateViews.setViewVisibility(R.id.widget_badge, View.INVISIBLE);
			} else {
				updateViews.setViewVisibility(R.id.widget_badge, View.VISIBLE);
				updateViews.setTextViewText(R.id.widget_badge, "" + pushBadgeValue);
			}

			// The logo and badge open the same article intent as the body; the same request code
			// and an equal intent yield the same PendingIntent.
			PendingIntent launchAppIntent = PendingIntent.getActivity(context, 0, articleIntent, flagForPending());

			updateViews.setOnClickPendingIntent(R.id.widget_logo, launchAppIntent);
			updateViews.setOnClickPendingIntent(R.id.widget_badge, launchAppIntent);

		}

		appWidgetManager.updateAppWidget(appWidgetId, updateViews);

	}

	/**
	 * From API 23 (M), FLAG_IMMUTABLE is added so the click intents cannot be altered by the
	 * launcher; FLAG_UPDATE_CURRENT replaces extras of an existing matching PendingIntent.
	 */
	private int flagForPending() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		} else {
			return PendingIntent.FLAG_UPDATE_CURRENT;
		}
	}

	/**
	 * Gets the list of AppWidgetIds belonging to this AppWidgetProvider and redraws each
	 * widget with the first content.
	 */
	public void refresh() {
		// Uses the static application context so it can be called outside a broadcast; it leaves
		// the refresh flag as it is, so the header reflects any fetch in progress.
		ComponentName thisAppWidgetName;

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(HVGApplication.getStaticApplicationContext());

		thisAppWidgetName = new ComponentName(HVGApplication.getStaticApplicationContext(), HvgAppWidgetProvider.class);

		int[] widgetIdsArray = widgetManager.getAppWidgetIds(thisAppWidgetName);

		for (int i = 0; i < widgetIdsArray.length; i++) {
			refreshContent(widgetIdsArray[i], HVGApplication.getStaticApplicationContext(), 0);
		}
	}
}
