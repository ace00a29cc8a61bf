/*
 * Builds the preferences page of the settings screen. It inflates the layout and binds the
 * front-page spinner, the exit switch and the notification time-limit switch to shared
 * preferences, then fills the push topic lists from a PushSettings object. Push loading runs
 * through two handlers: refreshHandler asks pushSettings to refresh, and the settingsRefreshed
 * callback posts to prefsHandler, which rebuilds the checkable rows through fillPrefconts. Errors
 * swap in a panel with a retry button. Toggling a topic stores it in pushSettings and re-sends
 * every topic as a tag to the push registration, while login state decides whether the profile,
 * logout and account deletion entries are visible.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.welvelin.pushwize.client.android.Pushwize;
import com.welvelin.pushwize.client.android.PushwizeRegistrationEditor;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.AppSharedPref;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.PushSettings;
import hu.ixvetec.android.data.SavedArticlesManager;
import hu.ixvetec.android.data.Settings;
import hu.ixvetec.android.data.StatisticsManager;

import java.util.ArrayList;

public class SettingsPrefsFragment extends Fragment {

    /**
     * Set through setHVG360, possibly before onCreateView has run; it is handed to the font
     * settings view and to the restart intent built in logout.
     */
    private boolean mHVG360;
    /**
     * Becomes true once fillPrefconts has run, so when this instance gets a new view the lists are
     * rebuilt from the loaded settings instead of refreshed again.
     */
    private boolean isSettingsRefreshed = false;
    /**
     * Root of the inflated layout; pushError and fillPrefconts look their views up in it, so they
     * rely on onCreateView having run first.
     */
    private ViewGroup cont;
    /**
     * Created in onCreateView and used afterwards by both handlers, the retry button and the topic
     * click listener.
     */
    private PushSettings pushSettings;
    private MenuFontSettingsView mMenuFontSettingsView;
    private TextView mLogout;
    private TextView mAccountDelete;
    private TextView mProfile;

    /**
     * Field-level copy of the "gcm" preferences, which keep the time-limit switch for the
     * notification code. The listener below writes to the same file through a fresh editor
     * instead of these fields.
     */
    private SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", Activity.MODE_PRIVATE);
    private SharedPreferences.Editor edit = prefs.edit();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        cont = (ViewGroup) inflater.inflate(R.layout.settings_prefs, container, false);
        mMenuFontSettingsView = (MenuFontSettingsView) cont.findViewById(R.id.menuFontSettings);
        mMenuFontSettingsView.setHVG360(mHVG360);

        // This local shadows the prefs field: the "settings" file holds the front page and exit
        // choices, while the time-limit switch reaches the "gcm" file through
        // SettingsPrefsFragment.this.prefs.
        final SharedPreferences prefs = HVGApplication.getStaticApplicationContext().
                getSharedPreferences("settings", Activity.MODE_PRIVATE);

        // The default index comes from the boolean "cimlap" and is used only while no "cimlaplist"
        // is stored; for example, with "cimlap" true and no "cimlaplist", the spinner starts at
        // index 2.
        int cimlaptipus;
        if (prefs.getBoolean("cimlap", false)) {
            cimlaptipus = 2;
        } else {
            cimlaptipus = 1;
        }
        cimlaptipus = prefs.getInt("cimlaplist", cimlaptipus);
        ((Spinner) cont.findViewById(R.id.cimlapvalaszto)).setSelection(cimlaptipus);
        //Idősáv Switch
        ((Checkable) cont.findViewById(R.id.notificationTimeLimit)).setChecked(SettingsPrefsFragment.this.prefs.getBoolean("notificationTimeLimit", false));
        cont.findViewById(R.id.notificationTimeLimit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler flips the checked state itself and then stores the new value; commit
                // writes synchronously, so the value is saved before the click returns.
                Checkable bv = ((Checkable) v);
                boolean value = !bv.isChecked();
                bv.setChecked(value);
                SharedPreferences.Editor e = SettingsPrefsFragment.this.prefs.edit();
                e.putBoolean("notificationTimeLimit", value);
                e.commit();
            }
        });
        //Címlap változtatás
        ((Spinner) cont.findViewById(R.id.cimlapvalaszto)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The raw spinner position is stored, so the saved number is an index into the
                // spinner entries and matches the setSelection call above.
                SharedPreferences.Editor e = prefs.edit();
                e.putInt("cimlaplist", position);
                e.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }
        );
        //Bezárás Switch
        ((Checkable) cont.findViewById(R.id.exitSwitch)).setChecked(prefs.getBoolean("exitSwitcher", false));
        cont.findViewById(R.id.exitSwitch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the time-limit switch, but stored in the "settings" file under
                // "exitSwitcher".
                Checkable bv = ((Checkable) v);
                boolean value = !bv.isChecked();
                bv.setChecked(value);
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("exitSwitcher", value);
                e.commit();
            }
        });

        // A successful refresh schedules a rebuild on prefsHandler 200 ms later; both a settings
        // error and a missing registration show the error panel.
        pushSettings = new PushSettings() {
            @Override
            public void settingsRefreshed() {
                prefsHandler.sendEmptyMessageDelayed(0, 200);
            }

            @Override
            public void settingsError() {
                pushError();
            }

            @Override
            public void notRegistered() {
                pushError();
            }
        };

        // A fresh instance starts a refresh, while a recreated view on an already loaded instance
        // only rebuilds the rows.
        if (isSettingsRefreshed) {
            prefsHandler.sendEmptyMessageDelayed(0, 200);
        } else {
            refreshHandler.sendEmptyMessageDelayed(0, 200);
        }

        mProfile = (TextView) cont.findViewById(R.id.profile);
        mProfile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile page URL is the configured base URL with the current access token
                // appended as the "token" query parameter, and it is opened through a VIEW intent.
                String REQUEST_URL = Settings.getPROFILE_BASE_URL() + "?token=" + AppSharedPref.getInstance().getAccessToken();
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse(REQUEST_URL));
                startActivity(viewIntent);
            }
        });

        mLogout = (TextView) cont.findViewById(R.id.logout);
        mLogout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout happens only from the positive button; cancelling or the negative button
                // just closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setCancelable(true);
                dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        StatisticsManager.sendEvent(getContext(), "Logout", "");
                        // The response code and result are not examined, so logout() runs whatever
                        // the server answers; post runs it on the UI thread of mLogout.
                        HVG360Manager.logout(new HVG360Manager.ResultListener() {
                            @Override
                            public void onReceive(int responseCode, Object result) {
                                mLogout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        logout();
                                    }
                                });
                            }
                        });
                    }
                });
                dialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialog.setTitle(R.string.hvg360_logout_question);
                dialog.create().show();
            }
        });

        mAccountDelete = (TextView) cont.findViewById(R.id.accountDelete);
        mAccountDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setCancelable(true);
                dialog.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only a result equal to 200 shows the "account deleted" dialog and logs
                        // out; any other result leaves the screen unchanged.
                        HVG360Manager.deleteAccount(new HVG360Manager.ResultListener() {
                            @Override
                            public void onReceive(int responseCode, final Object result) {
                                mAccountDelete.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((int) result == 200) {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                            dialog.setCancelable(true);
                                            dialog.setTitle(R.string.hvg360_delete_account_deleted_title);
                                            dialog.setMessage(R.string.hvg360_delete_account_deleted_message);
                                            dialog.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.create().show();
                                            // The dialog is shown first and logout() then restarts
                                            // MainActivity.
                                            logout();
                                        }
                                    }
                                });

                            }
                        });
                    }
                });
                dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialog.setTitle(R.string.hvg360_delete_account_title);
                // The message resource is parsed as HTML, so it may contain markup.
                dialog.setMessage(Html.fromHtml(getString(R.string.hvg360_delete_account_message)));
                dialog.create().show();
            }
        });

        // Initial visibility of the account entries; mLoginChangeListener applies the same rule
        // when the login key changes.
        if (AppSharedPref.getInstance().isLoggedIn()) {
            mLogout.setVisibility(View.VISIBLE);
            mAccountDelete.setVisibility(View.VISIBLE);
            mProfile.setVisibility(View.VISIBLE);
        } else {
            mLogout.setVisibility(View.GONE);
            mAccountDelete.setVisibility(View.GONE);
            mProfile.setVisibility(View.GONE);
        }

        // Both listeners are kept in fields, which keeps them reachable, since SharedPreferences
        // holds its registered listeners only weakly.
        AppSharedPref.getInstance().registerOnSharedPreferenceChangeListener(mLoginChangeListener);
        HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", Activity.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mGCMChangeListener);

        return cont;
    }

    /**
     * Clears the access token and all saved articles, reports the "guest" login status, then
     * starts MainActivity with CLEAR_TOP so activities above it are removed. The HVG360 flag
     * travels along as the "FROM_HVG360_HEADER" extra.
     */
    private void logout() {
        AppSharedPref.getInstance().setAccessToken(null);
        SavedArticlesManager.clearAll();
        Bundle params = new Bundle();
        params.putString("login_status", "guest");
        StatisticsManager.sendEvent(MainActivity.mainActivity, "user_data", params);
        Intent myIntent = new Intent(HVGApplication.getStaticApplicationContext(), MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra("LOGO_CLICK", false);
        myIntent.putExtra("FROM_HVG360_HEADER", mHVG360);
        startActivity(myIntent);
    }

    /**
     * Replaces the topic lists with the error panel. The retry button checks Google Play services:
     * if they are unavailable but the error is user-recoverable, it shows the library's error
     * dialog with request code 9000, and if they are available it refreshes pushSettings, which
     * ends in either settingsRefreshed or this method again.
     */
    public void pushError() {
        cont.findViewById(R.id.push_settings).setVisibility(View.GONE);
        cont.findViewById(R.id.push_error).setVisibility(View.VISIBLE);
        cont.findViewById(R.id.push_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int status = GooglePlayServicesUtil
                        .isGooglePlayServicesAvailable(getActivity());

                // Showing status
                if (status != ConnectionResult.SUCCESS) { // Google Play Services
                    // not available

                    if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                        // Show Error dialog to install Play services
                        Dialog dialog = GooglePlayServicesUtil
                                .getErrorDialog(status, getActivity(), 9000);
                        dialog.show();
                    }
                } else {
                    pushSettings.refresh();
                }
            }
        });
    }

    /**
     * Rebuilds both lists from pushSettings: one CheckedTextView per setting, where group 1 goes
     * to the notifications container and every other group goes to the column container. Both
     * containers are emptied first, so repeated refreshes do not duplicate rows.
     */
    public void fillPrefconts() {
        cont.findViewById(R.id.push_settings).setVisibility(View.VISIBLE);
        cont.findViewById(R.id.push_error).setVisibility(View.GONE);
        isSettingsRefreshed = true;

        if (cont == null) {
            return;
        }

        ArrayList<PushSettings.Setting> settings = pushSettings.getSettings();

        ViewGroup notif = (ViewGroup) cont.findViewById(R.id.notifications);
        ViewGroup rovats = (ViewGroup) cont.findViewById(R.id.columnNotifications);

        notif.removeAllViews();
        rovats.removeAllViews();
        for (PushSettings.Setting s : settings) {
            CheckedTextView t;

            if (s.group == 1) {
                // Inflating with the target parent gives correct layout params without attaching;
                // the row is added further down.
                t = (CheckedTextView) LayoutInflater.from(getActivity()).inflate(R.layout.settings_prefs_list_item, notif, false);
            } else {
                t = (CheckedTextView) LayoutInflater.from(getActivity()).inflate(R.layout.settings_prefs_list_item, rovats, false);
            }
            t.setText(s.name);
            t.setChecked(s.value);
            t.setOnClickListener(click);
            // The tag carries the setting key that the click listener reads back.
            t.setTag(s.key);
            if (s.group == 1) {
                notif.addView(t);
            } else {
                rovats.addView(t);
            }
        }
    }

    /**
     * The handler uses the no-argument constructor, so it runs on the looper of the thread that
     * built the fragment; it skips the rebuild when the activity is gone or finishing, because
     * fillPrefconts inflates with getActivity().
     */
    private Handler prefsHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            fillPrefconts();
        };
    };
    /**
     * Toggles the row, stores the new value in pushSettings, then re-sends the whole tag set.
     * Every setting that is on is added as a tag and every other one is removed, and push is
     * enabled if at least one setting is on. For example, with three settings of which only "a" is
     * on, the listener adds tag a, removes the other two and enables push. Exceptions are printed
     * and swallowed, so the row and pushSettings keep the new value even if the registration
     * update fails.
     */
    public OnClickListener click = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if(v instanceof Checkable) {
                Checkable c = (Checkable) v;
                c.toggle();
                pushSettings.setValue((String) v.getTag(), c.isChecked());

                String key = (String) v.getTag();
                // value is the opposite of the new checked state, so the "hvg360friss_Removed"
                // flag is written when this toggle leaves that row unchecked; apply saves it
                // asynchronously.
                boolean value = !c.isChecked();
                if (key.equals("hvg360friss") && value) {
                    SharedPreferences.Editor edit = HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", Activity.MODE_PRIVATE).edit();
                    edit.putBoolean("hvg360friss_Removed", true);
                    edit.apply();
                }
                try {
                    PushwizeRegistrationEditor editor = Pushwize.getInstance(HVGApplication.getStaticApplicationContext()).editRegistration();
                    boolean enable = false;
                    for (PushSettings.Setting s : pushSettings.getSettings()) {
                        if (s.value) {
                            enable = true;
                            editor.addTag(s.key);
                        } else {
                            editor.removeTag(s.key);
                        }
                    }
                    if(enable){
                        editor.enablePush();
                    }else{
                        editor.disablePush();
                    }
                    editor.commit();
                    Activity mainA = getActivity();
                    // The badge is refreshed only when the host activity is a BaseActivity.
                    if (mainA instanceof BaseActivity) {
                        ((BaseActivity) mainA).refreshBadge();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only starts a refresh; the outcome arrives through the pushSettings callbacks set up in
     * onCreateView.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pushSettings.refresh();
        }
    };

    /**
     * Reacts only when the key compared below changes, and then repeats the visibility rule from
     * onCreateView.
     */
    private OnSharedPreferenceChangeListener mLoginChangeListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if (s.equals("XXXXXX")) {
                if (AppSharedPref.getInstance().isLoggedIn()) {
                    mLogout.setVisibility(View.VISIBLE);
                    mAccountDelete.setVisibility(View.VISIBLE);
                    mProfile.setVisibility(View.VISIBLE);
                } else {
                    mLogout.setVisibility(View.GONE);
                    mAccountDelete.setVisibility(View.GONE);
                    mProfile.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * When "hvg360friss_Added" changes in the "gcm" file, a refresh is scheduled 200 ms later so
     * the lists pick up the new topic.
     */
    private OnSharedPreferenceChangeListener mGCMChangeListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if (s.equals("hvg360friss_Added")) {
                if(refreshHandler != null) {
                    refreshHandler.sendEmptyMessageDelayed(0, 200);
                }
            }
        }
    };

    /**
     * The adapter may call this before onCreateView, so the view is updated only if it exists;
     * otherwise onCreateView applies the stored flag.
     */
    public void setHVG360(boolean value) {
        mHVG360 = value;
        if (mMenuFontSettingsView != null) {
            mMenuFontSettingsView.setHVG360(value);
        }
    }
}
