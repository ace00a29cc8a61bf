/*
 * Replaces the action bar's title, logo and home icons with the inflated header layout, whose back
 * button is made visible and simply finishes the activity.
 */
package hu.ixvetec.android.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import hu.ixvetec.android.R;

public class SubscribesActivity extends AppCompatActivity {



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		// Custom display has to be enabled, or the view passed to setCustomView is not shown.
		actionBar.setDisplayShowCustomEnabled(true);

		View v = getLayoutInflater().inflate(R.layout.header, null);
		actionBar.setCustomView(v);

        v.findViewById(R.id.nav_btn_back).setVisibility(View.VISIBLE);
        v.findViewById(R.id.nav_btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SubscribesActivity.this.finish();
            }
        });
	}

}
