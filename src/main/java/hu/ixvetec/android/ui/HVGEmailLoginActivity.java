/*
 * Shows an email-and-password login screen and sends the entered credentials through
 * HVG360Manager.login. Links lead to the password reminder and, replacing this screen, to
 * registration. While the request runs, the login button is hidden and a progress bar shows. The
 * listener moves back to the UI thread, where a non-empty string result counts as success: it
 * records a statistics event, calls identifyCustomerIOUser and finishes with
 * RESULT_LOGIN_SUCCCESS. Any other result brings the button back, and only a 401 code shows a
 * message.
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

public class HVGEmailLoginActivity extends AppCompatActivity {

    /**
     * Result code set on success. HVGLoginActivity also passes this same value as its request code
     * when it starts this screen, and checks it in onActivityResult.
     */
    public static final int RESULT_LOGIN_SUCCCESS = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hvg_email_login);

        ((TextView) findViewById(R.id.title)).setTypeface(HVGApplication.PT_SANS);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HVGEmailLoginActivity.this.finish();
            }
        });

        final EditText email = findViewById(R.id.email);
        email.setTypeface(HVGApplication.ROBOTO);

        final EditText password = findViewById(R.id.password);
        password.setTypeface(HVGApplication.ROBOTO);

        Functions.setUpPassword(password, (ImageView) findViewById(R.id.password_eye));

        TextView passwordReminder = findViewById(R.id.password_reminder);
        passwordReminder.setTypeface(HVGApplication.ROBOTO);
        passwordReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Functions.hideKeyboard(HVGEmailLoginActivity.this);
                Intent i = new Intent(HVGEmailLoginActivity.this, HVGPasswordReminderActivity.class);
                HVGEmailLoginActivity.this.startActivity(i);
            }
        });

        TextView regInfo = findViewById(R.id.reg_info);
        TextView registerButton = findViewById(R.id.btn_register);

        regInfo.setTypeface(HVGApplication.ROBOTO);
        registerButton.setTypeface(HVGApplication.ROBOTO);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen finishes before registration starts, so pressing back on the
                // registration screen does not return here.
                HVGEmailLoginActivity.this.finish();
                Intent intent = new Intent(HVGEmailLoginActivity.this, HVGEmailRegistrationActivity.class);
                HVGEmailLoginActivity.this.startActivity(intent);
            }
        });

        final TextView error = findViewById(R.id.error);
        error.setTypeface(HVGApplication.ROBOTO);

        final ProgressBar progressBar = findViewById(R.id.progress_bar);

        final Button login = findViewById(R.id.btn_login);
        login.setTypeface(HVGApplication.ROBOTO_BOLD);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Functions.hideKeyboard(HVGEmailLoginActivity.this);
                // Hides any error from an earlier attempt before the fields are checked again.
                error.setVisibility(View.GONE);

                final String emailText = email.getText().toString();
                final String passwordText = password.getText().toString();
                // Only emptiness is checked here, not format: "" shows the email format error and
                // stops, while "a" passes on to the password check.
                if (TextUtils.isEmpty(emailText)) {
                    error.setText(R.string.email_format_error);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                if (TextUtils.isEmpty(passwordText)) {
                    error.setText(R.string.password_error);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                // INVISIBLE rather than GONE keeps the button's space in the layout while the
                // progress bar shows, and an invisible button takes no second tap during the
                // request.
                login.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                HVG360Manager.login(emailText, passwordText, new HVG360Manager.ResultListener() {
                    @Override
                    public void onReceive(final int responseCode, final Object result) {
                        // The listener may be called off the main thread, so every view change is
                        // posted with runOnUiThread.
                        HVGEmailLoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success is judged only by a non-empty String result. The cast
                                // expects a String or null, and null counts as failure because
                                // TextUtils.isEmpty(null) is true.
                                if (!TextUtils.isEmpty((String) result)) {
                                    StatisticsManager.sendEvent(HVGEmailLoginActivity.this, "Login", "email");
                                    HVGApplication.identifyCustomerIOUser();

                                    // The result is set before finish so that the starting
                                    // activity receives it.
                                    HVGEmailLoginActivity.this.setResult(RESULT_LOGIN_SUCCCESS);
                                    HVGEmailLoginActivity.this.finish();
                                } else {
                                    login.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    // Only 401 sets a message. Any other failure just brings the
                                    // button back, and the error view stays hidden from the start
                                    // of the click.
                                    if (responseCode == 401) {
                                        error.setText(R.string.login_401);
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
