/*
 * Fills three text views with HTML strings read from Settings by name: impressum, adinfo and help,
 * the last shown in the aszf view. Html.fromHtml turns each string into styled text, so tags in
 * the stored values become formatting instead of showing as literal markup.
 */
package hu.ixvetec.android.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.Settings;

public class SettingsHelp extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.settings_help, container, false);
		
		((TextView)view.findViewById(R.id.impressum)).setText(Html.fromHtml(Settings.getSettingByName("impressum")));

		((TextView)view.findViewById(R.id.adinfo)).setText(Html.fromHtml(Settings.getSettingByName("adinfo")));
		
		((TextView)view.findViewById(R.id.aszf)).setText(Html.fromHtml(Settings.getSettingByName("help")));
		
		return view;
	}


}
