/*
 * Shows the column list held by a ColumnsManager and routes a tap on a row to a browser, a pager
 * page or another activity. onCreateView builds its own ColumnsManager, asks it to load only when
 * it is empty, registers itself as the update listener and sets the same object as the ListView
 * adapter, so one object is both data source and adapter. When a load succeeds, onUpdateSuccess
 * makes the list redraw; start and error events are ignored. onItemClick picks the target from the
 * row's WebId first and its Id second.
 */
package hu.ixvetec.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import hu.ixvetec.android.HvgURLReceiver;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.ColumnsManager;
import hu.ixvetec.android.data.StatisticsManager;

public class SettingsColumnsFragment extends Fragment implements AdapterView.OnItemClickListener, ColumnsManager.OnUpdateListener {
	private ColumnsManager cm;
	public static final int UI_DIVIDER = 0;
	public static final int UI_COLUMN = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.settings_columns, container, false);

		cm = new ColumnsManager();
		// A load is requested only when the new manager holds no rows; if it already has rows they
		// are shown as they are, without a fresh update.
		if (cm.getCount() == 0) {
			cm.startUpdate();
		}

		cm.setOnUpdateListener(this);

		((ListView) view.findViewById(R.id.listView)).setAdapter(cm);
		((ListView) view.findViewById(R.id.listView)).setOnItemClickListener(this);
		((ListView) view.findViewById(R.id.listView)).setDrawSelectorOnTop(true);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		ColumnsManager.Column c = (ColumnsManager.Column) parent.getAdapter().getItem(position);
		if (c.WebId.startsWith("https://")) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.WebId));
			startActivity(myIntent);
		} else if (c.WebId.contentEquals("nagyitas")) {
			// Inside MainActivity the pages are already present, so the menu is closed and the
			// pager moves to page 0, the front page with the gallery rows. From other hosts the same
			// section is opened through HvgURLReceiver.
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).closeSlidingMenu();
				((MainActivity) getActivity()).scrollToPage(0);
			} else {
				// Outside MainActivity the section is reached by giving HvgURLReceiver a site URL
				// that ends in the WebId.
				Intent i = new Intent(getActivity(), HvgURLReceiver.class);
				i.setData(Uri.parse("http://magazine.example/" + "nagyitas"));
				startActivity(i);
			}
		} else if (c.WebId.contentEquals("videok")) {
			// Same routing as above, using pager page 2 (videos).
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).closeSlidingMenu();
				((MainActivity) getActivity()).scrollToPage(2);
			} else {
				Intent i = new Intent(getActivity(), HvgURLReceiver.class);
				i.setData(Uri.parse("http://magazine.example/" + "videok"));
				startActivity(i);
			}
		} else if (TextUtils.isEmpty(c.Id)) {
			return;
		} else if (c.Id.equalsIgnoreCase("korabbicikkek")) {
			// The four Id cases below log an OpenHVG360 event with the row's name before
			// navigating, and they compare the Id ignoring case, unlike the WebId checks above.
			StatisticsManager.sendEvent(getContext(), "OpenHVG360", c.Name);
			startActivity(new Intent(getActivity(), HVG360EarlierColumnActivity.class));
		} else if (c.Id.equalsIgnoreCase("radar360")) {
			StatisticsManager.sendEvent(getContext(), "OpenHVG360", c.Name);
			Intent intent = new Intent(getActivity(), HVG360EarlierColumnActivity.class);
			// Opens the same activity as the previous case; only the title and interest extras
			// passed here differ.
			intent.putExtra("HVG360EarlierColumnActivity::TITLE", getString(R.string.hvg360_radar360));
			intent.putExtra("HVG360EarlierColumnActivity::INTEREST", "Radar 360");
			startActivity(intent);
		} else if (c.Id.equalsIgnoreCase("hetilap")) {
			StatisticsManager.sendEvent(getContext(), "OpenHVG360", c.Name);
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// CLEAR_TOP with NEW_TASK brings an existing MainActivity forward and finishes the
			// activities above it, and the boolean extra selects what it shows.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("HETILAP", true);
			startActivity(intent);
		} else if (c.Id.equalsIgnoreCase("cimlap")) {
			StatisticsManager.sendEvent(getContext(), "OpenHVG360", c.Name);
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("CIMLAPHVG360", true);
			startActivity(intent);
		} else {
			// Any other row opens as a regular column, passing both its Id and its WebId.
			Intent i = new Intent(getActivity(), ColumnActivity.class);
			StatisticsManager.sendEvent(getContext(), "OpenColumn", c.Name);
			i.putExtra("ColumnId", c.Id);
			i.putExtra("ColumnWebId", c.WebId);
			i.putExtra("Rovat", true);
			startActivity(i);
			// Inside a ColumnActivity the current one is finished after the new one starts, so
			// columns replace each other instead of piling up on the back stack.
			if (getActivity() instanceof ColumnActivity) {
				getActivity().finish();
			}
		}
	}

	@Override
	public void onUpdateStart() {

	}

	@Override
	public void onUpdateError() {

	}

	@Override
	public void onUpdateSuccess() {
		// The manager is its own adapter, so this makes the ListView read the newly loaded rows.
		cm.notifyDataSetChanged();
	}

}
