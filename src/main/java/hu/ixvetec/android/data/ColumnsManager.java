/*
 * Supplies the list of site sections to a settings list. startUpdate downloads the columns URL on
 * a background task and parses its "Data" array into Column objects. On the UI thread it then
 * prepends four fixed HVG360 entries and inserts one external entry before replacing the shared
 * static list and refreshing the view. The listener hears of the start and then of success or
 * error. getColumnNameByColumnId searches the same static list.
 */
package hu.ixvetec.android.data;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.ixvetec.android.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnsManager extends BaseAdapter
{
	/**
	 * Static and shared, starting empty. It is replaced only after a successful download, so a
	 * failed update keeps the old list.
	 */
	public static ArrayList<Column> columns = new ArrayList<Column>();
	
	public interface OnUpdateListener
	{
		public abstract void onUpdateSuccess();
		public abstract void onUpdateStart();
		public abstract void onUpdateError();
	}
	
	private OnUpdateListener listener = null;
	
	public void setOnUpdateListener(OnUpdateListener l)
	{
		listener = l;
	}
	
	public ColumnsManager()
	{
		
	}
	
	@Override
	public int getCount() {
		return columns.size();
	}

	@Override
	public Object getItem(int position) {
		return columns.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
			if(convertView==null)
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_column_list_item, null);

			((TextView)convertView.findViewById(R.id.title)).setText(columns.get(position).Name);
			// The colour is set in both branches because rows are recycled: HVG360 entries are
			// green and the others white.
			if(columns.get(position).hvg360)
			{
				((TextView)convertView.findViewById(R.id.title)).setTextColor(convertView.getContext().getResources().getColor(R.color.hvg_green));
			}
			else
			{
				((TextView)convertView.findViewById(R.id.title)).setTextColor(convertView.getContext().getResources().getColor(android.R.color.white));
			}
			
			// INVISIBLE rather than GONE keeps the badge's space in the layout when the count is
			// zero.
			if(columns.get(position).pushCount>0)
			{
				((TextView)convertView.findViewById(R.id.pushCount)).setText(""+columns.get(position).pushCount);
				convertView.findViewById(R.id.pushCount).setVisibility(View.VISIBLE);
			}
			else
			{
				convertView.findViewById(R.id.pushCount).setVisibility(View.INVISIBLE);
			}
			
			TextView section = ((TextView)convertView.findViewById(R.id.section));
			// A click listener makes the header clickable, so taps on it are consumed and do not
			// select the list row.
			section.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//NOP
				}
			});
			
			// Only the first downloaded column and the Címlap entry carry a section label, and all
			// other rows hide it.
			if(TextUtils.isEmpty(columns.get(position).section))
			{
				section.setVisibility(View.GONE);
			}
			else
			{
				section.setText(columns.get(position).section);
				section.setVisibility(View.VISIBLE);
			}
			
		
		return convertView;
	}

	public void startUpdate()
	{
		
		new AsyncTask<String, Integer, ArrayList<Column>>()
		{
			@Override
			protected void onPreExecute() {
				
				if(listener != null)
					listener.onUpdateStart();
				
				super.onPreExecute();
			}
			
			@Override
			protected ArrayList<Column> doInBackground(String... arg0)
			{
				try
				{
					// arg0[0] is ApiManager.columnsURL, passed in by executeOnExecutor.
					URL url = new URL(arg0[0]);
					URLConnection conn = url.openConnection();
					ApiManager.setUpUserAgent(conn);
					InputStream in = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null)
					{
						sb.append(line);
					}
					String response = sb.toString();
					
					JSONObject data = new JSONObject(response);
					
					// A missing "Data" array or a missing field in any entry throws, so the whole
					// update returns null and the listener gets onUpdateError.
					JSONArray columnList = data.getJSONArray("Data");
					
					ArrayList<Column> array = new ArrayList<ColumnsManager.Column>();
					
					for(int i=0; i < columnList.length(); i++)
					{
						Column col = new Column();
						col.Id = columnList.getJSONObject(i).getString("Id");
						col.WebId = columnList.getJSONObject(i).getString("WebId");
						col.Name = columnList.getJSONObject(i).getString("Name");
						col.ParentWebId = columnList.getJSONObject(i).getString("ParentWebId");
						col.pushCount=0;
						if(i==0)
							col.section = "Rovatok";
						array.add(col);
					}
	
					return array;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Column> result)
			{
				super.onPostExecute(columns);
				if(result != null)
				{
					columns = result;
					
					// Each add(0, …) pushes the earlier entries down, so the final order is
					// Címlap, Radar 360, Korábbi cikkek, Hetilap, then the downloaded columns.
					Column col = new Column();
					col.Id = "hetilap";
					col.WebId = "";
					col.Name = "Hetilap";
					col.ParentWebId = "";
					col.pushCount=0;
					col.hvg360=true;
					columns.add(0,col);

					col = new Column();
					col.Id = "korabbicikkek";
					col.WebId = "";
					col.Name = "Korábbi cikkek";
					col.ParentWebId = "";
					col.pushCount=0;
					col.hvg360=true;
					columns.add(0,col);

					col = new Column();
					col.Id = "radar360";
					col.WebId = "";
					col.Name = "Radar 360";
					col.ParentWebId = "";
					col.pushCount=0;
					col.hvg360=true;
					columns.add(0,col);
					
					col = new Column();
					col.Id = "cimlap";
					col.WebId = "";
					col.Name = "Címlap";
					col.ParentWebId = "";
					col.pushCount=0;
					col.section="HVG360";
					col.hvg360=true;
					columns.add(0,col);

					// The external entry goes right after "Pszichológia magazin". If that name is
					// absent, the index stays 0 and the entry lands at the very top, above Címlap.
					int amuInsertIndex = 0;
					for (Column colm : columns)
					{
						if (colm.Name.equals("Pszichológia magazin"))
						{
							amuInsertIndex = columns.indexOf(colm)+1;
						}
					}

					//AMŰ

					col = new Column();
					// This entry keeps hvg360 false and section null, so it is drawn in white with
					// no header.
					col.Name = "A mű";
					col.Id = "0";
					col.WebId = "https://art.portal.example/";
					columns.add(amuInsertIndex, col);


					notifyDataSetChanged();
					if(listener != null)
						listener.onUpdateSuccess();
				}
				else
				{
					if(listener != null)
						listener.onUpdateError();
				}
			
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,ApiManager.columnsURL);
	}
	
	/**
	 * Returns the WebId of the first column whose Id matches, and null when none does. The fixed
	 * HVG360 entries give an empty string.
	 */
	public String getColumnNameByColumnId(String columnId)
	{
		if(columns == null) return null;
		for(Column c : columns)
		{
			if(c.Id.contentEquals(columnId))
			{
				return c.WebId;
			}
		}
		return null;
	}
	
	/**
	 * A non-static inner class, so each Column holds a reference to the ColumnsManager that
	 * created it.
	 */
	public class Column
	{
		public String Id = "";
		public String WebId = "";
		public String Name = "";
		public String ParentWebId = "";
		public int pushCount = 0;
		public String section;
		public boolean hvg360;
	}
}
