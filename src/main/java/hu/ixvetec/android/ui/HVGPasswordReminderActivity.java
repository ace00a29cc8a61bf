/*
 * Checks the email format locally first, so a malformed address never reaches
 * HVG360Manager.passwordReminder. While the request runs, the button is hidden and a progress bar
 * shows. The result arrives off the main thread and is switched back to it before any view
 * changes. Cancel simply finishes the screen.
 */
package hu.ixvetec.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.HVG360Manager;

/**
 * Asks for the email address and sends a password reminder request for it. A 2xx status counts
 * as sent: a dialog says so and closes the screen; any other status shows an error and the
 * button comes back for another try.
 */
public class HVGPasswordReminderActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hvg_password_reminder);

        ((TextView) findViewById(R.id.title)).setTypeface(HVGApplication.PT_SANS);

        findViewById(R.id.cancel).setOnClickListener(v -> finish());

        final EditText email = findViewById(R.id.email);
        email.setTypeface(HVGApplication.ROBOTO);

        final TextView error = findViewById(R.id.error);
        error.setTypeface(HVGApplication.ROBOTO);

        final ProgressBar progressBar = findViewById(R.id.progress_bar);

        final Button send = findViewById(R.id.btn_send);
        send.setTypeface(HVGApplication.ROBOTO_BOLD);
        send.setOnClickListener(view -> {
            // Hides the keyboard so the error text or result dialog is not covered.
            Functions.hideKeyboard(this);
            // Clears the previous attempt's error before checking again.
            error.setVisibility(View.GONE);

            final String emailText = email.getText().toString();
            if (!Functions.isEmailValid(emailText)) {
                error.setText(R.string.email_format_error);
                error.setVisibility(View.VISIBLE);
                return;
            }

            // INVISIBLE keeps the button's space in the layout while stopping a second tap from
            // sending another request.
            send.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // The listener runs on the request's thread, so the views are changed on the UI
            // thread.
            HVG360Manager.passwordReminder(emailText, (responseCode, result) -> runOnUiThread(() -> {
                // Skips all view work if the screen was closed, for example by cancel, while the
                // request ran.
                if (isFinishing()) return;
                progressBar.setVisibility(View.GONE);
                // Any status from 200 to 299 counts as success, e.g. 204 passes and 400 does not.
                if (responseCode >= 200 && responseCode < 300) {
                    // Not cancelable, so the screen closes only through the OK button's finish.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_information)
                            .setMessage(R.string.password_reminder_sent)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_ok, (dialog, which) -> finish())
                            .show();
                } else {
                    // The button comes back only on failure, allowing another try with the same or
                    // a corrected address.
                    send.setVisibility(View.VISIBLE);
                    error.setText(R.string.password_reminder_error);
                    error.setVisibility(View.VISIBLE);
                }
            }));
        });
    }
}
