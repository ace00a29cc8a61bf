/*
 * Builds its form in code and pre-fills the fields with the current Settings values. On save, the
 * trimmed values are written back, the URLs are set up again, and the whole task restarts from
 * SplashScreenActivity. That restart is why nothing built from the old settings survives: the
 * splash screen loads everything again.
 */
package hu.ixvetec.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.data.ApiManager;
import hu.ixvetec.android.data.Settings;

/**
 * Developer settings, opened from the password dialog of SettingsFeedback: the settings JSON URL,
 * the API key and the test push switch. Saving stores them in Settings and starts the app again
 * from the splash screen, which downloads the settings from the new URL. The push switch is read
 * when the application process starts, so it applies from the next process start.
 */
public class DeveloperActivity extends AppCompatActivity {

    /**
     * Set by Settings.SettingsAsyncTask: true when the last settings download or its parsing
     * failed. MainActivity then offers the developer dialog again for a non-default URL.
     */
    public static boolean settingsError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Fejlesztői mód");

        // 16 dp padding, converted for the screen density.
        int p = Functions.getDip(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(p, p, p, p);

        TextView urlLabel = new TextView(this);
        urlLabel.setText("Settings JSON URL (üresen az alapértelmezett)");
        layout.addView(urlLabel);
        final EditText settingsUrl = new EditText(this);
        // Pre-filled with the current values, so saving unchanged fields keeps them.
        settingsUrl.setText(Settings.getSettingsUrl());
        layout.addView(settingsUrl);

        TextView apiKeyLabel = new TextView(this);
        apiKeyLabel.setText("API Key (üresen az alapértelmezett)");
        layout.addView(apiKeyLabel);
        final EditText apiKey = new EditText(this);
        apiKey.setText(Settings.getApiKey());
        layout.addView(apiKey);

        final CheckBox testPush = new CheckBox(this);
        testPush.setText("Teszt push (a következő indítástól)");
        testPush.setChecked(Settings.getIsTestPush());
        layout.addView(testPush);

        Button save = new Button(this);
        save.setText("Mentés");
        save.setOnClickListener(v -> {
            // An empty field is stored as "", which the Settings getters read as "use the default".
            Settings.setSettingsUrl(settingsUrl.getText().toString().trim());
            Settings.setApiKey(apiKey.getText().toString().trim());
            Settings.setIsTestPush(testPush.isChecked());
            // Runs after the three setters, so it sees the values just saved.
            ApiManager.setUpURLsFromSettings();

            Intent intent = new Intent(this, SplashScreenActivity.class);
            // CLEAR_TASK drops every open screen built from the old settings. Android only honours
            // it together with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Closes this screen as well, so Back cannot return to the form.
            finish();
        });
        layout.addView(save);

        // The scroll view keeps the save button reachable when the keyboard or a small screen
        // covers part of the form.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }
}
