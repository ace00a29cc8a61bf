/*
 * A fragment that inflates the gallery's last page and forwards taps on its review, list, next and
 * share buttons to a LastPageInterface supplied through setInterface. The interface may be set
 * before or after the view is created, because each handler reads iface only at tap time. Taps
 * before any interface is set do nothing.
 */
package hu.ixvetec.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import hu.ixvetec.android.R;

public class GalleryLastPageFragment extends Fragment {
	
	private LastPageInterface iface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view =  (ViewGroup) inflater.inflate(R.layout.gallery_last_page, container, false);

        view.findViewById(R.id.gallery_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // instanceof is false for null, so this only guards against iface not being set.
                if(iface instanceof LastPageInterface) iface.review();
            }
        });

        view.findViewById(R.id.gallery_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list button maps to close().
                if(iface instanceof LastPageInterface) iface.close();
            }
        });

        view.findViewById(R.id.gallery_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iface instanceof LastPageInterface) iface.next();
            }
        });

        view.findViewById(R.id.gallery_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iface instanceof LastPageInterface) iface.share();
            }
        });

        return view;
    }
	
	/**
	 * A separate type from GalleryLastPageView.LastPageInterface despite identical methods; an
	 * implementation of one does not satisfy the other.
	 */
	interface LastPageInterface {
		public void review();
        public void next();
		public void close();
		public void share();
	}
	
	public void setInterface(LastPageInterface iface) {
		this.iface = iface;
	}

}
