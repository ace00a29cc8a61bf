/*
 * Shows an email registration form in which the password is typed twice, and sends it through
 * HVG360Manager.register. The checks run in order (email format, non-empty password, matching
 * repeat), and the first one that fails shows its message and stops. While the request runs, the
 * register button is hidden behind a progress bar. The listener returns to the UI thread and
 * treats a non-empty string result as success: it records a Login/email statistics event, calls
 * identifyCustomerIOUser and opens MainActivity. On failure the button comes back, and only a 409
 * code shows a message.
 */
package hu.ixvetec.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.StatisticsManager;

public class HVGEmailRegistrationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hvg_email_registration);

        ((TextView) findViewById(R.id.title)).setTypeface(HVGApplication.PT_SANS);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HVGEmailRegistrationActivity.this.finish();
            }
        });

        final EditText email = findViewById(R.id.email);
        final EditText password = findViewById(R.id.password);
        final EditText passwordAgain = findViewById(R.id.password_again);
        email.setTypeface(HVGApplication.ROBOTO);
        password.setTypeface(HVGApplication.ROBOTO);
        passwordAgain.setTypeface(HVGApplication.ROBOTO);

        Functions.setUpPassword(password, (ImageView) findViewById(R.id.password_eye));
        Functions.setUpPassword(passwordAgain, (ImageView) findViewById(R.id.password_again_eye));

        final TextView error = findViewById(R.id.error);
        error.setTypeface(HVGApplication.ROBOTO);

        final ProgressBar progressBar = findViewById(R.id.progress_bar);

        final Button register = findViewById(R.id.btn_register);
        register.setTypeface(HVGApplication.ROBOTO_BOLD);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Functions.hideKeyboard(HVGEmailRegistrationActivity.this);
                // Hides an earlier error so that only the message from the current check can
                // appear.
                error.setVisibility(View.GONE);

                final String emailText = email.getText().toString();
                // Format is checked by Functions.isEmailValid here, whereas the login screen only
                // checks for empty text.
                if (!Functions.isEmailValid(emailText)) {
                    error.setText(R.string.email_format_error);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                final String passwordText = password.getText().toString();
                String passwordTextAgain = passwordAgain.getText().toString();

                // An empty password is caught before the match check, so two empty fields show the
                // password error instead of passing as equal.
                if (TextUtils.isEmpty(passwordText)) {
                    error.setText(R.string.password_error);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                // Exact, case-sensitive comparison: "Abc" against "abc" shows the mismatch error.
                if (!passwordText.equals(passwordTextAgain)) {
                    error.setText(R.string.password_again_error);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                // INVISIBLE keeps the layout stable and prevents a second tap while the request is
                // running.
                register.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                // Both the password and its repeat are sent, and they are already known to be
                // equal at this point.
                HVG360Manager.register(emailText, passwordText, passwordTextAgain, new HVG360Manager.ResultListener() {
                    @Override
                    public void onReceive(final int responseCode, final Object result) {
                        // View changes are posted to the UI thread, because the listener may run
                        // on another thread.
                        HVGEmailRegistrationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty result is failure; any non-empty string is
                                // success.
                                if (!TextUtils.isEmpty((String) result)) {
                                    StatisticsManager.sendEvent(HVGEmailRegistrationActivity.this, "Login", "email");
                                    HVGApplication.identifyCustomerIOUser();
                                    // This screen is not finished on success, so it stays in the
                                    // back stack under MainActivity.
                                    startActivity(new Intent(HVGEmailRegistrationActivity.this, MainActivity.class));
                                } else {
                                    register.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    // Only 409 gets a message. Other failures bring the button
                                    // back with no error text.
                                    if (responseCode == 409) {
                                        error.setText(R.string.registration_409);
                                        error.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
