/*
 * Renders currency rate rows from one static list shared by every instance. addRate parses a JSON
 * object into a RateBlock and appends it. setContent builds the rows once per instance, ignoring
 * its Content argument. Each row shows price, currency name, an icon for its type shown only at
 * the start of a run of equal types, and an up or down arrow by the sign of change.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.Content;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class RatesItem extends FrameLayout implements BaseViewMethods {

	private ViewGroup container;
	/**
	 * Set after the first build; later setContent calls return at once, so blocks added afterwards
	 * do not appear in this instance.
	 */
	boolean layoutOk = false;
	/**
	 * Static and never cleared here, so each addRate call accumulates across all instances.
	 */
	public static ArrayList <RateBlock> rateBlocks = new ArrayList<RateBlock>();
	
	public RatesItem(Context context) {
		this(context, null);
	}

	public RatesItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RatesItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(getContext()).inflate(R.layout.rates_item, this);

		container = (ViewGroup) findViewById(R.id.weather_container);
	}

	@Override
	public void setContent(Content content) {
		if (layoutOk)
			return;
        
		container.removeAllViews();
		
		if (rateBlocks != null) {
			// Starting at 0 means the first row's icon is hidden only if its type is 0; for types
			// 1, 1, 2 icons show on rows 0 and 2.
			int lastType = 0;
			for (int i = 0; i < rateBlocks.size(); i++) {
				
				ViewGroup ratesBlockItem = (ViewGroup) LayoutInflater.from(getContext()).
						inflate(R.layout.rates_block_item, null);
				
				((TextView)ratesBlockItem.findViewById(R.id.price)).setText(rateBlocks.get(i).price);
				((TextView)ratesBlockItem.findViewById(R.id.valuta)).setText(rateBlocks.get(i).valute);
				int type = rateBlocks.get(i).type;
				
				switch ( type ) {
					case 3:
						ratesBlockItem.findViewById(R.id.icon).setBackgroundResource(R.drawable.ic_rates_3);
						break;
					case 2:
						ratesBlockItem.findViewById(R.id.icon).setBackgroundResource(R.drawable.ic_rates_2);
						break;
					case 1:
						ratesBlockItem.findViewById(R.id.icon).setBackgroundResource(R.drawable.ic_rates_1);
						break;
				}
				
				// the icon is only shown on the first block of each type
				if (lastType == type)
					ratesBlockItem.findViewById(R.id.icon).setVisibility(View.GONE);
				
				// The last row drops its divider so none trails after the list.
				if (i == rateBlocks.size() - 1)
					ratesBlockItem.findViewById(R.id.divider).setVisibility(View.GONE);
						
				lastType = type;
				
				// A change of exactly 0 leaves the arrow as the layout defines it.
				if (rateBlocks.get(i).change > 0)
					((ImageView)ratesBlockItem.findViewById(R.id.arrow)).setImageResource(R.drawable.rates_arrow_up);
				
				if (rateBlocks.get(i).change < 0)
					((ImageView)ratesBlockItem.findViewById(R.id.arrow)).setImageResource(R.drawable.rates_arrow_down);
				
				container.addView(ratesBlockItem);
			}
		}

		layoutOk = true;
	}
	
	public static void addRate(JSONObject data) {
		
		RateBlock rateBlock = new RateBlock();

		// Always three decimals in the default locale, e.g. 301.5 becomes 301.500 or 301,500
		// depending on the locale's separator.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(3);
		nf.setMaximumFractionDigits(3);
		
		try {
			rateBlock.valute = data.getString("Name");
			rateBlock.price = nf.format(data.getDouble("Value"));
			rateBlock.change = data.getDouble("Change");
			rateBlock.type = data.getInt("Type");
			
		} catch (Exception e) {e.printStackTrace();}
		
		rateBlocks.add(rateBlock);
		
	}
	
	static public class RateBlock {
		public String price = "";
		public String valute = "";
		public double change = 0;
		public int type = 0;
	}
	
	
	@Override
	public void click(View view, Content content) {
	}
}
