/*
 * Date picker popup made of three horizontal pagers for year, month and day, letting the user
 * choose a day from July 2003 up to today and reporting how many days back it lies. setDate seeds
 * the selected calendar set, then cascades setYear, setMonth and setDays. Each step is posted to a
 * pager's queue so that the page counts month_offset, month_length and day_length are updated
 * before the next pager is positioned. Settle listeners on the month and year pagers write into
 * set and restart the cascade from their level. populating is raised during a cascade and cleared
 * in setDays; setDate calls that arrive meanwhile are ignored.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hu.ixvetec.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarPopup extends RelativeLayout{

	private ViewPager days,months,years;
	private String[] monthNames;
	private OnDaySelectedListener listener=null;
	/**
	 * Today at the start of the day, refreshed in setDays; it caps the months of the last year and
	 * the days of the current month, and is the reference for the reported day difference.
	 */
	private Calendar current=Calendar.getInstance(TimeZone.getDefault());
	/**
	 * The selected date that all three pagers reflect.
	 */
	private Calendar set=Calendar.getInstance(TimeZone.getDefault());
	/**
	 * The date passed to setDate; its day is shown in bold.
	 */
	private Calendar actualView=Calendar.getInstance();
	/**
	 * month_offset is the Calendar month of month page 0; month_length and day_length are the page
	 * counts of the month and day pagers.
	 */
	private int month_offset=0, month_length=12, day_length=31,currentDay=0;
	private boolean populating=false;
	
	public interface OnDaySelectedListener{
		/**
		 * difference is the non-negative number of whole days between the chosen day and today.
		 */
		void daySelected(int difference);
	}

	public CalendarPopup(Context context) {
		this(context,null);
	}

	public CalendarPopup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalendarPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		LayoutInflater.from(getContext()).inflate(R.layout.calendar_popup, this);
		monthNames=getContext().getResources().getStringArray(R.array.monthNames);
		days=(ViewPager)findViewById(R.id.days);
		months=(ViewPager)findViewById(R.id.months);
		years=(ViewPager)findViewById(R.id.years);
		
		days.setAdapter(new dayAdapter());

		// The context must be a BaseActivity, otherwise this cast throws ClassCastException.
		FragmentManager fm=((BaseActivity)context).getSupportFragmentManager();
		months.setAdapter(new monthAdapter(fm));
		months.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if(state==ViewPager.SCROLL_STATE_IDLE){
					// The month is only taken when the pager settles (idle). The bound below 12
					// keeps the offset page index from producing an invalid month.
					if(months.getCurrentItem()+month_offset!=set.get(Calendar.MONTH)&&months.getCurrentItem()+month_offset<12){
						setMonthKeepDay(months.getCurrentItem()+month_offset);
						months.post(new Runnable() {
							
							@Override
							public void run() {
								setMonth();
							}
						});
					}
				}
			}
		});
		years.setAdapter(new yearAdapter(fm));
		years.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				if(state==ViewPager.SCROLL_STATE_IDLE){
					// Year page p stands for year 2003 + p.
					if(years.getCurrentItem()+2003!=set.get(Calendar.YEAR)){
						set.set(Calendar.YEAR, years.getCurrentItem()+2003);
						years.post(new Runnable() {
							
							@Override
							public void run() {
								setYear();
							}
						});
					}
				}
			}
		});
		
	}

	public void setOnDaySelectedListener(OnDaySelectedListener l){
		this.listener=l;
	}

	public void setDate(int days){
		// Ignored while a cascade is already running.
		if(populating) return;
		populating=true;
		set=Calendar.getInstance();
		set.add(Calendar.DAY_OF_MONTH,-days);
		set.set(Calendar.HOUR,0);
		set.set(Calendar.MINUTE,0);
		set.set(Calendar.SECOND,0);
		set.set(Calendar.MILLISECOND,0);
		actualView=Calendar.getInstance();
		actualView.add(Calendar.DAY_OF_MONTH,-days);
		setYear();
	}

	public void setYear(){
		populating=true;
		years.post(new Runnable() {
			
			@Override
			public void run() {
				int y=set.get(Calendar.YEAR)-2003;
				if(y!=years.getCurrentItem()){
					years.setCurrentItem(y);
				}
				setMonth();
			}
		});
	}

	public void setMonth(){
		populating=true;
		// The first selectable year starts in July
		if(set.get(Calendar.YEAR)==2003){
			// 2003 offers only July to December (offset 6, length 6), and the current year offers
			// January up to the current month.
			month_offset=6;
			month_length=6;
		}else if(set.get(Calendar.YEAR)==current.get(Calendar.YEAR)) {
			month_offset=0;
			month_length=current.get(Calendar.MONTH)+1;
		}else{
			month_offset=0;
			month_length=12;
		}
		// Clamps the selected month into the available pages; e.g. switching to 2003 with March
		// selected gives max(6, min(2, 11)) = 6, which is July, keeping the day where it fits.
		int mm=Math.max(month_offset,Math.min(set.get(Calendar.MONTH),month_offset+month_length-1));
		if(mm!=set.get(Calendar.MONTH))setMonthKeepDay(mm);
		months.post(new Runnable() {

			@Override
			public void run() {
				// Page index is the Calendar month minus the offset; e.g. September 2003 gives 8 -
				// 6 = 2.
				int m=set.get(Calendar.MONTH)-month_offset;
				months.getAdapter().notifyDataSetChanged();
				if(m!=months.getCurrentItem())months.setCurrentItem(m);
				setDays();
			}
		});
	}

	public void setDays(){
		populating=true;
		current=Calendar.getInstance();
		current.set(Calendar.HOUR, 00);
		current.set(Calendar.MINUTE, 00);
		current.set(Calendar.SECOND, 00);
		current.set(Calendar.MILLISECOND, 00);
		
		// In the current month only days up to today get pages; e.g. on the 14th there are 14 day
		// pages.
		day_length=set.getActualMaximum(Calendar.DAY_OF_MONTH);
		if(current.get(Calendar.YEAR)==set.get(Calendar.YEAR)&&current.get(Calendar.MONTH)==set.get(Calendar.MONTH)){
			day_length=current.get(Calendar.DAY_OF_MONTH);
		}
		days.getAdapter().notifyDataSetChanged();
		days.setCurrentItem(set.get(Calendar.DAY_OF_MONTH)-1);
		populating=false;
	}

	/**
	 * Moves to day 1 before changing the month, so the month change cannot roll over; e.g. from
	 * Jan 31 to February, day 1 is set, then February, then min(31, 28) = 28.
	 */
	private void setMonthKeepDay(int month){
		int d=set.get(Calendar.DAY_OF_MONTH);
		set.set(Calendar.DAY_OF_MONTH,1);
		set.set(Calendar.MONTH,month);
		set.set(Calendar.DAY_OF_MONTH,Math.min(d,set.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	public int getDaysBetweenDates(Date d1, Date d2){
		long diff=d2.getTime()-d1.getTime();
		// The difference is rounded to whole days, so 23 or 25 hour days still count as one. The
		// result is always returned as a positive number.
		diff=Math.round(diff/(1000.0*60*60*24));
		return (diff>0)?(int)diff:(int)(diff*-1);
	}

	public class dayAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return day_length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v=LayoutInflater.from(getContext()).inflate(R.layout.calendar_popup_text, null);
			// Only the day equal to the date given to setDate is bold, and only while that month
			// and year are shown.
			if(set.get(Calendar.YEAR)==actualView.get(Calendar.YEAR)&&set.get(Calendar.MONTH)==actualView.get(Calendar.MONTH)&&set.get(Calendar.DAY_OF_MONTH)==position+1){
				((TextView)v.findViewById(R.id.text)).setTypeface(null, Typeface.BOLD);
			}
			((TextView)v.findViewById(R.id.text)).setText(""+(position+1));
			// The view id holds the day number, which the click handler reads back.
			v.setId(position+1);
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener!=null){
						// Clicking works only with a listener set: it stores the day in set,
						// reports its distance from today and closes the popup.
						set.set(Calendar.DAY_OF_MONTH, v.getId());
						int diff=getDaysBetweenDates(set.getTime(), current.getTime());
						listener.daySelected(diff);
						close();
					}
				}
			});
			days.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public float getPageWidth(int position) {
			// Each day page takes an eighth of the width, so eight days are visible at once.
			return 1/8f;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, so the day counts and
			// the bolding refresh.
			return POSITION_NONE;
		}
	}

	public class monthAdapter extends FragmentPagerAdapter{

		public monthAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return new Fragment();
		}

		@Override
		public int getCount() {
			return month_length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// With an offset, any position above 11 - offset is reset to 0 so the index stays
			// within the 12 names; e.g. offset 6 and position 5 gives monthNames[11].
			if(month_offset>0){
				if(position>11-month_offset){
					position=0;
				}
			}
			return monthNames[position+month_offset];
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	public class yearAdapter extends FragmentPagerAdapter{

		public yearAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new Fragment();
		}

		@Override
		public int getCount() {
			// One page per year from 2003 to the current year; in 2003 itself this would be 1
			// page.
			return Calendar.getInstance().get(Calendar.YEAR)-2002;
			
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return ""+((2003)+position);
		}
	}

	/**
	 * Does nothing here; both a tap outside the pagers and a day click call it.
	 */
	public void close(){};
}
