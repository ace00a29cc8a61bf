/*
 * Lists one day's articles, chosen by a day offset counted back from today (0 is today). The
 * calendar module at the bottom steps the offset with arrow buttons or sets it through a popup
 * picker. Offset changes, the refresh button and the adapter's startUpdate all go through
 * reloadData, which asks a shared ContentManager for that day. Results arrive in onUpdateFinished,
 * which merges them into contents by Id, sorts newest first, and then appends either a loader row
 * or enables a trailing scroll-to-top button. The adapter reads contents, bottomButtonEnabled and
 * nextPageRequested directly, and its getView requests the next page when the loader row is drawn.
 */
package hu.ixvetec.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.BaseViewMethods;
import hu.ixvetec.android.data.BookmarkManager;
import hu.ixvetec.android.data.Content;
import hu.ixvetec.android.data.ContentFactory;
import hu.ixvetec.android.data.ContentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FrissFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    ///////////////////////////////////////////////
    // Konstansok
    ///////////////////////////////////////////////

    public static final int BUTTON_ID_SCROLL_TOP = 0xFF3400;

    // View-k
    private CalendarPopup calendarPopup = null;
    /**
     * inflate with attach returns the container itself, so this holds bottomContainer and
     * findViewById searches the whole container.
     */
    private ViewGroup calendarViewGroup = null;
    private TextView dateTextView = null;
    private FrissFragmentAdapter adapter = null;

    // Adat
    private ArrayList<Content> contents = null;

    // Változók
    private int dayOffset = 0;
    /**
     * Tracks the intended popup state; it becomes false as soon as closing starts, while the popup
     * stays visible until the close animation ends.
     */
    private boolean calendarPopupShown = false;
    private SimpleDateFormat sdfBottomDate = null;
    private boolean bottomButtonEnabled = false;
    /**
     * True from a saved-state onCreate until onViewStateRestored; while it is set, reloadData does
     * not push the date into calendarPopup.
     */
    private boolean restoring = false;
    private ContentManager cm = null;
    /**
     * Stops getView from asking for the same page again each time the loader row is rendered;
     * onUpdateFinished and onUpdateError clear it.
     */
    private boolean nextPageRequested = false;


    ///////////////////////////////////////////////
    // onCreate stb
    ///////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Only a recreation with saved state sets the flag.
        if (savedInstanceState != null)
        {
            restoring = true;
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * onActivityCreated Fragment
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The calendar module, popup, date text view and date format are all set up before the
        // first reloadData, because reloadData uses each of them.
        super.onActivityCreated(savedInstanceState);

        //////////////////////////////////////////////////////////
        // Naptár modul
        //////////////////////////////////////////////////////////

        // CalendarViewGroup modullá alakítása
        calendarViewGroup = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.calendar_module, (ViewGroup)getView().findViewById(R.id.bottomContainer));
        // Both arrow buttons are routed to this fragment's onClick.
        calendarViewGroup.findViewById(R.id.btnLeft).setOnClickListener(this);
        calendarViewGroup.findViewById(R.id.btnRight).setOnClickListener(this);
        calendarViewGroup.findViewById(R.id.openPopup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)  /* Naptár popup nyitása/zárása */
            {
                // One handler both opens and closes, depending on calendarPopupShown.
                Animation anim = null;
                /* Ha a popup nem látszik, megnyitjuk */
                if (!calendarPopupShown)
                {
                    anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.calendar_popup_anim_open);
                    calendarPopup.setVisibility(View.VISIBLE);
                    calendarPopupShown = true;
                }
                /* Egyébként bezárjuk */
                else
                {
                    anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.calendar_popup_anim_close);
                    /* Amikor az animáció leállt akkor elrejtjük a popup-ot */
                    anim.setAnimationListener(new Animation.AnimationListener()  {

                        @Override public void onAnimationStart(Animation animation) {}
                        @Override public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            calendarPopup.setVisibility(View.GONE);
                        }
                    });
                    calendarPopupShown = false;

                }
                // The fill flags keep the animation's start and end transforms applied around its
                // run, so the popup stays at the animation's final state.
                anim.setFillBefore(true);
                anim.setFillAfter(true);
                anim.setFillEnabled(true);
                // The handler loads a new animation instance on each click.
                calendarPopup.startAnimation(anim);
            }
            
        });
        // Kiválasztó popup objektum
        calendarPopup = new CalendarPopup(getActivity())
        {
            @Override
            public void close()
            {
                super.close();
                // When the popup closes itself, it replays the openPopup click; with
                // calendarPopupShown true, this runs the close animation and hides it.
                calendarViewGroup.findViewById(R.id.openPopup).callOnClick();
            }
        };
        // Hidden until the first click on openPopup.
        calendarPopup.setVisibility(View.GONE);

        /* A calendarPopup mindig felúszik a tartalom fölé */
        ((ViewGroup)getView().findViewById(R.id.bottomFloatingContainer)).addView(calendarPopup);

        //////////////////////////////////////////////////////////
        /* Értesítő panel hozzáadás felül */
        //////////////////////////////////////////////////////////

        LayoutInflater.from(getActivity()).inflate(R.layout.friss_notification, (ViewGroup)getView().findViewById(R.id.container));

        /* Textfield beállítás */
        dateTextView = (TextView)calendarViewGroup.findViewById(R.id.date);

        /* Dátum formátum */
        sdfBottomDate = new SimpleDateFormat("yyyy. MMMM dd.", new Locale("hu"));

        //////////////////////////////////////////////////////////
        /* Fragment */
        //////////////////////////////////////////////////////////

        /* Friss tartalom betöltése */
        reloadData(dayOffset);

        /* Felület  */
        adapter = new FrissFragmentAdapter();
        // The adapter is set after the first reloadData, and reloadData's null check on the
        // adapter covers that first call.
        ListView lv = getListView();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setDrawSelectorOnTop(true);
        // A divider height of 0 removes the gaps between rows.
        lv.setDividerHeight(0);

        //////////////////////////////////////////////////////////
        // Listenerek
        //////////////////////////////////////////////////////////

        getActivity().findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Reloads the same day; because the offset is unchanged, the existing list is kept
                // and new results are merged into it.
                reloadData(dayOffset);
            }

        });

        calendarPopup.setOnDaySelectedListener(new CalendarPopup.OnDaySelectedListener()
        {
            @Override
            public void daySelected(int dayDiff)
            {
                // dayDiff uses the same days-before-today scale as dayOffset.
                reloadData(dayDiff);
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Kezelő módszerek
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void reloadData(int newDay)
    {
        // Elmentjük ha nem tartunk még itt
        if (getView() == null)
        {
            // Before the view exists, only the offset is stored; onActivityCreated loads it later.
            dayOffset = newDay;
            return;
        }

        // This runs against the offset from before this call; the arrow state for the new offset
        // is set again below.
        setButtons();

        // Másik nap esetén új lista
        if (newDay != dayOffset)
        {
            // Changing day discards the old list, for example going from offset 0 to 1 through
            // prevDay. Reloading the same day keeps the list so the fetch merges into it.
            contents = new ArrayList<Content>();
        }

        // Frissítés
        if (adapter != null)
        {
            // Notifying now lets a discarded list show as empty before the new data arrives.
            adapter.notifyDataSetChanged();
        }

        // Ez a változó adja meg azt, hogy hány nappal ezelőtt van a betöltött dátum
        dayOffset = newDay;

        // Skipped while state restoration is in progress.
        if (!restoring)
            calendarPopup.setDate(dayOffset);

        // Nyíl gombok állapota
        if (dayOffset == 0 )
        {
            // Offset 0 is today, and the right arrow leads toward newer days, so it is disabled;
            // nextDay also refuses to go below 0.
            calendarViewGroup.findViewById(R.id.btnRight).setEnabled(false);
        }
        else
        {
            calendarViewGroup.findViewById(R.id.btnRight).setEnabled(true);
        }

        // Betöltés elindítása
        if (cm == null)
        {
            // Created once and reused on later reloads; its listener works on this fragment's
            // fields.
            cm = new ContentManager(getActivity());
            cm.setOnUpdateListener(new ContentManager.OnUpdateListener()
            {
                @Override
                public void onUpdateFinished(ArrayList<Content> contents1)
                {
                    // The flag is cleared first, so the next render of a loader row may page
                    // again.
                    nextPageRequested = false;
                    if (contents == null)
                        contents = new ArrayList<Content>();

                    // A betöltést jelző elemeket (Content.VIEW_TYPE_LOADER) el kell távolítani, mivel ezek duplákat okozhatnak
                    ArrayList<Content> storedCopy = new ArrayList<Content>(contents);
                    ArrayList<Content> fetchedCopy = new ArrayList<Content>(contents1);

                    /* A tárolt listából törli a betöltést jelző elemeket */
                    for (Content content : storedCopy)
                    {
                        // Old loader rows are dropped so that only one loader, appended below if
                        // needed, remains after merging.
                        if (content.uiViewType == Content.VIEW_TYPE_LOADER)
                        {
                            contents.remove(content);
                        }
                    }

                    /* Törli azokat melyek a céltömbben megtalálhatók id alapján */
                    for (Content content : fetchedCopy)
                    {
                        /* Azonos azonosítójú, már tárolt cikk */
                        Content stored = null;

                        /* Eltávolítja azokat melyek megtalálhatók a régebbi tömb id-i alapján */
                        for (Content existing : contents)
                        {
                            // The inner loop keeps the last match, so each fetched item removes at
                            // most one stored item with the same Id before all fetched items are
                            // added back.
                            if (content.Id.contentEquals(existing.Id))
                            {
                                stored = existing;
                            }
                        }

                        /* Eltávolítás */
                        if (stored != null)
                        {   contents.remove(stored);    }
                    }

                    // Hozzáadjuk a tartalmakat
                    contents.addAll(contents1);

                    // Aztán sort-olunk
                    Collections.sort(contents, new Comparator<Content>()
                    {
                        @Override
                        public int compare(Content content_0, Content content_1)
                        {
                            // Sorts in descending ReleaseDate order, so the newest article comes
                            // first.
                            return (int) (content_1.ReleaseDate - content_0.ReleaseDate);
                        }
                    });

                    /* Tábla alul "Több" */
                    if (contents.size() != 0 && fetchedCopy.size() < 20)
                    {
                        // A fetch of fewer than 20 items is taken as the end of the day: no loader
                        // row is added, and getCount adds one extra row for the scroll-to-top
                        // button. For example, 12 fetched items give the button.
                        bottomButtonEnabled  = true;
                    }
                    else
                    {
                        // Reached when 20 or more items were fetched or the list is empty: a
                        // loader row goes last, and rendering it in getView triggers the next
                        // page.
                        Content extended = new Content();
                        extended.uiViewType = Content.VIEW_TYPE_LOADER;
                        contents.add(extended);
                        bottomButtonEnabled = false;
                    }

                    /* Frissítjük a nézetet */
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onUpdateError()
                {
                    // Clearing the flag lets the loader row request the page again the next time
                    // it is drawn.
                    nextPageRequested = false;
                }
            });
        }

        // Tartalom betöltése
        cm.getFullDay(dayOffset);

        // Dátum beállítása gombon
        Date date = new Date((new Date().getTime()) - (dayOffset * 86400000L));
        String textNow = sdfBottomDate.format(date);
        dateTextView.setText(textNow);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Publikus módszerek
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v)
    {
        // Only the two arrow buttons lead here; any other id is ignored.
        int id = v.getId();
        switch (id)
        {
        case R.id.btnLeft:
            prevDay();
            break;

        case R.id.btnRight:
            nextDay();
            break;

        default:
            break;
        }
    }

    /**
     * Article rows use the position to index contents. The scroll-to-top row sits at index
     * contents.size(), and it is recognised by its view id instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Cikkre kattintás
        if (view instanceof PercrolPercreItem)
        {
            ((PercrolPercreItem) view).click(view, contents.get(position));
        }

        // Lap tetejére görgető gomb
        if (view.getId() == BUTTON_ID_SCROLL_TOP)
        {
            // Posting runs the jump after the current event and layout pass finish.
            getListView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    getListView().setSelectionAfterHeaderView();
                }
            });
        }
    }

    public void refreshBookmarkedState()
    {
        // The flags are recomputed on every call, and an empty or not yet loaded list returns
        // early.
        BookmarkManager bm = new BookmarkManager();

        if (contents == null)
            return;

        for (Content item : contents)
        {   item.bookmarked = bm.isBookmarked(item.Id);  }

        // Rows are redrawn with the updated flags.
        adapter.notifyDataSetChanged();
    }

    /*
     * Előző és következő nap, megtartja a nézetet
     */
    public void prevDay()
    {
        // No lower bound: each call moves one day further into the past.
        reloadData(dayOffset + 1);
    }
    /**
     * Stops at today (offset 0).
     */
    public void nextDay()
    {
        if (dayOffset > 0)
        {
            reloadData(dayOffset - 1);
        }
    }

    /**
     * Only showing triggers a reload, of the current day; hiding does nothing.
     */
    public void setShowing(boolean show)
    {
        if (show)
        {
            reloadData(dayOffset);
        }
    }

    private void setButtons()
    {
        // Nyíl gombok állapota
        if (dayOffset == 0 )
        {
            // Looks up btnRight across the whole fragment view rather than through
            // calendarViewGroup.
            getView().findViewById(R.id.btnRight).setEnabled(false);
        }
        else
        {
            getView().findViewById(R.id.btnRight).setEnabled(true);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // After this, reloadData may again sync calendarPopup's date.
        restoring = false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Listaadapter
    /////////////////////////////////////////////////////////////////////////////////////////////
    private class FrissFragmentAdapter extends BaseAdapter implements BounceListView.UpdateHandler
    {
        @Override
        public int getViewTypeCount()
        {
            // Row reuse in getView depends on the class of convertView, checked there.
            return 1024;
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // With the scroll-to-top button there is one row more than there are contents; for
            // example, 15 articles give 16 rows.
            if (contents == null)
                return 0;
            else
                if (bottomButtonEnabled)
                    return contents.size()+1;
                else
                    return contents.size();
        }

        @Override
        public Object getItem(int position)
        {
            // The button row has no backing Content, so it returns null.
            if (position >= contents.size())
                return null;
            else
                return contents.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /** Tartalmakhoz nézet rendelése
         *
         * FrissFragment -> getView */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The button row is inflated fresh each time and tagged with BUTTON_ID_SCROLL_TOP so
            // onItemClick can recognise it.
            if (bottomButtonEnabled && position == contents.size())
            {
                View retview = LayoutInflater.from(parent.getContext()).inflate(R.layout.friss_button, null);
                retview.setId(BUTTON_ID_SCROLL_TOP);
                return retview;
            }
            // Utolsó elem esetén frissítünk a korábbiakra
            else
                if (position == this.getCount() - 1)
                {
                    // Paging: when the last row is a Content.VIEW_TYPE_LOADER item, the next batch is asked
                    // for starting from the ReleaseDate of the row before it. It runs only when
                    // there are more than two items.
                    if (cm != null && contents.size() > 2)
                    {
                        // The paging request starts from the ReleaseDate of the row just above the
                        // loader.
                        if (contents.get(contents.size()-1).uiViewType == Content.VIEW_TYPE_LOADER && !nextPageRequested)
                        {
                            nextPageRequested = true;
                            cm.getFullDay(dayOffset, contents.get(contents.size()-2).ReleaseDate);
                        }
                    }
                }

            // Every row that reaches this line is backed by an entry in contents at the same
            // position.
            Content tag = contents.get(position);
            // A recycled ContentItem is kept as it is; only setContent below updates it for this
            // row.
            if (convertView instanceof ContentItem)
            {
                // Semmit
            }
            else
            {
                // Every item except the loading item is forced to Content.VIEW_TYPE_TIME before its view is made.
                if (tag.uiViewType != Content.VIEW_TYPE_LOADER)
                    tag.uiViewType = Content.VIEW_TYPE_TIME;
                // Objektum készítése
                convertView = ContentFactory.makeViewFromContent(tag, parent.getContext());
            }

            ((BaseViewMethods)convertView).setContent(tag);
            // Rows whose ColumnWebId equals "brandchannel" get an extra theme, but only if the
            // view is a PercrolPercreItem.
            if (tag.ColumnWebId.equals("brandchannel") && convertView instanceof PercrolPercreItem)
            {
                ((PercrolPercreItem)convertView).setBrandChannelTheme();
            }
            return convertView;
        }

        /**
         * Frissítés indítása
         * - Betöltést jelző elem a lista elejére
         * - Hírek újratöltése
         */
        @Override
        public void startUpdate()
        {
            // Puts a loader row at the top unless one is already there, then reloads the same day.
            // If contents is null, nothing is inserted.
            if (contents != null && contents.size() > 0)
            {
                if (contents.get(0).uiViewType != Content.VIEW_TYPE_LOADER)
                {
                    Content extended = new Content();
                    extended.uiViewType = Content.VIEW_TYPE_LOADER;
                    contents.add(0, extended);
                }
            }
            else{
                Content extended = new Content();
                extended.uiViewType = Content.VIEW_TYPE_LOADER;
                if (contents != null)
                    contents.add(0, extended);
            }

            /* Frissítés */
            notifyDataSetChanged();

            /* Újratöltés */
            reloadData(dayOffset);
        }

    }
}
