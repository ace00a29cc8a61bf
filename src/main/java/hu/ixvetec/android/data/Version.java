/*
 * Background task that registers the device with the server. It gets a GCM registration id when
 * Play services are available, then appends device id, token, OS, app version code and screen size
 * as query parameters to the base URL in the first argument. It reads the JSON reply and stores
 * its DeviceId. Any exception makes the result false, and onPostExecute passes the outcome to the
 * optional listener on the main thread.
 */
package hu.ixvetec.android.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import hu.ixvetec.android.HVGApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class Version extends AsyncTask<String, Integer, Boolean> {
    public interface OnUpdatedListener {
        public void updateSuccess();
        public void updateError();
    }

    private Activity          activity;
    private OnUpdatedListener listener = null;

    public Version(Activity a) {
        activity = a;
    }

    public void setOnupdateListener(OnUpdatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        {
            try {
                Context c = HVGApplication.getStaticApplicationContext();

                // Register to GCM
                String regid = null;
                if (HVGApplication.checkPlayServices(activity)) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(HVGApplication.getStaticApplicationContext());

                    try {
                        // A failed registration is only logged; the request still goes out,
                        // without a DeviceToken.
                        regid = gcm.register("YOUR_GCM_SENDER_ID");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String uuid = HVGApplication.getHVGDeviceId();
                // An empty stored id leaves the DeviceId parameter out entirely.
                uuid = (uuid.length() > 0) ? "&DeviceId=" + Uri.encode(uuid) : "";

                String token = "";
                if (regid != null) {
                    HVGApplication.storeRegistrationId(regid);
                    token = "&DeviceToken=" + Uri.encode(regid);
                }

                String os = "&OsVersion=" + Uri.encode(Build.BRAND + ";" + Build.MODEL + ";" + Build.VERSION.SDK_INT);
                String hvg = "&AppVersion=" + Uri.encode("" + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode);

                Point p = Version.getScreenDimensions();

                String screenSize = "&ScreenWidth=" + p.x + "&ScreenHeight=" + p.y;
                // Every appended piece starts with "&", so the base URL in strings[0] must already
                // end in a query part.
                String urlStr = Uri.parse(strings[0] + uuid + token + os + hvg + screenSize).toString();

                URL u = new URL(urlStr);
                URLConnection urlConnection = u.openConnection();
                ApiManager.setUpUserAgent(urlConnection);

                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                JSONObject o = new JSONObject(sb.toString());
                // getString throws when DeviceId is absent, so such a reply counts as failure.
                String deviceId = o.getString("DeviceId");
                if (deviceId != null)
                    HVGApplication.storeDeviceId(deviceId);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (listener != null) {
            // Unboxing is safe because doInBackground returns true or false, never null.
            if (success)
                listener.updateSuccess();
            else
                listener.updateError();
        }
    }

    /**
     * Returns a new Point with the default display's size in pixels, read through the application
     * context's WindowManager.
     */
    public static Point getScreenDimensions() {
        final WindowManager       w       = (WindowManager) HVGApplication.getStaticApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = w.getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);
        return new Point(point.x, point.y);
    }
}
