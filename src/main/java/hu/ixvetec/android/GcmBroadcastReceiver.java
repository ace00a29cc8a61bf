/*
 * Fetches pushed news items, stores them, and keeps the notification and badge state in step.
 * PushDownloader downloads the items listed for this device id as a JSON array off the main thread
 * and stores each one through BreakingManager. It copies the notification text from the first item
 * it can read into shared static fields, then starts DeleteBreakings with the item ids.
 * DeleteBreakings asks the server to remove those ids and, on success, posts the local item count
 * as a badge value. Its result is saved to the "gcm" preferences along with the notification
 * fields, and the home widget is refreshed. setNotification separately posts one notification
 * whose sound depends on the time of day and the gap since the last post.
 */
package hu.ixvetec.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Browser;

import androidx.core.app.NotificationCompat;

import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.BreakingManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Both fields are initialized once at class load from the application context, so that context
     * must exist before this class is first used. Every writer shares this one Editor, and changes
     * build up on it until a commit.
     */
    public static SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
    public static SharedPreferences.Editor edit = prefs.edit();

    /**
     * Time in ms of the most recent setNotification post, used to space out sounds. It lives only
     * in memory, so it is 0 again after each process start.
     */
    private static long lastNotification = 0;
    /**
     * These text fields are filled by PushDownloader and read by DeleteBreakings.onPostExecute.
     * Being static, they are shared by every run.
     */
    public static String notification = "";
    public static String breakingNotification = "";
    public static String breakingWebId = "";
    public static String nativeWebId = "";

    private PushDownloader downloader = null;

    /**
     * FLAG_IMMUTABLE is added from API 23, where it first exists; newer systems require a
     * mutability flag on every PendingIntent. FLAG_UPDATE_CURRENT keeps an existing matching
     * PendingIntent but replaces its extras.
     */
    private static int flagForPending() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Posts the notification with id 0, replacing any shown one. not is the title, body is the
     * expanded text and num is the count shown on it. Tapping it opens HvgURLReceiver with a fixed
     * URL.
     */
    public static void setNotification(Context c, String not, String body, int num) {

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(not);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
        builder.setStyle(bigStyle);
        builder.setSmallIcon(R.drawable.ic_notification);
        Bitmap bm = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_notification_big);
        builder.setLargeIcon(bm);
        builder.setContentTitle(not);
        builder.setContentText(body);

        Intent resultIntent = new Intent(HVGApplication.getStaticApplicationContext(), HvgURLReceiver.class);
        resultIntent.setAction(Intent.ACTION_VIEW);
        resultIntent.setData(Uri.parse("http://portal.example/breaking"));
        resultIntent.putExtra(Browser.EXTRA_APPLICATION_ID, "hu.ixvetec.android");
        // setPackage limits intent resolution to this app.
        resultIntent.setPackage("hu.ixvetec.android");


        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same PendingIntent
        // and only updates its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(c, 0, resultIntent, flagForPending());

        builder.setContentIntent(resultPendingIntent);

        NotificationManager mNM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The colour is ARGB; the light stays on for 200 ms and off for 1500 ms.
        builder.setLights(0xFFFF6700, 200, 1500);
        builder.setNumber(num);

        // Sound only during daytime (or when the time limit is off) and not more often than every 15 seconds
        boolean isDaytime = false;
        int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 8 through 19 count as daytime: 07:59 gives 7 and is not daytime, 19:59 gives 19
        // and is.
        if (hours > 7 && hours < 20) isDaytime = true;
        boolean time = false;
        if (lastNotification + 15000 < new Date().getTime()) time = true;
        // When the notificationTimeLimit preference is true, the hour check is skipped, but the
        // 15-second gap still applies.
        if ((isDaytime || prefs.getBoolean("notificationTimeLimit", false)) && time) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(alarmSound);
        }
        mNM.notify(0, builder.build());
        // This is updated after silent posts too. Posts at 12:00:00, 12:00:10 and 12:00:20 sound
        // only the first, because each later one comes 10 s after the one before it; a post at
        // 12:00:30 would sound.
        lastNotification = new Date().getTime();
    }

    public static void removeNotification() {
    }


    /**
     * Downloads in doInBackground and handles the result in onPostExecute on the main thread,
     * which then starts DeleteBreakings.
     */
    public static class PushDownloader extends AsyncTask<String, Integer, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... strings) {
            JSONArray jsonArray = null;
            try {
                // Every "%@" in pushDownloadUrl is replaced by the device id.
                String u = ApiManager.pushDownloadUrl.replace("%@", HVGApplication.getHVGDeviceId());
                URL url = new URL(u);
                URLConnection conn = url.openConnection();
                ApiManager.setUpUserAgent(conn);

                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder out = new StringBuilder();
                String line;
                // Lines are joined without separators. Valid JSON still parses, since raw newlines
                // can only appear as whitespace.
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                jsonArray = new JSONArray(out.toString());
            } catch (Exception e) {
                // Any network, read or parse error leaves jsonArray null.
                e.printStackTrace();
            }
            return jsonArray;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            // instanceof is false for null, so a failed download skips all processing, including
            // the delete request.
            if (jsonArray instanceof JSONArray) {
                BreakingManager breakingManager = new BreakingManager();
                // There is one id slot per item. If an item's insert or Id read throws, its slot
                // stays null, and the array is sent as it is.
                String[] array = new String[jsonArray.length()];
                // Only the breaking fields are cleared each run; notification and nativeWebId keep
                // earlier values unless an item overwrites them.
                breakingNotification = "";
                breakingWebId = "";
                int breaking = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        breakingManager.insert(jsonArray.getJSONObject(i));
                        // Only the first successfully read item sets the notification texts
                        if (breaking == 0) {
                            try {
                                // PushSettingKey "1" marks a breaking item: its title gets the
                                // "BREAKING: " prefix, and its EntityId fills both the breaking
                                // and native id fields. Any other key sets only notification and
                                // nativeWebId.
                                if (jsonArray.getJSONObject(i).getString("PushSettingKey").contentEquals("1")) {
                                    notification = "BREAKING: " + jsonArray.getJSONObject(i).getString("Title");
                                    breakingNotification = "BREAKING: " + jsonArray.getJSONObject(i).getString("Title");
                                    breakingWebId = jsonArray.getJSONObject(i).getString("EntityId");
                                    nativeWebId = jsonArray.getJSONObject(i).getString("EntityId");
                                } else {
                                    notification = jsonArray.getJSONObject(i).getString("Title");
                                    nativeWebId = jsonArray.getJSONObject(i).getString("EntityId");
                                }
                                // This is incremented only after the texts were read. If reading
                                // throws, breaking stays 0 and the next item gets its turn.
                                breaking++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            breaking++;
                        }
                        array[i] = jsonArray.getJSONObject(i).getString("Id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The ids are sent for removal on every run, even when the array is empty or every
                // slot is null.
                new DeleteBreakings().execute(array);
            }
            super.onPostExecute(jsonArray);
        }
    }

    /**
     * Sends the removal request. On HTTP 200 it posts the local item count as a badge value and
     * returns that count. Otherwise it returns the stored "push" count, so the saved value is
     * kept.
     */
    private static class DeleteBreakings extends AsyncTask<String, Integer, Integer> {

        /**
         * Used in ms as both the connect timeout and the socket read timeout.
         */
        int TIMEOUT_MILLISEC = 10000;

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                final HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
                HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
                final HttpClient httpclient = new DefaultHttpClient(httpParams);

                HttpPost post = new HttpPost(ApiManager.pushRemoveUrl);
                post.addHeader("Content-Type", "application/json");
                JSONObject obj = new JSONObject();
                // The body is {"IdList": [...]}, with the ids in array order.
                obj.put("IdList", new JSONArray(Arrays.asList(strings)));
                ByteArrayEntity se = new ByteArrayEntity(obj.toString().getBytes("UTF8"));
                post.setEntity(se);
                HttpResponse response = httpclient.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == 200) {
                    final HttpParams httpParams2 = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams2, TIMEOUT_MILLISEC);
                    HttpConnectionParams.setSoTimeout(httpParams2, TIMEOUT_MILLISEC);
                    final HttpClient httpclient2 = new DefaultHttpClient(httpParams2);

                    // The badge request uses a new client. value is returned whatever that
                    // request's response turns out to be.
                    HttpPost post2 = new HttpPost(ApiManager.pushBadgeUrl);
                    post2.addHeader("Content-Type", "application/json");
                    JSONObject obj2 = new JSONObject();
                    obj2.put("DeviceId", HVGApplication.getHVGDeviceId());
                    BreakingManager manager = new BreakingManager();
                    int value = manager.getCount();
                    obj2.put("Value", value);
                    ByteArrayEntity se2 = new ByteArrayEntity(obj2.toString().getBytes("UTF8"));
                    post2.setEntity(se2);

                    httpclient2.execute(post2);
                    return value;
                } else {
                    return prefs.getInt("push", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, a timeout included, falls back to the stored count.
                return prefs.getInt("push", 0);
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            HvgAppWidgetProvider provider = new HvgAppWidgetProvider();
            provider.refresh();


            edit.putInt("push", integer);
            // The saved id and title change only when the count is positive and some notification
            // text exists. The breaking fields are written only when they are non-empty. For
            // example, a count of 3 with a non-breaking first item stores push=3 and
            // nativeNotification, leaving notificationTitle and notificationId as they were.
            if (integer > 0 && notification.length() > 0) {
                edit.putString("nativeNotification", nativeWebId);
                if (breakingNotification.length() > 0) {
                    edit.putString("notificationTitle", breakingNotification);
                    edit.putString("notificationId", breakingWebId);
                }
            }
            // commit writes synchronously on the main thread and includes any edits still pending
            // on the shared editor.
            edit.commit();
        }
    }

}
