/*
 * Hosts the full-screen advert in a DialogFragment, passing the zone it was given to the view it
 * creates. showFragment adds it by container id into the activity's content view and puts it on
 * the back stack, so the advert's timed close or the back key removes it again.
 */
package hu.ixvetec.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import hu.ixvetec.android.data.AdverticumAPI;

public class FullscreenOverlayDialog extends DialogFragment {
	
	/**
	 * Read only in onCreateView, so it must be set before the fragment is added.
	 */
	private AdverticumAPI.Zone zone = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FullScreenPlexAdvertImageItem fs = new FullScreenPlexAdvertImageItem(getActivity());
		if(zone != null)
			fs.setZone(zone);
		return fs;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Drops the title bar for the case where it is shown as a dialog window.
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}
	
	
	public static void showFragment(BaseActivity activity, AdverticumAPI.Zone zone) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FullscreenOverlayDialog overlay = new FullscreenOverlayDialog();
		overlay.setZone(zone);
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Adding with a container id places the fragment in the content view instead of a separate
		// dialog window, and the back stack entry is what popBackStack removes.
		ft.add(android.R.id.content, overlay).addToBackStack(null).commit();
	}
	
	public void setZone(AdverticumAPI.Zone zone) {
		this.zone = zone;
	}
	
	
}
