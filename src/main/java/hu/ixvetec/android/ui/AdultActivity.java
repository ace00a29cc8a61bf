/*
 * Shows a warning screen before adult content: a WebView renders the localized description
 * followed by a link to a filter program. The yes button returns the "url" extra the activity was
 * started with, as its result with RESULT_OK. The no button just finishes without setting a
 * result.
 */
package hu.ixvetec.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import hu.ixvetec.android.R;

public class AdultActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.adult_screen);
		String desc = getString(R.string.adultscreen_descreption);
		// The trailing space separates the description from the link text appended after it.
		desc = desc + " ";

		// Requires the starting intent to carry extras with a "url" entry; getExtras() is
		// dereferenced without a check.
		final String url = getIntent().getExtras().getString("url");
		((WebView) findViewById(R.id.desc_textview)).loadDataWithBaseURL(null,
                "<center><strong>Figyelem! </strong>" + desc + "<a href=\"http://mte.hu/gyermekbarat-internet/\">sz\u0171r\u0151programot</a>.</center>",
                "text/html", "utf-8", null);

		Button btnYes = (Button) findViewById(R.id.btnYes);
		Button btnNo = (Button) findViewById(R.id.btnNo);

		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A fresh intent carries the url back so the caller can open it after
				// confirmation.
				Intent intent = new Intent();
				intent.putExtra("url", url);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
