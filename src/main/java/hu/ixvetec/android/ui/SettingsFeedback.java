/*
 * Shows the app version and a send button that opens an email chooser addressed to the feedback
 * address, with the version in the subject. Holding the same button for five seconds opens a
 * password dialog that leads to DeveloperActivity. The touch listener posts a delayed runnable on
 * ACTION_DOWN and removes it on ACTION_UP, and the runnable calls the static showDeveloperDialog.
 * versionName is set in onCreateView after the listeners are attached and is read only when the
 * button is tapped.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.R;

public class SettingsFeedback extends Fragment {
	/**
	 * Bound to the thread that creates the fragment and used only to time the long press.
	 */
	private Handler handler = new Handler();
	private String versionName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.settings_feedback, container, false);

		view.findViewById(R.id.send).setOnTouchListener(new View.OnTouchListener() { // long press opens developer mode

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A press held for 5000 ms fires the runnable; lifting the finger sooner
					// cancels it.
					handler.postDelayed(runnable, 5000);
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					handler.removeCallbacks(runnable);
				}

				// Returning false lets normal click handling run as well, so a short tap still
				// sends feedback.
				return false;
			}
		});

		view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@magazine.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Magazine Android app visszajelzés (ver.:" + versionName + ")");

				try {
					// The chooser lists apps that handle message/rfc822; if none can be started, a
					// short toast is shown instead of a crash.
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "Nincs telepítva Email kliens", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Kept as the displayed version when the package lookup throws.
		versionName = "Nem érhető el";
		try {
			versionName = getActivity().getPackageManager().getPackageInfo("hu.ixvetec.android", 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		((TextView) view.findViewById(R.id.app_version)).setText(versionName);

		return view;

	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Uses the static MainActivity.sActivity rather than this fragment's activity, and
			// passes false so no error text is shown.
			showDeveloperDialog(MainActivity.sActivity, false);
		}
	};

	/**
	 * Builds the dialog in code as a vertical layout with an optional error text above a password
	 * field; invalidCode set to true adds the text about the settings JSON and API key.
	 */
	public static void showDeveloperDialog(final Activity activity, boolean invalidCode) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setCancelable(true);
		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(activity);

		alert.setPositiveButton("OK", (dialog, which) -> {
            String password = input.getText().toString();
            // Only an exact, case-sensitive match starts DeveloperActivity; any other input just
            // closes the dialog.
            if (password.equals("DEVELOPER_PASSWORD")) {
                activity.startActivity(new Intent(activity, DeveloperActivity.class));
            }
        });
		alert.setTitle("Fejlesztői mód");
		input.setTextColor(activity.getResources().getColor(android.R.color.black));
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		input.setHint("Jelszó");

		if (invalidCode) {
			TextView invCode = new TextView(activity);
			invCode.setGravity(4);
			int p = Functions.getDip(activity,16);
			invCode.setPadding(p,p,p,p);
			invCode.setText("A megadott linken nem található érvényes Settings JSON, vagy az API Key nem megfelelő.");
			layout.addView(invCode);
		}

		layout.addView(input);

		alert.setView(layout);
		alert.create().show();
		// Focus is requested after the dialog is shown, so the field is ready for typing.
		input.requestFocus();
	}
}
