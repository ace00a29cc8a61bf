/*
 * Static helpers used by the app's screens: dp-to-pixel sizing and a toolbar offset taken from the
 * theme, soft-keyboard and password-visibility control, HTML entity decoding and a toolbar title
 * with an inline icon, and e-mail syntax checks. It also reads a stream into text, writes WebView
 * cookies and opens a dialog that hosts a web page. No instance state is kept. Several helpers
 * read resources or preferences through HVGApplication.getStaticApplicationContext(), so that
 * context must be available when they run. setHvg360Title builds on htmlDecode and getDip, and
 * setUpToolbarLayout uses getDip for its offset.
 */
package hu.ixvetec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class Functions {
    /**
     * Decodes twice, so an entity that was escaped twice comes out as plain text, e.g. "&amp;amp;"
     * becomes "&amp;" and then "&". Null or empty input returns "" rather than null.
     */
    public static String htmlDecode(String str) {
        if (TextUtils.isEmpty(str)) return "";
        return Html.fromHtml(Html.fromHtml(str).toString()).toString();
    }

    /**
     * Acts only below API 29: it pushes the view down with a top margin equal to the theme's
     * action bar height less 8 dp, and from API 29 on it leaves the layout alone. The view must
     * already have FrameLayout.LayoutParams. Another params type, a null view or any other failure
     * is caught and ignored, so the margin stays as it was.
     */
    public static void setUpToolbarLayout(final View view, Activity activity) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                int[] attrs = new int[]{android.R.attr.actionBarSize};
                TypedArray ta = activity.getTheme().obtainStyledAttributes(attrs);
                // getDimension returns pixels. With a 56 dp action bar at density 2.0 that is 112
                // px, minus getDip(activity, 8) = 16 px, giving a 96 px top margin.
                int actionBarSize = (int) ta.getDimension(0, 0f) - Functions.getDip(activity, 8);
                // A TypedArray must be recycled once read so the theme can reuse it.
                ta.recycle();
                lp.setMargins(0, actionBarSize, 0, 0);
                view.setLayoutParams(lp);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Converts i dp to pixels using the screen density and truncates toward zero. For example, 16
     * dp at density 2.625 gives 42.0 and so 42 px, while 1 dp at density 0.75 gives 0.75 and so 0.
     */
    public static int getDip(Context context, int i) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, context.getResources().getDisplayMetrics());
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        // Focus is requested first so the input method attaches to this field. SHOW_IMPLICIT marks
        // the request as not made directly by the user.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so the method returns without
        // doing anything.
        if (activity.getCurrentFocus() == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isEmailValid(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(target).matches();
        }
    }


    /**
     * Shows the password in plain text only while the icon is held down: a press switches to
     * visible-password input, and a release or cancel switches back. Both branches return true,
     * which consumes ACTION_DOWN; that is what lets this listener receive the later ACTION_UP or
     * ACTION_CANCEL.
     */
    public static void setUpPassword(final EditText editText, final ImageView showPassword) {
        showPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // setInputType can replace the typeface (password variations switch to
                    // monospace) and move the cursor. The font and selection end are therefore
                    // captured first and restored after the switch.
                    Typeface tempFont = editText.getTypeface();
                    int selectionEnd = editText.getSelectionEnd();
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editText.setTypeface(tempFont);
                    editText.setSelection(selectionEnd);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    Typeface tempFont = editText.getTypeface();
                    int selectionEnd = editText.getSelectionEnd();
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setTypeface(tempFont);
                    editText.setSelection(selectionEnd);
                    return true;
                }
                // Moves and any other actions are not handled, so the event passes on.
                return false;
            }
        });
    }

    /**
     * Shows the decoded title preceded by a 16 dp icon that sits on the text baseline.
     */
    public static void setHvg360Title(TextView toolbarTitle, String title) {
        Drawable hvg360Icon = toolbarTitle.getContext().getResources().getDrawable(R.drawable.hvg360_title_circle_green);
        int iconSize = getDip(toolbarTitle.getContext(), 16);
        hvg360Icon.setBounds(0, 0, iconSize, iconSize);
        // The text starts with two spaces. The span covers only index 0, so the first space is
        // drawn as the icon and the second leaves a gap. For "News" the text is "  News", with the
        // icon at position 0.
        SpannableString spannableString = new SpannableString("  " + Functions.htmlDecode(title));
        ImageSpan imageSpan = new ImageSpan(hvg360Icon, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbarTitle.setText(spannableString);
    }

    /**
     * Writes WebView cookies for three hosts. Each host gets four separate setCookie calls: token,
     * Domain, platform and Secure. A null or empty token is written as the literal two-character
     * value ''.
     */
    public static void setCookies(String token) {
        CookieManager cookieManager = CookieManager.getInstance();
        // This setting applies to every WebView in the app, not just one.
        cookieManager.setAcceptCookie(true);


        if (TextUtils.isEmpty(token)) {
            cookieManager.setCookie("https://.portal.example", "token=''");
            cookieManager.setCookie("https://.portal.example", "Domain=.portal.example");
            cookieManager.setCookie("https://.portal.example", "platform=android");
            cookieManager.setCookie("https://.portal.example", "Secure");

            cookieManager.setCookie("https://m.portal.example", "token=''");
            cookieManager.setCookie("https://m.portal.example", "Domain=m.portal.example");
            cookieManager.setCookie("https://m.portal.example", "platform=android");
            cookieManager.setCookie("https://m.portal.example", "Secure");

            cookieManager.setCookie("https://portal.example", "token=''");
            cookieManager.setCookie("https://portal.example", "Domain=portal.example");
            cookieManager.setCookie("https://portal.example", "platform=android");
            cookieManager.setCookie("https://portal.example", "Secure");
        } else {

            cookieManager.setCookie("https://.portal.example", "token=" + token);
            cookieManager.setCookie("https://.portal.example", "Domain=.portal.example");
            cookieManager.setCookie("https://.portal.example", "platform=android");
            cookieManager.setCookie("https://.portal.example", "Secure");

            cookieManager.setCookie("https://m.portal.example", "token=" + token);
            cookieManager.setCookie("https://m.portal.example", "Domain=m.portal.example");
            cookieManager.setCookie("https://m.portal.example", "platform=android");
            cookieManager.setCookie("https://m.portal.example", "Secure");

            cookieManager.setCookie("https://portal.example", "token=" + token);
            cookieManager.setCookie("https://portal.example", "Domain=portal.example");
            cookieManager.setCookie("https://portal.example", "platform=android");
            cookieManager.setCookie("https://portal.example", "Secure");
        }

        // When the boolean resource read here is true for this build, one more marker cookie is
        // set on four hosts, including a subdomain not covered above.
        if (HVGApplication.getStaticApplicationContext().getResources().getBoolean(R.bool.huawei)) {
            cookieManager.setCookie("https://portal.example", "huawei=X");
            cookieManager.setCookie("https://.portal.example", "huawei=X");
            cookieManager.setCookie("https://m.portal.example", "huawei=X");
            cookieManager.setCookie("https://app.portal.example", "huawei=X");
        }

        // flush writes the cookies to persistent storage now rather than at a later time.
        cookieManager.flush();
    }

    private static final int BUFFER_SIZE = 32768;

    /**
     * Reads the whole stream into memory and returns it decoded as UTF-8 text, not as bytes. Any
     * read or decoding failure is logged and returns null. The input stream is closed in every
     * case, so callers cannot reuse it afterwards.
     */
    public static String getBytes(InputStream bis) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int result = bis.read(buffer, 0, buffer.length);
            // read returns -1 only at end of stream. A 70000-byte stream arrives in chunks of at
            // most 32768 bytes, such as 32768 + 32768 + 4464, though any single read may return
            // fewer.
            while (result > -1) {
                buf.write(buffer, 0, result);
                result = bis.read(buffer, 0, buffer.length);
            }
            buf.flush();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) {
            Log.e("HVG360", "There was an error during reading bytes from input stream", e);
            return null;
        } finally {
            closeInputStream(bis, "");
            closeOutputStream(buf, "");
        }
    }

    /**
     * Closes the stream if it is non-null and logs any IOException instead of throwing it, so
     * cleanup in a finally block cannot replace the method's result.
     */
    private static void closeInputStream(InputStream in, String message) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.e("HVG360", message, e);
            }
        }
    }

    private static void closeOutputStream(OutputStream out, String message) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e("HVG", message, e);
            }
        }
    }

    public static void showPurchaseDialog(final Activity activity, String token) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setCancelable(true);
        // The dialog is created before its content view is set; AlertDialog.setView takes effect
        // as long as the dialog has not yet been shown.
        final AlertDialog dialog = alert.create();
        View view = activity.getLayoutInflater().inflate(R.layout.widget_purchase_info, null, false);
        dialog.setView(view);
        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the subscription page stays in the dialog; other links open externally
                if (!url.equalsIgnoreCase("https://m.portal.example/360/elofizetes?renderheader=false&renderfooter=false")) {
                    // If no app can handle the URL, startActivity throws and the tap is silently
                    // ignored.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    view.loadUrl(url);
                }
                // Returning true tells the WebView that the URL was handled here, so it never
                // navigates on its own.
                return true;
            }
        });
        // The WebView's unmodified user agent is saved under "user_agent" before the app suffix is
        // added. commit writes it synchronously.
        SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("user_agent", Context.MODE_PRIVATE);
        String ua = webView.getSettings().getUserAgentString();
        prefs.edit().putString("user_agent", ua).commit();
        // The appended suffix is sent with every request this WebView makes.
        webView.getSettings().setUserAgentString(ua + " HVGAndroidApp");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Compatibility mode lets the WebView decide which insecure subresources may load on a
        // secure page.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setAllowFileAccess(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This uses the BuildConfig of this package, where Boolean.parseBoolean(null) is
            // false, so content debugging stays off. The setting applies to the whole process, not
            // only this WebView.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The page is loaded before show(), so loading starts while the dialog appears.
        webView.loadUrl("https://m.portal.example/360/elofizetes?renderheader=false&renderfooter=false");
        dialog.show();
    }

    /**
     * Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES counts, so NO and UNDEFINED both
     * return false.
     */
    public static boolean isDarkThemeOn() {
        return (HVGApplication.getStaticApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

}
