/*
 * Shows the device id from HVGApplication and a help button that opens GalleryActivity on a fixed
 * gallery URL.
 */
package hu.ixvetec.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;

public class SettingsInfo extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.settings_info, container, false);
		
		((TextView)view.findViewById(R.id.text)).setText(HVGApplication.getHVGDeviceId());
		view.findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An explicit intent to GalleryActivity carries the url string; the call is
				// qualified with SettingsInfo.this because it sits inside the anonymous click
				// listener.
				Intent gallery = new Intent(getActivity(), GalleryActivity.class);
				gallery.putExtra("url", "http://magazine.example/nagyitas/alkalmazasok_bemutatasa");
				gallery.putExtra("dummy", true);
				SettingsInfo.this.startActivity(gallery);
			}
		});
		return view;
	}
}
