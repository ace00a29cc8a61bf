/*
 * Shows the downloaded push inbox as a swipeable list of news items, rebuilt from the inbox on
 * every resume. onCreate sets up the list, a right-side settings sliding menu, a floating
 * clear-all button that flies in and out as the user scrolls, and the empty-state views. refresh
 * turns each inbox item into a Content and replaces the adapter's list. Tapping or swiping a row
 * removes it from both the adapter and the inbox through BreakingAdapter.delete. The adapter,
 * scrollMem and flyButtonAnimation are shared between the listeners, and on the first refresh an
 * inbox with exactly one item is opened straight in MainActivity.
 */
package hu.ixvetec.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welvelin.pushwize.client.android.Pushwize;
import com.welvelin.pushwize.client.android.PushwizeInboxItem;

import hu.ixvetec.android.Functions;
import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.BreakingManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.StatisticsManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

@SuppressLint("InflateParams")
public class BreakingActivity extends BaseActivity implements AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener{

	  ListView list;
	  BreakingAdapter adapter=new BreakingAdapter();
	  /**
	   * First visible row index from the previous onScroll call; a larger new index means the user
	   * scrolled down, a smaller one means up.
	   */
	  int scrollMem=0;
	

	private Animation flyOpen;
	private Animation flyClose;
	private View clearAll;
	private SharedPreferences push;
	private SlidingMenu slidingMenu;
	
	/**
	 * True while flyClose runs, so onScroll does not start the close animation again in
	 * mid-flight.
	 */
	private boolean flyButtonAnimation=false;

	private BreakingManager manager=new BreakingManager();
	/**
	 * Only the first refresh after creation may jump directly into a single item; refresh clears
	 * this at its end.
	 */
	private boolean firstRefresh=true;

	/**
	 * Font settings preferences; this activity listens to them between onResume and onPause so
	 * font changes redraw the rows.
	 */
	private SharedPreferences prefs=HVGApplication.getStaticApplicationContext().getSharedPreferences("font_settings", MODE_PRIVATE);

	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh);
		Functions.setUpToolbarLayout(findViewById(R.id.container), this);
		list=(ListView)findViewById(android.R.id.list);
		
		push=getSharedPreferences("gcm", MODE_PRIVATE);
	
		adapter.contents=new ArrayList<Content>();
		
		list.setAdapter(adapter);
		list.setDrawSelectorOnTop(true);
		list.setDividerHeight(0);
		list.setOnItemClickListener(this);
		
		
		SwipeRefreshLayout refresh= ((SwipeRefreshLayout)findViewById(R.id.swipeToRefresh));
		// Pull-to-refresh is turned off; the list is reloaded only by refresh, which runs in
		// onResume and after an item click.
		refresh.setEnabled(false);
		
		slidingMenu=new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setShadowDrawable(R.drawable.slide_menu_shadow);
		slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow);
		slidingMenu.setMenu(new SettingsView(this));
		
		findViewById(R.id.nav_btn_menu).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatisticsManager.sendEvent(BreakingActivity.this, "MenuOpen", "");
				slidingMenu.showMenu(true);
			}
		});
		
		//Clear all
		
		LayoutInflater.from(this).inflate(R.layout.breaking_clear_button, (ViewGroup)findViewById(R.id.bottomFloatingContainer));
		
		clearAll=findViewById(R.id.btn_clear_all);
		clearAll.setVisibility(View.GONE);
		clearAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rows slide out to the right one after another, each delayed by 0.2 of the
				// animation duration; the adapter is emptied only in onAnimationEnd, so the rows
				// still exist while they animate.
				Animation itemAnim = AnimationUtils.loadAnimation(BreakingActivity.this, android.R.anim.slide_out_right);
				itemAnim.setFillAfter(true);
				LayoutAnimationController animController = new LayoutAnimationController(itemAnim, 0.2f);
				list.setLayoutAnimation(animController);
				list.invalidate();
				// Stored breakings, the inbox and the "push" counter are cleared at once, before
				// the animation ends; a failure while clearing the inbox is only logged, and the
				// empty message is still shown.
				manager.removeAllBreakings();
				try{
					Pushwize.getInstance(HVGApplication.getStaticApplicationContext()).getInboxManager().clearInbox();
					SharedPreferences.Editor e=HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", MODE_PRIVATE).edit();
					e.putInt("push", 0);
					e.apply();
				}catch (Exception e) {
					e.printStackTrace();
				}
				findViewById(R.id.breaking_empty).setVisibility(View.VISIBLE);
				list.setEmptyView(findViewById(R.id.breaking_empty));
				list.setLayoutAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						adapter.contents.clear();
						setBadge(0);
						adapter.notifyDataSetChanged();
					}
				});
				
			}
		});
		
		ViewGroup container=(ViewGroup)findViewById(R.id.container);
		if(container!=null){
			View v=LayoutInflater.from(this).inflate(R.layout.breaking_empty,container,false);
			v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
			container.addView(v);
			FontSettingsView fontView = new FontSettingsView(this);
			fontView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
			fontView.setId(R.id.fontSettings);
			container.addView(fontView);
		}
		
        // Both fly animations are forced to 800 ms, whatever duration their resources define.
        flyOpen=AnimationUtils.loadAnimation(this, R.anim.fly_button_anim_open);
        flyOpen.setDuration(800);
        flyClose=AnimationUtils.loadAnimation(this, R.anim.fly_button_anim_close);
        flyClose.setDuration(800);
        flyClose.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				flyButtonAnimation=true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The button is hidden only after the close animation finishes, so it stays
				// visible while flying out.
				clearAll.setVisibility(View.GONE);
				flyButtonAnimation=false;
			}
		});
        
        clearAll.setVisibility(View.GONE);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Hide on a downward scroll while the button is shown, no close is running, and
				// the list end is not yet on screen; e.g. rows 3 to 7 visible of 20 gives 5+3 <
				// 20, so it closes.
				if(scrollMem<firstVisibleItem&&clearAll.getVisibility()==View.VISIBLE&&!flyButtonAnimation){
					if(visibleItemCount+firstVisibleItem<totalItemCount){
						((ViewGroup)clearAll.getParent()).startAnimation(flyClose);
					}
				}
				// Show on an upward scroll, or whenever the last row is on screen; e.g. first 15,
				// 5 visible, total 20 gives 20 == 20. flyOpen starts only if the button is
				// currently GONE.
				if(scrollMem>firstVisibleItem||visibleItemCount+firstVisibleItem==totalItemCount){
					if(clearAll.getVisibility()==View.GONE){
						clearAll.setVisibility(View.VISIBLE);
						((ViewGroup)clearAll.getParent()).startAnimation(flyOpen);
					}
				}
				scrollMem=firstVisibleItem;
			}
		});
		// Until the first refresh, the generic emptyView serves as the list's empty view and the
		// breaking-specific message stays hidden.
		findViewById(R.id.breaking_empty).setVisibility(View.GONE);
		list.setEmptyView(findViewById(R.id.emptyView));
		
		MainActivity.downloadPushwizeInbox();
	}
	


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Only rows whose view implements BaseViewMethods react. The content is opened first, then
		// deleted from the adapter and the inbox, then the list is rebuilt by refresh.
		if(view instanceof BaseViewMethods){
			((BaseViewMethods)view).click(view, adapter.contents.get(position));
			adapter.delete(position);
			refresh();
		}
	}
	

	/**
	 * Rebuilds the list from the inbox: the "entityId" extra becomes both Id and WebId, the title
	 * becomes Caption, the text Lead, and the timestamp ReleaseDate. If any exception occurs, the
	 * previous contents stay in the adapter.
	 */
	public void refresh(){
		StatisticsManager.sendPageName(this, "BREAKING");
		try {
			ArrayList<Content> newContents=new ArrayList<Content>();
			for (PushwizeInboxItem item : Pushwize.getInstance(HVGApplication.getStaticApplicationContext()).getInboxManager().getDownloadedInboxes()) {
				Content c=new Content();
				Map<String,Serializable> extras=item.getExtra();
				// Items without extras are still listed, with null Id, WebId and image id.
				if(extras!=null){
					c.Id=(String) extras.get("entityId");
					c.WebId=(String) extras.get("entityId");
					c.DefaultImageId=(String) extras.get("imageId");
				}
				c.Caption=item.getTitle();
				c.Lead=item.getText();
				c.ReleaseDate=item.getTimestamp().getTime();
				newContents.add(c);
			}
			// Reversed, so the inbox's last item is shown at the top.
			Collections.reverse(newContents);
			adapter.contents=newContents;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On the first refresh, a single item is opened in MainActivity at once and then deleted,
		// so the list is empty when the user comes back.
		if(firstRefresh&&adapter.contents.size()==1){
			Intent i=new Intent(this,MainActivity.class);
			i.putExtra("entityId", adapter.contents.get(0).Id);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			adapter.delete(0);
		}else{
			adapter.notifyDataSetChanged();
		}
		// After every refresh, the breaking-specific message becomes the empty view; the list
		// shows it only when it has no rows.
		findViewById(R.id.breaking_empty).setVisibility(View.VISIBLE);
		list.setEmptyView(findViewById(R.id.breaking_empty));
		firstRefresh=false;
	}


	/**
	 * Rows are SwipeContainers, each wrapping a view built by ContentFactory; swiping a row out
	 * calls delete with the index stored at bind time.
	 */
	public class BreakingAdapter extends BaseAdapter implements ContentItem.closeAllOther
	{
		public ArrayList<Content> contents=new ArrayList<Content>();
		
		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			return contents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Every Content.uiViewType returned by getItemViewType must be below this count, as
			// ListView requires.
			return 12;
		}
		
		@Override
		public int getItemViewType(int position) {
			return contents.get(position).uiViewType;
		}
		
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inner view is built only once per container, from the content at its first
			// position. A recycled container, which ListView reuses only for the same view type,
			// gets its new content through setContent.
			if(convertView==null){
				convertView=new SwipeContainer(parent.getContext()){
					@Override
					public void deleted(SwipeContainer container) {
						BreakingAdapter.this.delete(container.index);
					}
				};
				((ViewGroup)convertView).addView(ContentFactory.makeViewFromContent(contents.get(position),BreakingActivity.this));
			}
			SwipeContainer c=(SwipeContainer)convertView;
			// Updated on every bind, so deleted() removes the row the container shows now and not
			// the one it was created for.
			c.index=position;
			((BaseViewMethods)convertView).setContent(contents.get(position));
			// Brand-channel contents get their own theme on the container.
			if(c.getContent().ColumnWebId.equals("brandchannel")&& convertView instanceof SwipeContainer){
				c.setBrandChannelTheme();
			}
			
			return convertView;
		}
		
		/**
		 * Removes the inbox entry by WebId while the index is still valid, then drops the row and
		 * redraws. It refreshes the badge and shows the empty message once the last row is gone.
		 */
		public void delete(int index){
			HVGApplication.deleteInboxByEntityId(contents.get(index).WebId);
			adapter.contents.remove(index);
			adapter.notifyDataSetChanged();
			setBadge(adapter.contents.size());
			
			if(adapter.contents.size()==0){
				findViewById(R.id.breaking_empty).setVisibility(View.VISIBLE);
				list.setEmptyView(findViewById(R.id.breaking_empty));
			}
			
		}

		@Override
		public void closeAllOther(ContentItem c) {
			
		}

	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
		// Any change in the font or gcm preferences redraws every visible row.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so preference changes only redraw while the
		// screen is in the foreground.
		prefs.registerOnSharedPreferenceChangeListener(this);
		gcm.registerOnSharedPreferenceChangeListener(this);
		StatisticsManager.sendPageName(this, "BREAKING");
		// The stored notification title is blanked each time this screen resumes.
		SharedPreferences.Editor e=HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", MODE_PRIVATE).edit();
		e.putString("notificationTitle", "");
		e.apply();
		refresh();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		gcm.unregisterOnSharedPreferenceChangeListener(this);
		if(slidingMenu.isMenuShowing()){
			slidingMenu.toggle(false);
		}
	}
	
	/**
	 * count is not used; the call only runs MainActivity.downloadPushwizeInbox.
	 */
	public void setBadge(int count){
		MainActivity.downloadPushwizeInbox();
	}

}
