/*
 * Shows a day's content items newest first, with a calendar bar to step between days and a popup
 * to pick one, where dayOffset counts days before today and 0 is today. reloadData is the central
 * entry point: it updates the buttons and date label and asks a lazily created ContentManager for
 * the day, whose update listener merges each batch into the shared contents list that the inner
 * adapter draws. The adapter requests the next page when it draws the trailing loader row, and
 * nextPageRequested allows only one such request at a time. While showing is true, a Handler
 * checks every minute for a newer item date and then either reloads or plays a notification
 * animation.
 */
package hu.ixvetec.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.BookmarkManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.ContentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class FrissFragmentOld extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Id set on the scroll-to-top footer row in the adapter, so onItemClick can tell that row
	 * apart from content rows.
	 */
	public static final int BUTTON_ID_SCROLL_TOP = 16724992;
	
	private Animation show;
	private Animation hide;
	
	private SimpleDateFormat sdf;
	private TextView date;
	
	private ArrayList<Content> contents;
	private FrissFragmentAdapter adapter;
	private boolean loading = false;
	
	private ArrayList<Content> newContents = new ArrayList<Content>();
	
	private ViewGroup calendar;
	/**
	 * Days before today being shown; 0 is today, which disables the next-day button.
	 */
	private int dayOffset = 0;
	private CalendarPopup cp;
	private boolean open = false;
	
	/**
	 * Newest ReleaseDate seen so far, raised by merges and by the minute poll; the poll compares
	 * against it to decide whether something newer exists.
	 */
	private long lastContentDate = 0;
		
	
	private Calendar targetDay;
	/**
	 * Keeps the poll loop rescheduling itself; changed through setShowing.
	 */
	private boolean showing = false;
	
	private boolean footerIsShowing = true;
	/**
	 * True while the first visible position is 0 or 1; the poll reads it to choose between an
	 * in-place reload and the popup.
	 */
	private Boolean inListTop;
	
	private int firstVisibleItemMem = 0;
	/**
	 * When true the adapter adds one row past contents, the scroll-to-top button, in place of the
	 * loader footer.
	 */
	private boolean bottomButtonEnbabled = false;
	
	/**
	 * Set from onCreate when there is saved state and cleared in onViewStateRestored; while set,
	 * reloadData leaves the popup's date alone.
	 */
	private boolean restoring = false;
	
	public void onCreate(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			restoring = true;
		}
		super.onCreate(savedInstanceState);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		show = AnimationUtils.loadAnimation(getActivity(), R.anim.calendar_popup_anim_open);
		hide = AnimationUtils.loadAnimation(getActivity(), R.anim.calendar_popup_anim_close);
		hide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
					
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				getView().findViewById(R.id.bottomFloatingContainer).setVisibility(View.GONE);
			}
		});
		
		// inflate with a non-null root attaches the layout and returns that root, so calendar
		// refers to bottomContainer and the lookups below search it.
		calendar = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.calendar_module, (ViewGroup)getView().findViewById(R.id.bottomContainer));
		calendar.findViewById(R.id.btnLeft).setOnClickListener(this);
		calendar.findViewById(R.id.btnRight).setOnClickListener(this);
		// cp is only assigned further down, but this listener reads it on a click, after
		// onActivityCreated has finished. Opening makes the popup visible before animating, while
		// closing hides it only in onAnimationEnd so the close animation stays visible; the fill
		// flags keep the final frame applied.
		calendar.findViewById(R.id.openPopup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Animation anim;
				
				if(!open) {
					anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.calendar_popup_anim_open);
					cp.setVisibility(View.VISIBLE);
					open = true;
				} else {
					anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.calendar_popup_anim_close);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
								
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							cp.setVisibility(View.GONE);
						}
					});
					open = false;
				}
				anim.setFillBefore(true);
				anim.setFillAfter(true);
				anim.setFillEnabled(true);
				cp.startAnimation(anim);
			}
		});
		
		// close() also fires the openPopup click, which runs the closing branch above because open
		// is true while the popup shows, so the open flag stays in step.
		cp = new CalendarPopup(getActivity()) {
			public void close() {
				super.close();
				FrissFragmentOld.this.calendar.findViewById(R.id.openPopup).callOnClick();
			}
		};
		
		// Starts hidden to match open being false.
		cp.setVisibility(View.GONE);
		((ViewGroup)getView().findViewById(R.id.bottomFloatingContainer)).addView(cp);
		
		LayoutInflater.from(getActivity()).inflate(R.layout.friss_notification, (ViewGroup)getView().findViewById(R.id.container));
		
		date = (TextView)calendar.findViewById(R.id.date);
		// Hungarian month names, so the label reads as year, full month name, then day.
		sdf = new SimpleDateFormat("yyyy. MMMM dd.", new Locale("hu"));
		// adapter is still null here; reloadData skips its notify while that holds.
		reloadData(dayOffset);
		
		adapter = new FrissFragmentAdapter();
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(this);
		getListView().setDrawSelectorOnTop(true);
		getListView().setDividerHeight(0);
		
		// The refresh button is looked up in the activity, not in this fragment's view, and
		// reloads the current day.
		getActivity().findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reloadData(dayOffset);
			}
		});
		
		// The selected index is used directly as the new dayOffset.
		cp.setOnDaySelectedListener(new CalendarPopup.OnDaySelectedListener() {
			@Override
			public void daySelected(int index) {
				reloadData(index);
			}
		});
		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
					
			}
			
			@Override
			public void onScroll(AbsListView absListView, int i, int i2, int i3) {
				// i is the first visible position; positions 0 and 1 both count as the top.
				if(i > 1) {
					inListTop = false;
				} else {
					inListTop = true;
				}
				
				boolean oldFootered = new Boolean(footerIsShowing);
				if(footerIsShowing != oldFootered) {
					setFooter();
				}
				
				firstVisibleItemMem = i;
			}
		});
		
	}

	private void setFooter() {
	}

	private ContentManager cm = null;
	private boolean nextPageRequested = false;
	/**
	 * Without a view it only stores the offset, which the reloadData call in onActivityCreated
	 * then uses. A change of day swaps in an empty list so the old day's items are not merged with
	 * the new ones, while reloading the same day keeps the list and merges into it.
	 */
	public void reloadData(int dayOffset) {
		
		if(getView() == null) {
			this.dayOffset = dayOffset;
			return;
		}
		
		setButtons();
		
		if(dayOffset != this.dayOffset) {
			contents = new ArrayList<Content>();
		}
		
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		this.dayOffset = dayOffset;
		
		if(!restoring)
			cp.setDate(dayOffset);
		
		if(this.dayOffset == 0) {
			calendar.findViewById(R.id.btnRight).setEnabled(false);
		} else {
			calendar.findViewById(R.id.btnRight).setEnabled(true);
		}

		// The manager and its listener are created once and reused for every day and page request.
		if(cm==null) {
			cm = new ContentManager(getActivity());
			cm.setOnUpdateListener(new ContentManager.OnUpdateListener() {
				@Override
				public void onUpdateFinished(ArrayList<Content> result) {
					nextPageRequested = false;
					// The merge removes footer placeholders (Content.VIEW_TYPE_LOADER), replaces items whose Id
					// arrives again, and adds the rest. It then sorts newest first and appends a
					// footer when the list is empty or the batch holds at least 20 items.
					if(contents == null) {
						contents = new ArrayList<Content>();
					}
					
					// Iterating a copy lets placeholders be removed from contents without a
					// ConcurrentModificationException.
					ArrayList<Content> oldcontent = new ArrayList<Content>(contents);
					ArrayList<Content> newcontent = new ArrayList<Content> (result);
					
					// drop the footer placeholders, they are re-added below if needed
					for(Content oldc : oldcontent) {
						if(oldc.uiViewType == Content.VIEW_TYPE_LOADER) {
							contents.remove(oldc);
						}
					}
					
					// replace items that arrived again
					for(Content c : newcontent) {
						
						
						// Only the last old item with a matching Id is removed for each arriving
						// item.
						Content toRemove = null;
						for(Content oldc : contents) {
							if(c.Id.contentEquals(oldc.Id)) {
								toRemove = oldc;
							}
						}
						
						if(toRemove != null)
							contents.remove(toRemove);
					}
					
					contents.addAll(result);
					
					
					// Descending by ReleaseDate: for dates 100 and 200, compare returns 200 - 100
					// = 100 > 0, so the 200 item comes first.
					Collections.sort(contents, new Comparator<Content>(){
						@Override
						public int compare(Content content, Content content1) {
							return (int)(content1.ReleaseDate - content.ReleaseDate);
						}
					});
					
					// After the sort index 0 is the newest item, and lastContentDate only ever
					// increases.
					if(contents.size() > 0) {
						long tmp = contents.get(0).ReleaseDate;
						if(tmp > lastContentDate) {
							lastContentDate = tmp;
						}
					}
					
					// A batch of 20 or more means older items may still exist, so a Content.VIEW_TYPE_LOADER footer
					// row triggers paging. A smaller batch shows the scroll-to-top button instead.
					if(contents.size() == 0 || newcontent.size() >= 20) {
						Content footer = new Content();
						footer.uiViewType = Content.VIEW_TYPE_LOADER;
						contents.add(footer);
						bottomButtonEnbabled = false;
					} else {
						bottomButtonEnbabled = true;
					}
					
					adapter.notifyDataSetChanged();
				}
				@Override
				public void onUpdateError() {
					// Clearing the flag lets the next draw of the footer try the page again.
					nextPageRequested = false;
				}
			});
		}
		
		cm.getFullDay(this.dayOffset);
				
		// One day is 86,400,000 ms and the L suffix keeps the product in long; offset 3 shows the
		// date 259,200,000 ms before now.
		Date currentDate = new Date(new Date().getTime()-(dayOffset * 86400000L));
		String currentDateString = sdf.format(currentDate);
		
		date.setText(currentDateString);
	}
	
	/**
	 * Rows are the contents entries plus, when bottomButtonEnbabled is set, one scroll-to-top row
	 * at index contents.size(). startUpdate serves BounceListView's update request.
	 */
	private class FrissFragmentAdapter extends BaseAdapter implements BounceListView.UpdateHandler {
		
		@Override
		public int getCount() {
			// For example, 5 entries with the button enabled give 6 rows.
			if(contents == null) return 0;
			if(bottomButtonEnbabled) {
				return contents.size()+1;
			} else {
				return contents.size();
			}
		}
		
		@Override
		public Object getItem(int i) {
			// The button row lies past contents and has no item.
			if(i >= contents.size())
				return null;
			return contents.get(i);
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1024;
		}
		
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// The button row is inflated fresh on each draw instead of reusing the recycled view.
			if(bottomButtonEnbabled && i == contents.size()) {
				View btnFooter = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.friss_button, null, false);
				btnFooter.setId(BUTTON_ID_SCROLL_TOP);
				return btnFooter;
			}
			
			Content c;
			// reaching the footer loads the items older than the last one
			if(i == getCount()-1 && cm != null && contents.size() > 2 && contents.get(contents.size() - 1).uiViewType == Content.VIEW_TYPE_LOADER && !nextPageRequested) {
				nextPageRequested = true;
				cm.getFullDay(FrissFragmentOld.this.dayOffset, contents.get(contents.size()-2).ReleaseDate);
			}
			c = contents.get(i);
			
			// Only a recycled ContentItem is reused. Otherwise non-footer items are forced to
			// Content.VIEW_TYPE_TIME before a new view is built.
			if(!(view instanceof ContentItem)) {
				if(c.uiViewType != Content.VIEW_TYPE_LOADER) {
					c.uiViewType = Content.VIEW_TYPE_TIME;
				}
				view = ContentFactory.makeViewFromContent(c, viewGroup.getContext());
			}
			((BaseViewMethods)view).setContent(c);
			
			if(c.ColumnWebId.equals("brandchannel") && view instanceof PercrolPercreItem) {
				((PercrolPercreItem)view).setBrandChannelTheme();
			}
			
			return view;
		}
		
		/**
		 * Puts a loader placeholder at the top unless one is already there, then reloads the
		 * current day; the merge removes the placeholder when results arrive.
		 */
		@Override
		public void startUpdate() {
			if(contents == null) {
				contents = new ArrayList<Content>();
			}
			if(contents == null || !(contents.size() > 0 && contents.get(0).uiViewType == Content.VIEW_TYPE_LOADER)) {
				Content placeholder = new Content();
				placeholder.uiViewType = Content.VIEW_TYPE_LOADER;
				contents.add(0, placeholder);
			}
			notifyDataSetChanged();
			
			FrissFragmentOld.this.reloadData(FrissFragmentOld.this.dayOffset);
		}
	}
	
	@Override
	public void onClick(View button) {
		// Only btnLeft and btnRight use this listener; left goes one day further back.
		switch (button.getId()) {
			case R.id.btnLeft:
				prevDay();
				break;
			case R.id.btnRight:
				nextDay();
				break;
		}		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Content rows handle their own click, given the item at that position.
		if(view instanceof PercrolPercreItem) {
			((PercrolPercreItem)view).click(view, contents.get(i));
		}
		if(view.getId() == BUTTON_ID_SCROLL_TOP) {
			// Posting runs the jump to the first row after the current click has been handled.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					getListView().setSelectionAfterHeaderView();
				}
			});
		}
	}
	
	/**
	 * Uses a new BookmarkManager each call and refreshes the flag on every entry, placeholders
	 * included, before redrawing.
	 */
	public void refreshBookmarkedState() {
		BookmarkManager bm = new BookmarkManager();
		if(contents == null)
			return;

		for(Content c : contents) {
			c.bookmarked = bm.isBookmarked(c.Id);
		}
		adapter.notifyDataSetChanged();
	}

	public void prevDay() {
		reloadData(dayOffset+1);
	}
	
	public void nextDay() {
		// Today is the newest day, so nothing happens at offset 0.
		if(dayOffset > 0)
			reloadData(dayOffset-1);
	}
	
	public void showNewContentPopup() {
		// Returns early while the activity is missing or finishing.
		if(getActivity() == null || getActivity().isFinishing() || getActivity().getResources() == null) return;
		
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.friss_notification);
		// Fill-after keeps the end frame until onAnimationEnd hides the view.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
					
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				getView().findViewById(R.id.friss_anim).setVisibility(View.GONE);
			}
		});
		
		if(getView() != null) {
			getView().findViewById(R.id.friss_anim).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.friss_anim).startAnimation(anim);
		}
	}
	
	/**
	 * Each message starts an async date check and, while showing is set, queues the next message
	 * 60 s later, so the loop stops after the first message handled once showing is false.
	 */
	private Handler recursiveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			new ContentManager.CheckLastItemDate() {
				@Override
				public void onDateResult(long lastaddeditemdate) {
					// Recording the date first stops the same date from triggering again; on
					// today's page at the top the list reloads in place, and otherwise only the
					// notification plays.
					if(lastaddeditemdate > lastContentDate) {
						lastContentDate = lastaddeditemdate;
						if(dayOffset == 0 && inListTop) {
							FrissFragmentOld.this.reloadData(dayOffset);
							Log.d("FrissLoop", "");
						} else {
							showNewContentPopup();
						}
					}
				}
			}.execute("");
			
			if(showing) {
				this.sendEmptyMessageDelayed(0, 60*1000);
			}
			
		}
	};
	
	
	public void setShowing(Boolean showing) {
		// Only a false-to-true change starts the loop: pending messages are removed so two loops
		// never run, and the first check comes after 1 s.
		if(showing && (this.showing != showing)) {
			recursiveHandler.removeMessages(0);
			recursiveHandler.sendEmptyMessageDelayed(0, 1000);
		}
		
		this.showing = showing;
	}
	
	/**
	 * Uses getView(), so it needs a view; reloadData calls it only after its null check.
	 */
	private void setButtons()
	{
		if(this.dayOffset == 0) {
			getView().findViewById(R.id.btnRight).setEnabled(false);
		} else {
			getView().findViewById(R.id.btnRight).setEnabled(true);
		}
	}
	
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		restoring = false;
	}
}
