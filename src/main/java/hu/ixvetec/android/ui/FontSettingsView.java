/*
 * Shows a collapsible panel with three radio groups (color theme, font size and typeface) and
 * saves each choice as a boolean in a private SharedPreferences file. refresh() reads those values
 * back into the buttons. The open or closed state goes through the Checkable methods: setChecked
 * plays the open or close animation only when the state really flips, and it tells the
 * OnFontSettingsChangedListener. open() and close() tell the FontSettingsViewListener. The
 * constructor picks one of two layouts depending on whether the host context is a ContentActivity,
 * then looks up the same three radio group ids in it.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import hu.ixvetec.android.R;
import hu.ixvetec.android.data.StatisticsManager;

/**
 * Szöveges cikkek megjelenésénak beállítása
 */
public class FontSettingsView extends FrameLayout implements Checkable, RadioGroup.OnCheckedChangeListener
{
    /* Azonosító - preferenciák */
    public static final String PREFERENCE_NAME = "font_settings";
    /**
     * Opened once in the constructor. The keys "color", "size" and "type" hold booleans where
     * false means day, normal size and sans; refresh() also reads an absent key as false.
     */
    private SharedPreferences prefs = null;

    /* Kezelő objektumok  */
    private ViewGroup vg = null;

    /* Listenerek */
    private OnFontSettingsChangedListener iface = null;
    /**
     * A public field that callers assign directly; only open() and close() call it, each time
     * before the animation starts.
     */
    public FontSettingsViewListener listener = null;
    
    /* Megnyitási/zárási animációk */
    private Animation openAnim = null;
    /**
     * Its end listener sets the view to GONE, so the panel stays drawn until the close animation
     * has finished.
     */
    private Animation closeAnim = null;

    /* Jelenlegi állapot */
    private boolean state = false;


    /**
     * Kiegészítő listener, mely értesíti az objektumot a következő események bekövetkeztéről<br>
     * - Megjelenítési mód változás<br>
     * - Betűméret változás<br>
     * - Betűtípus változás    
     */
    public interface OnFontSettingsChangedListener
    {
        /**
         * setChecked calls this only on a real transition, with true when opening and false when
         * closing, before the state field changes.
         */
        public void onStateChanged(Boolean state);
        public void onFontColorChanged(Boolean color);
        public void onFontSizeChanged(Boolean size);
        public void onTypefaceChanged(Boolean type);
    }
    
    /* Valamelyik választás változásakor elmentjük az új beállítást */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        /* Shared preferences ahol a beállításokat tároljuk */
        SharedPreferences.Editor editor = prefs.edit();
        // Each button id maps to one key, and both buttons of a group write the same key: false
        // for the first option, true for the second. An id that matches no case still reaches
        // commit() with an empty edit.
        switch(checkedId)
        {
        /* Betűméret */
        case R.id.font_size_normal:
            // The statistics event is sent on every checked change: a user's choice, or a later
            // refresh() that checks another button. The constructor's refresh() runs before the
            // listeners are set, so it sends none.
            StatisticsManager.sendEvent(getContext(), "LetterSettingNormalSize", "");
            editor.putBoolean("size", false);
            break;

        case R.id.font_size_large:
            StatisticsManager.sendEvent(getContext(), "LetterSettingBigSize", "");
            editor.putBoolean("size", true);
            break;

        /* Betűtípus */
        case R.id.font_type_sans:
            StatisticsManager.sendEvent(getContext(), "LetterSettingSans", "");
            editor.putBoolean("type", false);
            break;

        case R.id.font_type_serif:
            StatisticsManager.sendEvent(getContext(), "LetterSettingSerif", "");
            editor.putBoolean("type", true);
            break;

        /* Szín téma */
        case R.id.font_color_day:
            StatisticsManager.sendEvent(getContext(), "LetterSettingDay", "");
            editor.putBoolean("color", false);
            break;

        case R.id.font_color_night:
            StatisticsManager.sendEvent(getContext(), "LetterSettingNight", "");
            editor.putBoolean("color", true);
            break;
        }
        // commit() writes synchronously before it returns, so a read or refresh() right after sees
        // the new value.
        editor.commit();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Konstruktorok
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Publikus konstruktor
     * @param context 
     * @param attrs
     * @param defStyle
     */
    public FontSettingsView(Context context, AttributeSet attrs, int defStyle)
    {
        // The constructor's order matters: the layout is inflated before refresh() looks up the
        // radio groups, and refresh() runs before the change listeners are attached.
        super(context, attrs, defStyle);

        // Every instance gets the same fixed id, so the view can be found under that id in
        // whatever hierarchy holds it.
        this.setId(R.id.fontSettings);

        /* Preferenciák beállítása */
        prefs = getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        
        /* Nyitott állapotban minden érintést elnyel */
        FontSettingsView.this.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener reads the live state: it consumes the touch (true) while open, and
                // passes it on (false) while closed.
                return FontSettingsView.this.isChecked();
                
            }
        });

        /* Cikk nézetben a cikkhez tartozó elrendezés jelenik meg */
        if (getContext() instanceof ContentActivity)
        {
            // Passing this as root attaches the layout as a child, and inflate then returns the
            // root, so vg refers to this FrameLayout itself.
            vg = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.font_settings_content, this);
        }
        /* Máshol az általános elrendezés */
        else
        {
            vg = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.font_settings, this);
        }

        /* Háttér és animáció beállítása */
        this.setBackgroundColor(0xFF333333);

        // Both animations are loaded once and reused on every open and close.
        openAnim = AnimationUtils.loadAnimation(getContext(), R.anim.font_settings_popup_anim_open);
        closeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.font_settings_popup_anim_close);

        openAnim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Redraws once the open animation has finished.
                invalidate();
            }
        });

        closeAnim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // GONE removes the panel from layout as well as from view, and this happens only
                // after the close animation has played.
                FontSettingsView.this.setVisibility(View.GONE);
            }
        });
        
        
        /* Alapból ne látszódjon */
        setVisibility(View.GONE);
        
        /* Állapot frissítése */
        refresh();

        /* Listenerek hozzáadása a Group típusokhoz */
        ((RadioGroup)findViewById(R.id.font_color)).setOnCheckedChangeListener(this);
        ((RadioGroup)findViewById(R.id.font_size)).setOnCheckedChangeListener(this);
        ((RadioGroup)findViewById(R.id.font_type)).setOnCheckedChangeListener(this);
    }

    /*
     * Rövidített konstruktorok 
     */
    public FontSettingsView(Context con, AttributeSet attr){     this(con,attr,0);   }
    /**
     * Delegates with null attributes and defStyle 0, so all setup stays in the three-argument
     * constructor.
     */
    public FontSettingsView(Context con){    this(con,null,0);    }

    /*
     * Publikus tulajdonságok 
     */
    public void setOnFontSettingsChangedListener(OnFontSettingsChangedListener listener)
    {   iface = listener;   }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // Publikus módszerek - Display switch
    /////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * Checkable interfész megvalósítása
     */
    @Override
    public void setChecked(boolean checked)
    {
        // Only false→true opens and only true→false closes; a call with the current value changes
        // nothing. Because state is assigned last, isChecked() inside the onStateChanged callback
        // still returns the old value.
        if (state == false)
        {
            if (checked == true)
            {
                open();     /* Panel megnyitása */
                if (iface != null)
                    iface.onStateChanged(checked);
            }
        }
        else
        {
            if (checked == false)
            {
                close();    /* Panel zárása */
                if (iface != null)
                    iface.onStateChanged(checked);
            }
        }
        state = checked;
    }

    @Override
    public boolean isChecked()
    {
        return state;
    }

    @Override
    public void toggle()
    {
        // Flips through setChecked, so a toggle always causes a transition and fires the
        // callbacks.
        setChecked(!state);
    }

    ///////////////////////////////////////
    // Megnyitási és bezárási módszerek
    ///////////////////////////////////////
    public void open()
    {
        // The listener is called before the view becomes visible and before the animation starts.
        if (listener != null)
            listener.fontSettingsOpened();

        /* Megjelenítés */
        setVisibility(View.VISIBLE);
        
        /* Panel megjelenítése */
        startAnimation(openAnim);
    }

    /**
     * Visibility is not changed here; the closeAnim end listener hides the view after the
     * animation.
     */
    public void close()
    {
        if (listener != null)
            listener.fontSettingsClosed();

        /* Panel elrejtése */
        startAnimation(closeAnim);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Frissítő módszer
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void refresh()
    {
        /* (1) Háttér szín beállítása */
        if (prefs.getBoolean("color", false) == false)
        {   ((RadioGroup)findViewById(R.id.font_color)).check(R.id.font_color_day);     }
        else    ((RadioGroup)findViewById(R.id.font_color)).check(R.id.font_color_night);

        /* (2) Betűméret beállítása */
        if (prefs.getBoolean("size", false) == false)
        {   ((RadioGroup)findViewById(R.id.font_size)).check(R.id.font_size_normal);    }
        else   ((RadioGroup)findViewById(R.id.font_size)).check(R.id.font_size_large);

        /* (3) Betű típus beállítása */
        if (prefs.getBoolean("type", false) == false)
        {   ((RadioGroup)findViewById(R.id.font_type)).check(R.id.font_type_sans);  }
        else   ((RadioGroup)findViewById(R.id.font_type)).check(R.id.font_type_serif);
    }
}
