/*
 * Wraps a remote service's REST endpoints as static calls over HttpURLConnection: registration and
 * login, cover and weekly lists, interest and author feeds, trending lists, adverts, and the
 * saved-article, followed-author and followed-interest lists. Three private helpers send GET, POST
 * and DELETE requests with JSON headers and pack the response code and body into a ServerResult;
 * any exception inside them is swallowed. Most public wrappers build a URL from a Settings base
 * plus an ApiManager path, accept only HTTP 200, parse the body with org.json and hand the status
 * and result to a ResultListener. The access token lives in AppSharedPref: register, login,
 * facebook and google write it, and later calls read it, so one of them must succeed before the
 * token-dependent calls. The *Core methods block the caller and are reused inside other calls'
 * threads, for example to build the personal feed request.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvelin.pushwize.client.android.Pushwize;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.ui.AuthorActivity;
import hu.ixvetec.android.ui.MainActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the authentication, content and "my hvg" endpoints. Every public call except
 * doGet, the *Core methods and checkUserPush runs its request on a new background thread and
 * reports back through ResultListener on that thread; advertisements may report on the main thread.
 */
public class HVG360Manager {

    /**
     * Page size for the personal article feed. It is sent as "limit", and a response with exactly
     * this many articles gets a trailing loader item.
     */
    public static final int LIMIT_FOR_USER_ARTICLES = 20;

    /**
     * Sends p_Post as the raw body with the platform default charset and no Authorization header;
     * token-bearing POSTs carry the token in the URL instead. An empty string writes zero bytes,
     * which is how the follow and save calls post with no body.
     */
    private static ServerResult doPost(String p_Url, String p_Post) {
        ServerResult result = new ServerResult();
        String ret = null;
        int responseCode = 0;
        try {
            URL url = new URL(p_Url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Opening the output stream starts the request, so every header and the method must
            // already be set above.
            OutputStream os = connection.getOutputStream();
            byte[] bytes = p_Post.getBytes();
            os.write(bytes);
            // getResponseCode completes the exchange. If it throws, for example because the host
            // is unreachable, responseCode stays 0 and the body stays null.
            responseCode = connection.getResponseCode();
            InputStream is = null;
            // A 2xx code reads the normal stream; any other code reads the error stream, so
            // callers can still get the server's error body with a non-200 status.
            if (responseCode >= 200 && responseCode < 300) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            // Functions.getBytes turns the buffered stream into the String that callers parse as
            // JSON.
            InputStream in = new BufferedInputStream(is);
            ret = Functions.getBytes(in);
        } catch (Exception e) {
        }
        // Status and body are set independently: a failure after the status line leaves a real
        // status with a null body, and callers that parse the body then fall into their own catch.
        result.result = ret;
        result.status = responseCode;
        return result;
    }

    /**
     * Same flow as doPost without a body. It is public and blocks, so it must not run on the main
     * thread; the wrappers in this class call it from their own threads.
     */
    public static ServerResult doGet(String p_Url) {
        ServerResult result = new ServerResult();
        String ret = null;
        int responseCode = 0;
        try {
            URL url = new URL(p_Url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("GET");
            responseCode = connection.getResponseCode();
            InputStream is = null;
            if (responseCode >= 200 && responseCode < 300) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            InputStream in = new BufferedInputStream(is);
            ret = Functions.getBytes(in);
        } catch (Exception e) {
        }
        result.result = ret;
        result.status = responseCode;
        return result;
    }

    /**
     * Unlike the GET and POST helpers, this one adds the stored access token as a Bearer header.
     * Calls that go through getUrlWithToken therefore send the token twice, once in the header and
     * once in the URL.
     */
    private static ServerResult doDelete(String p_Url) {
        ServerResult result = new ServerResult();
        String ret = null;
        int responseCode = 0;
        try {
            URL url = new URL(p_Url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            // The token is read when the request is built. If no token is stored, the header
            // carries whatever getAccessToken returns.
            connection.setRequestProperty("Authorization", "Bearer " + AppSharedPref.getInstance().getAccessToken());
            connection.setRequestMethod("DELETE");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            // An empty body is written, so the request keeps the same output-stream flow as
            // doPost.
            byte[] bytes = "".getBytes();
            os.write(bytes);
            responseCode = connection.getResponseCode();
            InputStream is = null;
            if (responseCode >= 200 && responseCode < 300) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            InputStream in = new BufferedInputStream(is);
            ret = Functions.getBytes(in);
        } catch (Exception e) {
        }
        result.result = ret;
        result.status = responseCode;
        return result;
    }

    /**
     * Posts email, password and confirmation as a JSON object to the registration endpoint. The
     * listener gets the HTTP status and the token, or null when the call fails.
     */
    public static void register(final String p_Email, final String p_Password, final String p_ConfirmPassword, final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            String accessToken = null;
            try {
                JSONObject putData = new JSONObject();
                putData.put("email", p_Email);
                putData.put("password", p_Password);
                putData.put("confirm_password", p_ConfirmPassword);
                ServerResult result = doPost(Settings.getHVG360AuthenticationBaseURL() + ApiManager.hvg360Registration, putData.toString());
                status = result.status;
                // Registration accepts 200 or 201; the other login calls accept only 200.
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    JSONObject jsonObject = new JSONObject(result.result);
                    // optString gives "" when the "token" field is missing, so a success status
                    // with no token stores and reports an empty token rather than null.
                    accessToken = jsonObject.optString("token");
                    AppSharedPref.getInstance().setAccessToken(accessToken);
                    final Bundle bundle = new Bundle();
                    bundle.putString("method", "email");
                    // Two analytics events follow a successful registration: "registration" with
                    // method "email", then "user_data" marking the user logged in. Both use the
                    // static MainActivity instance as their context.
                    StatisticsManager.sendEvent(MainActivity.mainActivity, "registration", bundle);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("login_status", "logged_in");
                    StatisticsManager.sendEvent(MainActivity.mainActivity, "user_data", bundle2);
                }
            } catch (Exception e) {
            }
            // Always reached, so the listener is called exactly once even after a network or JSON
            // error. In that case status is 0 or the server's code and the token is null.
            p_ResultListener.onReceive(status, accessToken);
        });
        thread.start();
    }

    /**
     * Username-and-password login. On 200 it stores the returned token and sends only the
     * "user_data" event; no "registration" event is sent.
     */
    public static void login(final String p_UserName, final String p_Password, final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            String accessToken = null;
            try {
                JSONObject putData = new JSONObject();
                putData.put("user_name", p_UserName);
                putData.put("password", p_Password);
                ServerResult result = doPost(Settings.getHVG360AuthenticationBaseURL() + ApiManager.hvg360LoginPassword, putData.toString());
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result.result);
                    accessToken = jsonObject.optString("token");
                    AppSharedPref.getInstance().setAccessToken(accessToken);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("login_status", "logged_in");
                    StatisticsManager.sendEvent(MainActivity.mainActivity, "user_data", bundle2);
                }
            } catch (Exception e) {
            }
            p_ResultListener.onReceive(status, accessToken);
        });
        thread.start();
    }

    /**
     * Sends DELETE with the Bearer token to the logout endpoint. The identification in
     * HVGApplication.customerIO is cleared only on 200.
     */
    public static void logout(final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            try {
                ServerResult result = doDelete(Settings.getHVG360AuthenticationBaseURL() + ApiManager.hvg360Logout);
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    // eltávolítjuk az időszámlás azonosítóját
                    HVGApplication.customerIO.clearIdentify();
                }
            } catch (Exception e) {
            }
            // Logout has no payload, so the status is passed twice, once as the code and once
            // boxed as the object.
            p_ResultListener.onReceive(status, status);
        });
        thread.start();
    }

    /**
     * Deletes the account through the URL from Settings with the same DELETE and Bearer-token flow
     * as logout, and reports the status twice in the same way.
     */
    public static void deleteAccount(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            try {
                ServerResult result = doDelete(Settings.getAccountDeletionUrl());
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    // Ha sikeres a törlés
                    // eltávolítjuk az időszámlás azonosítóját
                    HVGApplication.customerIO.clearIdentify();
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(status, status);
        });

        thread.start();
    }

    /**
     * Posts only the email. The listener learns nothing but the status, passed as both arguments,
     * so callers decide success from the code alone.
     */
    public static void passwordReminder(final String p_Email, final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            try {
                JSONObject putData = new JSONObject();
                putData.put("email", p_Email);
                ServerResult result = doPost(Settings.getHVG360AuthenticationBaseURL() + ApiManager.hvg360PasswordReminder, putData.toString());
                status = result.status;
            } catch (Exception e) {
            }
            p_ResultListener.onReceive(status, status);
        });
        thread.start();
    }

    /**
     * Exchanges a Facebook access token for a service token. The request names the provider as
     * "facebook" and posts to its own endpoint; success handling is the same as login.
     */
    public static void facebook(final String p_AccessToken, final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            String accessToken = null;
            try {
                JSONObject putData = new JSONObject();
                putData.put("access_token", p_AccessToken);
                putData.put("token_provider", "facebook");
                ServerResult result = doPost(Settings.getHVG360AuthenticationBaseURL() + ApiManager.hvg360FacebookLogin, putData.toString());
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result.result);
                    accessToken = jsonObject.optString("token");
                    AppSharedPref.getInstance().setAccessToken(accessToken);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("login_status", "logged_in");
                    StatisticsManager.sendEvent(MainActivity.mainActivity, "user_data", bundle2);
                }
            } catch (Exception e) {
            }
            p_ResultListener.onReceive(status, accessToken);
        });
        thread.start();
    }

    /**
     * Google counterpart of facebook: the same body shape with provider "google", and the same
     * storing of the token and "user_data" event on 200.
     */
    public static void google(final String p_AccessToken, final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            String accessToken = null;
            try {
                JSONObject putData = new JSONObject();
                putData.put("access_token", p_AccessToken);
                putData.put("token_provider", "google");
                ServerResult result = doPost(Settings.getHVG360AuthenticationBaseURL() + ApiManager.hvg360GoogleLogin, putData.toString());
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result.result);
                    accessToken = jsonObject.optString("token");
                    AppSharedPref.getInstance().setAccessToken(accessToken);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("login_status", "logged_in");
                    StatisticsManager.sendEvent(MainActivity.mainActivity, "user_data", bundle2);
                }
            } catch (Exception e) {
            }
            p_ResultListener.onReceive(status, accessToken);
        });
        thread.start();
    }

    /**
     * Fetches the cover listing as a JSONObject. The object is null unless the status is 200 and
     * the body parses.
     */
    public static void hvg360list(final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            JSONObject ret = null;
            try {
                ServerResult result = doGet(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Cover);
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(result.result);
                }
            } catch (Exception e) {
            }
            p_ResultListener.onReceive(status, ret);
        });
        thread.start();
    }

    /**
     * The weekly path is a format string, and p_Id fills its placeholder. The result is a
     * JSONArray, or null on any non-200 status or parse failure.
     */
    public static void hvg360weekly(final String p_Id, final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            JSONArray ret = null;
            try {
                // The whole base-plus-path string is used as the format pattern, so p_Id is
                // inserted wherever the path's placeholder sits.
                ServerResult result = doGet(String.format(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Weekly, p_Id));
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    ret = new JSONArray(result.result);
                }
            } catch (Exception e) {
            }
            p_ResultListener.onReceive(status, ret);
        });
        thread.start();
    }

    /**
     * Fetches the complete interest catalogue as a JSONObject, with no token and the same
     * null-on-failure rule as hvg360list.
     */
    public static void interestAll(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONObject ret = null;
            try {
                ServerResult serverResult = doGet(Settings.getHVG360APIBaseURL() + ApiManager.hvg360InterestAll);
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * p_Url is a caller-chosen path format with two placeholders: the encoded interest first, the
     * page index second.
     */
    public static void articlesByInterest(final String p_Url, final String p_Interest, final int p_PageNumber, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONArray ret = null;
            // Callers count pages from 1 but the server counts from 0, so page 1 is sent as "0"
            // and page 3 as "2".
            int pageNumber = p_PageNumber - 1;
            try {
                // Uri.encode percent-escapes the interest, so spaces and accented letters survive
                // in the URL.
                ServerResult serverResult = doGet(String.format(Settings.getHVG360APIBaseURL() + p_Url, Uri.encode(p_Interest, "utf-8"), String.valueOf(pageNumber)));
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONArray(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Paged list of earlier articles, with the same 1-based to 0-based page shift as
     * articlesByInterest and no token.
     */
    public static void earlierArticles(final int p_PageNumber, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONArray ret = null;
            // Converts to the server's 0-based index, for example p_PageNumber 1 gives "0".
            int pageNumber = p_PageNumber - 1;
            try {
                ServerResult serverResult = doGet(String.format(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Earlier, String.valueOf(pageNumber)));
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONArray(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Loads ad slot descriptions from url, then loads the matching zones through AdverticumAPI.
     * The listener gets a map from position string to Advert, always with status 200.
     */
    public static void advertisements(final String url, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            final Map<String, AdsManager.Advert> zonesAdverts = new HashMap<String, AdsManager.Advert>();
            final Map<String, AdsManager.Advert> zonesAdvertsFinal = new HashMap<String, AdsManager.Advert>();
            try {
                String token = AppSharedPref.getInstance().getAccessToken();
                // The token is added as an extra query parameter only when one is stored, so url
                // must already contain a query part for the "&" to be valid.
                ServerResult result = doGet(!TextUtils.isEmpty(token) ? (url + "&token=" + token) : url);
                if (result.status == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result.result);
                    JSONArray advertisements = jsonObject.optJSONArray("advertisements");
                    if (advertisements != null) {
                        for (int i = 0; i < advertisements.length(); i++) {
                            JSONObject o = advertisements.getJSONObject(i);
                            if (o != null) {
                                String position = o.optString("position");
                                JSONObject ad = o.optJSONObject("ad");
                                if (ad != null) {
                                    final String zoneId = ad.optString("zoneId");
                                    String type = ad.optString("type");
                                    final AdsManager.Advert advert = new AdsManager.Advert();
                                    advert.zoneId = zoneId;
                                    advert.positionString = position;
                                    // Only the type "Banner", in any letter case, sets a type; any
                                    // other value leaves the Advert's default type.
                                    if (type.equalsIgnoreCase("Banner")) {
                                        advert.type = AdsManager.TYPE_BANNER;
                                    }
                                    // Keyed by zone id, so two slots with the same zone id keep
                                    // only the later one.
                                    zonesAdverts.put(zoneId, advert);
                                }
                            }
                        }
                    }
                }
                // Zone loading is skipped when no ad was parsed. The listener then gets an empty
                // map straight away on this background thread.
                if (!zonesAdverts.isEmpty()) {
                    final String[] p_Zones = new String[zonesAdverts.size()];
                    zonesAdverts.keySet().toArray(p_Zones);
                    // loadZones is asked for every collected zone id. Only allZoneFetched reports
                    // back; single-zone and error callbacks do nothing.
                    new AdverticumAPI() {
                        @Override
                        public void zoneFetched(AdverticumAPI.Zone zone) {

                        }

                        @Override
                        public void allZoneFetched(ArrayList<AdverticumAPI.Zone> zoneArray) {
                            // Each fetched zone is joined to the Advert that requested it through
                            // the zone id, then the pair is re-keyed by position for the caller.
                            for (AdverticumAPI.Zone zone : zoneArray) {
                                AdsManager.Advert advert = zonesAdverts.get(zone.id);
                                advert.setZone(zone);
                                // Re-keying by position means two adverts with the same position
                                // string leave only the last one processed in the result.
                                zonesAdvertsFinal.put(advert.positionString, advert);
                            }
                            // Called once per allZoneFetched, after every zone in the batch has
                            // been attached.
                            resultListener.onReceive(200, zonesAdvertsFinal);
                        }

                        @Override
                        public void zoneError(String s) {
                        }
                    }.loadZones(p_Zones, true);
                } else {
                    // Empty-result path: status 200 with an empty map, even when the ad list
                    // request itself did not return 200.
                    resultListener.onReceive(200, zonesAdvertsFinal);
                }
            } catch (Exception e) {
            }
        });
        thread.start();
    }

    /**
     * Fetches the user profile for the given token, not the stored one. The token is appended with
     * "&", so the userinfo path must already carry a query string.
     */
    public static void userInfo(final String p_AccessToken, final ResultListener p_ResultListener) {
        Thread thread = new Thread(() -> {
            int status = 0;
            JSONObject ret = null;
            try {
                ServerResult result = doGet(Settings.getHVG360APIBaseURL() + ApiManager.hvg360Userinfo + "&token=" + p_AccessToken);
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(result.result);
                }
            } catch (Exception e) {
            }
            p_ResultListener.onReceive(status, ret);
        });
        thread.start();
    }

    /**
     * Syncs push state with the subscription: when logged in, it fetches user info, sets the
     * analytics user id and may add the "hvg360friss" push tag. When logged out, it clears the
     * analytics user id. It returns at once; the work happens in userInfo's thread.
     */
    public static void checkUserPush() {
        // Ha be vagyunk jelentkezve
        if (AppSharedPref.getInstance().isLoggedIn()) {
            // Infókat szerzünk a userről
            // mi a lejárati idő, mik a preferenciái
            userInfo(AppSharedPref.getInstance().getAccessToken(), new ResultListener() {
                @Override
                public void onReceive(int p_ResponseCode, Object p_Object) {
                    if (p_Object != null) {
                        JSONObject jsonObject = (JSONObject) p_Object;
                        // optLong gives 0 when the field is missing, which becomes the epoch. That
                        // date is never after now, so a user without an expiration date gets no
                        // push tag.
                        long date = jsonObject.optLong("hvG360ExpirationDate");
                        String userId = jsonObject.optString("userSID");
                        // The field is read as milliseconds since the epoch, since Date takes
                        // milliseconds.
                        Date dateExpiration = new Date(date);
                        // Beállítjuk a saját userIDnkat
                        StatisticsManager.setUserId(userId);
                        // Ha elő időpontra szól az előfizetése
                        if (dateExpiration.after(Calendar.getInstance().getTime())) {
                            // Any failure in the Pushwize or preference calls is swallowed; the
                            // analytics user id set above stays in place.
                            try {
                                // Ha nincs meg benne az hvg360frissből
                                Pushwize pushwize = Pushwize.getInstance(HVGApplication.getStaticApplicationContext());
                                Set<String> listTags = pushwize.getTags();
                                // The tag is added only when it is absent, so repeated calls do
                                // not re-register.
                                if (!listTags.contains("hvg360friss")) {
                                    // The "gcm" preferences file holds per-tag flags.
                                    // "hvg360friss_Removed" set to true blocks this automatic
                                    // subscription, so an explicit removal is respected.
                                    final SharedPreferences sPrefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
                                    // AKKOR CSAK AKKOR IRJUK BELE
                                    // ha nem távolitottuk el explicit
                                    if (!sPrefs.getBoolean("hvg360friss_Removed", false)) {
                                        // feliratkoztatjuk
                                        pushwize.editRegistration().addTag("hvg360friss").enablePush().commit();
                                        // beállítjuk a preferenciában
                                        SharedPreferences.Editor editor = sPrefs.edit();
                                        // Marks that this code, not the user, added the tag.
                                        // commit writes synchronously, which is acceptable here
                                        // because this runs on the userInfo thread.
                                        editor.putBoolean("hvg360friss_Added", true);
                                        editor.commit();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        } else {
            // Toroljuk a beállított usernevet
            StatisticsManager.setUserId(null);
        }
    }

    /**
     * Appends the stored token as a query parameter. The separator is "&" only when the URL
     * contains "?apikey="; otherwise "?". For example "a?apikey=k" becomes "a?apikey=k&token=T",
     * and "a" becomes "a?token=T".
     */
    private static String getUrlWithToken(String url) {
        String result = "";
        if (url.contains("?apikey=")) {
            result = url + "&token=" + AppSharedPref.getInstance().getAccessToken();
        } else {
            result = url + "?token=" + AppSharedPref.getInstance().getAccessToken();
        }
        return result;
    }

    /**
     * Default form: includes followed authors, followed interests and saved articles, with no
     * single-interest filter.
     */
    public static void myHvgGetUserArticles(final int p_PageNumber, final ResultListener resultListener) {
        myHvgGetUserArticles(p_PageNumber, resultListener, false, null);
    }

    /**
     * Builds and posts the personal feed query, then maps the returned articles to Content.
     * Followed authors, followed interests and saved ids are fetched one after another on this
     * thread before the feed POST, so one call makes up to four requests.
     */
    public static void myHvgGetUserArticles(final int p_PageNumber, final ResultListener resultListener, boolean removeInterestAndFollow, String p_Interest) {
        Thread thread = new Thread(() -> {
            List<Content> listArticles = new ArrayList<>();
            int status = 0;
            try {
                JSONObject putData = new JSONObject();
                // p_PageNumber is sent unchanged as "skip", unlike the paged calls above, which
                // subtract one.
                putData.put("skip", p_PageNumber);
                putData.put("limit", LIMIT_FOR_USER_ARTICLES);
                // A non-empty interest narrows the query to that single tag; authors, stored
                // interests and saved ids are then left out entirely.
                if (!TextUtils.isEmpty(p_Interest)) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(p_Interest);
                    putData.put("followedTags", jsonArray);
                } else {
                    // removeInterestAndFollow drops the followed authors and interests but keeps
                    // the saved ids, so the feed is built from saved articles alone.
                    if (!removeInterestAndFollow) {
                        JSONArray jsonArraySavedAuthors = myHvgGetFollowedAuthorsCore();
                        // If the followed-authors call gives null, org.json's put with a null
                        // value removes the key, so "followedAuthorIds" is omitted rather than
                        // sent as null.
                        putData.put("followedAuthorIds", jsonArraySavedAuthors);
                        JSONArray jsonArraySavedInterests = myHvgGetFollowedInterestsCore();
                        putData.put("followedTags", jsonArraySavedInterests);
                    }
                    // The saved ids come back as a List, so they are wrapped into a JSONArray; a
                    // failed lookup gives an empty array.
                    JSONArray jsonArraySaved = new JSONArray(myHvgGetSavedArticlesCore());
                    putData.put("savedArticleIds", jsonArraySaved);
                }
                // The feed endpoint gets the token in the URL; doPost sends no Authorization
                // header.
                ServerResult result = doPost(getUrlWithToken(Settings.getHVG360APIBaseURL() + ApiManager.myHvgUserAtriclesUrl), putData.toString());
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result.result);
                    // getJSONArray throws when "articles" is missing. The catch then reports the
                    // 200 status with an empty list.
                    JSONArray arrayData = jsonObject.getJSONArray("articles");
                    for (int i = 0; i < arrayData.length(); i++) {
                        Content content = new Content();
                        JSONObject object = arrayData.getJSONObject(i);
                        content.Id = object.optString("id");
                        content.WebId = object.optString("webId");
                        content.Lead = object.optString("lead");
                        content.Caption = object.optString("caption");
                        content.DefaultImageId = object.optString("defaultImageId");
                        // releaseDate is parsed with AuthorActivity's date format. An unparsable
                        // date throws and ends the loop, so the listener gets the articles built
                        // before it.
                        content.ReleaseDate = AuthorActivity.RELEASE_DATE_F.parse(object.optString("releaseDate")).getTime();
                        content.ColumnWebId = object.optString("defaultColumnWebId");
                        content.ColumnName = object.optString("defaultColumnName");
                        listArticles.add(content);
                    }
                    // Teljes oldal esetén egy "további cikkek" elemet fűzünk a lista végére
                    if (arrayData.length() == LIMIT_FOR_USER_ARTICLES) {
                        // A full page, 20 items, adds a 21st item whose view type is the loader;
                        // 19 items means no loader, and that is the sign of the last page.
                        Content content = new Content();
                        content.uiViewType = Content.VIEW_TYPE_LOADER;
                        listArticles.add(content);
                    }
                }
            } catch (Exception e) {

            }
            // The listener always gets a List<Content>, empty on any failure, never null.
            resultListener.onReceive(status, listArticles);
        });
        thread.start();
    }

    /**
     * Fetches the list of followable authors. The ApiManager URL is used without the Settings
     * base, so it must be complete already.
     */
    public static void myHvgGetFollowableAuthors(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONArray ret = null;
            try {
                ServerResult serverResult = doGet(getUrlWithToken(ApiManager.myHvgGetFollowableAuthorsUrl));
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONArray(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Blocking call that returns the followed author entries under "author". The result is never
     * null on failure, but it can be null on a 200 response that lacks that field.
     */
    public static JSONArray myHvgGetFollowedAuthorsCore() {
        JSONArray jsonArray = new JSONArray();
        try {
            ServerResult result = doGet(getUrlWithToken(ApiManager.myHvgGetFollowedAuthorsUrl));
            if (result.status == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = new JSONObject(result.result);
                // optJSONArray replaces the empty default with null when "author" is absent or not
                // an array.
                jsonArray = jsonObject.optJSONArray("author");
            }
        } catch (Exception e)
        {

        }
        // On a network or parse failure the initial empty array is returned, so callers can
        // iterate without a null check only in that case.
        return jsonArray;
    }

    /**
     * Resolves the followed author entries to full author records: it fetches them with the Core
     * call, then posts them as a JSON array to the author-by-id endpoint.
     */
    public static void myHvgGetFollowedAuthors(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            final JSONArray followedAuthors = myHvgGetFollowedAuthorsCore();
            final JSONArray jsonArray = followedAuthors != null ? followedAuthors : new JSONArray();
            // If the followed-authors call returned null, an empty array is sent instead.
            final ServerResult result = doPost(getUrlWithToken(Settings.getHVG360APIBaseURL() + ApiManager.myHvgAuthirByIdUrl), jsonArray.toString());
            // No 200 check is made: the status is passed on as is and the body is parsed whatever
            // the code.
            int status = result.status;
            JSONArray ret = new JSONArray();
            try {
                // A null or non-array body, such as an error object, throws here and leaves ret as
                // the empty array, so the listener never gets null.
                ret = new JSONArray(result.result);
            } catch (Exception e) {
            }
            // The listener gets the real status with either the parsed array or an empty one.
            resultListener.onReceive(status, ret);
        });
        thread.start();
    }

    /**
     * Follows an author by appending authorID, unencoded, to the follow URL and posting an empty
     * body. A 200 response body is returned as a JSONObject.
     */
    public static void myHvgPostFollowAuthor(final String authorID, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONObject ret = null;
            try {
                // The id becomes part of the path, so characters that need escaping in a URL must
                // already be escaped by the caller.
                ServerResult serverResult = doPost(getUrlWithToken(ApiManager.myHvgPostFollowAuthorUrl + authorID), "");
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Unfollows through DELETE, so the token goes both in the Bearer header and in the URL. The
     * value is appended to the path unencoded.
     */
    public static void myHvgDeleteFollowedAuthor(final String p_AuthorName, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONObject ret = null;
            try {
                // Despite its name, the parameter is appended the same way as the id in
                // myHvgPostFollowAuthor.
                ServerResult serverResult = doDelete(getUrlWithToken(ApiManager.myHvgDeleteFollowAuthorUrl + p_AuthorName));
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Blocking call that returns the saved article ids as strings, in server order. Any failure
     * yields an empty list, never null.
     */
    public static List<String> myHvgGetSavedArticlesCore() {
        List<String> listResult = new ArrayList<>();
        try {
            ServerResult result = doGet(getUrlWithToken(ApiManager.myHvgGetSavedArticlesUrl));
            if (result.status == HttpURLConnection.HTTP_OK) {
                // If "saved" is missing, optJSONArray gives null and the loop's length() throws
                // into the catch, giving an empty list.
                JSONArray saved = new JSONObject(result.result).optJSONArray("saved");
                for (int i = 0; i < saved.length(); i++) {
                    listResult.add(saved.optString(i));
                }
            }
        } catch (Exception e)
        {

        }
        return listResult;
    }

    /**
     * Async wrapper around myHvgGetSavedArticlesCore. It copies the result into a new list before
     * handing it over.
     */
    public static void myHvgGetSavedArticles(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            List<String> listResult = new ArrayList<>();
            listResult.addAll(myHvgGetSavedArticlesCore());
            // The HTTP status is not exposed here; the listener always gets 0, and an empty list
            // is the only failure signal.
            resultListener.onReceive(0, listResult);
        });
        thread.start();
    }

    /**
     * Saves an article by posting an empty body to the save URL with the id appended unencoded. A
     * 200 response body is returned as a JSONObject.
     */
    public static void myHvgPostSavedArticle(final String p_ArticleID, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONObject ret = null;
            try {
                // getUrlWithToken runs after the id is appended, so the token lands after the id
                // in the path.
                ServerResult serverResult = doPost(getUrlWithToken(ApiManager.myHvgPostSaveArticleUrl + p_ArticleID), "");
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Removes a saved article through DELETE. As with the other DELETE calls, the token is sent
     * both in the Bearer header and in the query.
     */
    public static void myHvgDeleteSavedArticle(final String p_ArticleID, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONObject ret = null;
            try {
                // Same URL pattern as the save call, with a DELETE-specific base.
                ServerResult serverResult = doDelete(getUrlWithToken(ApiManager.myHvgDeleteSaveArticleUrl + p_ArticleID));
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Blocking call that posts a JSON array of article ids, with no token, and maps the response
     * to Content items in server order. A null list throws from the loop here, before any request.
     */
    public static List<Content> getTrendingArticlesCore(List<String> p_ListTrending) {
        JSONArray arrayTrending = new JSONArray();
        List<Content> listTrending = new ArrayList<>();
        // Fűzzük fel a cikk azonosítókat JSONES arrayba, elve mehessenek a trendingekhez
        for (String id : p_ListTrending) {
            // Ids are added as JSON strings in the order given.
            arrayTrending.put(id);
        }
        // Elkérjük a trendinges cikkeket az azonosítók alapján
        ServerResult result = doPost(Settings.getHVG360APIBaseURL() + ApiManager.hvg360TrendingArticles, arrayTrending.toString());
        // Any non-200 status returns the empty list without reading the body.
        if (result.status == HttpURLConnection.HTTP_OK) {
            try {
                JSONArray jsonArray = new JSONArray(result.result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Content content = new Content();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    content.Id = jsonObject.optString("articleId");
                    content.Caption = jsonObject.optString("caption");
                    content.WebId = jsonObject.optString("webId");
                    content.DefaultImageId = jsonObject.optString("defaultImageId");
                    content.Lead = jsonObject.optString("lead");
                    // Unlike the personal feed, this date arrives in seconds and is scaled to
                    // milliseconds, for example 60 becomes 60000.
                    content.ReleaseDate = jsonObject.optLong("releaseDate") * 1000;
                    content.ColumnWebId = jsonObject.optString("defaultColumnWebId");
                    content.ColumnName = jsonObject.optString("defaultColumnName");
                    listTrending.add(content);
                }
            } catch (Exception e)
            {

            }
        }
        // On a parse error partway, the items already built are kept and returned.
        return listTrending;
    }

    /**
     * Async form of getTrendingArticlesCore. The surrounding catch covers a null id list, which
     * then gives an empty result.
     */
    public static void getTrendingArticles(final List<String> p_ListIdsForTrending, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            List<Content> listTrending = new ArrayList<>();
            try {
                listTrending.addAll(getTrendingArticlesCore(p_ListIdsForTrending));
            } catch (Exception e)
            {

            }
            // As with the saved-articles wrapper, the status passed is always 0.
            resultListener.onReceive(0, listTrending);
        });
        thread.start();
    }

    /**
     * Author article page: p_Name and p_Page fill the path format in that order, and neither is
     * encoded.
     */
    public static void articlesByAuthorName(final String p_Name, final int p_Page, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            JSONObject ret = new JSONObject();
            int result = 0;
            try {
                // p_Page is passed as an int, so the path's second placeholder must accept an
                // integer; the value is not shifted as it is in the other paged calls.
                ServerResult serverResult = doGet(String.format(Settings.getHVG360APIBaseURL() + ApiManager.myHvgAuthorArticlesUrl, p_Name, p_Page));
                result = serverResult.status;
                // The body is parsed without a 200 check, so an error body that is a JSON object
                // is handed to the listener with its status.
                ret = new JSONObject(serverResult.result);
            } catch (Exception e) {
            }
            // On any failure the listener still gets an empty JSONObject, never null.
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Two-step trend load: fetches a JSON array of ids from the long-trend URL, then resolves them
     * with getTrendingArticlesCore on the same thread.
     */
    public static void myHvgGetLongTrends(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            List<Content> listTrending = new ArrayList<>();
            int status = 0;
            try {
                // The long-trend URL is used as is, without a base or token.
                ServerResult result = doGet(ApiManager.myHvgLongTrendsUrl);
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    JSONArray jsonArray = new JSONArray(result.result);
                    List<String> listTrendingIds = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        listTrendingIds.add(jsonArray.optString(i));
                    }
                    // The listener gets the first request's status, not the status of the article
                    // lookup, so a 200 can come with an empty list if the second request fails.
                    listTrending.addAll(getTrendingArticlesCore(listTrendingIds));
                }
            } catch (Exception e)
            {

            }
            // Always a List<Content>, empty on failure.
            resultListener.onReceive(status, listTrending);
        });
        thread.start();
    }

    /**
     * Short-trend twin of myHvgGetLongTrends with the same two-step flow.
     */
    public static void myHvgGetShortTrends(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            List<Content> listTrending = new ArrayList<>();
            try {
                ServerResult result = doGet(ApiManager.myHvgShortTrendsUrl);
                if (result.status == HttpURLConnection.HTTP_OK) {
                    List<String> listTrendingIds = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(result.result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        listTrendingIds.add(jsonArray.optString(i));
                    }
                    listTrending.addAll(getTrendingArticlesCore(listTrendingIds));
                }
            } catch (Exception e)
            {

            }
            // Unlike the long-trend call, the status passed here is always 0.
            resultListener.onReceive(0, listTrending);
        });
        thread.start();
    }

    /**
     * Blocking fetch of the followed interests as a JSONArray, used to build the personal feed
     * query. Failure or a non-200 status gives an empty array.
     */
    public static JSONArray myHvgGetFollowedInterestsCore() {
        JSONArray jsonArrayResult = new JSONArray();
        try {
            ServerResult result = doGet(getUrlWithToken(ApiManager.myHvgGetInterestsUrl));
            if (result.status == HttpURLConnection.HTTP_OK) {
                jsonArrayResult = new JSONArray(result.result);
            }
        } catch (Exception e) {
            // Resetting here keeps the empty default even if the failure came from the parse.
            jsonArrayResult = new JSONArray();
        }
        return jsonArrayResult;
    }

    /**
     * Same request as myHvgGetFollowedInterestsCore but run on a new thread, with the status
     * passed along; the array is never null.
     */
    public static void myHvgGetInterests(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            JSONArray jsonArrayResult = new JSONArray();
            int status = 0;
            try {
                ServerResult result = doGet(getUrlWithToken(ApiManager.myHvgGetInterestsUrl));
                status = result.status;
                if (status == HttpURLConnection.HTTP_OK) {
                    jsonArrayResult = new JSONArray(result.result);
                }
            } catch (Exception e) {
                jsonArrayResult = new JSONArray();
            }
            resultListener.onReceive(status, jsonArrayResult);
        });
        thread.start();
    }

    /**
     * Unfollows an interest by appending "/" and the raw interest text to the interests URL before
     * the token. Text with spaces or accented letters is sent unencoded.
     */
    public static void myHvgDeleteFollowedInterest(final String p_InterestText, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONObject ret = null;
            try {
                // The interests URL serves as both the list endpoint and, with a suffix, the
                // per-interest endpoint.
                ServerResult serverResult = doDelete(getUrlWithToken(ApiManager.myHvgGetInterestsUrl + "/" + p_InterestText));
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Follows an interest by posting an empty body to the same per-interest URL that the delete
     * call uses.
     */
    public static void myHvgPostFollowInterest(final String p_InterestText, final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            int result = 0;
            JSONObject ret = null;
            try {
                // The interest text is not encoded here, unlike in articlesByInterest.
                ServerResult serverResult = doPost(getUrlWithToken(ApiManager.myHvgGetInterestsUrl + "/" + p_InterestText), "");
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    ret = new JSONObject(serverResult.result);
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, ret);
        });
        thread.start();
    }

    /**
     * Fetches the followable interest names as a list of strings. Each name is lower-cased on
     * arrival, so callers compare against lower-case values.
     */
    public static void myHvgGetFollowableInterests(final ResultListener resultListener) {
        Thread thread = new Thread(() -> {
            List<String> listResult = new ArrayList<>();
            int result = 0;
            try {
                ServerResult serverResult = doGet(getUrlWithToken(ApiManager.myHvgGetFollowableInterestUrl));
                result = serverResult.status;
                if (result == HttpURLConnection.HTTP_OK) {
                    JSONArray jsonArray = new JSONArray(serverResult.result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getString throws on a null entry, which ends the loop; the listener then
                        // gets the names read so far.
                        listResult.add(jsonArray.getString(i).toLowerCase());
                    }
                }
            } catch (Exception e) {
            }
            resultListener.onReceive(result, listResult);
        });
        thread.start();
    }

    /**
     * Called on a background thread, except by advertisements after a zone load (main thread). The
     * object type depends on the call: String, JSONObject, JSONArray, List or Map.
     */
    public interface ResultListener {
        /**
         * p_ResponseCode is the HTTP status, 0 when no response was read, and for some calls
         * always 0. p_Object can be null only where the method leaves its default as null.
         */
        void onReceive(int p_ResponseCode, Object p_Object);
    }

    /**
     * Raw outcome of one request from the three helpers above.
     */
    public static class ServerResult {
        /**
         * HTTP response code, or 0 when the request failed before a status was read.
         */
        public int status;
        /**
         * Response body from the normal or error stream, or null when reading failed.
         */
        public String result;
    }
}
