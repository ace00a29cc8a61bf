/*
 * Wraps the footer layout in a FrameLayout; every constructor ends in the three-argument one,
 * which inflates R.layout.footer.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import hu.ixvetec.android.R;

/**
 * Az alkalmazás lábléce
 */
public class FooterView extends FrameLayout
{
    /////////////////////////////////////////////////////////////////////////////////////////////
    // Konstruktorok
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Publikus konstruktor
     * @param context 
     * @param attrs
     * @param defStyle
     */
    public FooterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Passing this as root attaches the inflated layout directly as this view's child, so no
        // addView is needed.
        LayoutInflater.from(getContext()).inflate(R.layout.footer, this);
    }

    /*
     * Rövidített konstruktorok 
     */
    public FooterView(Context con, AttributeSet attr){     this(con,attr,0);   }
    /**
     * Delegates with null attributes and defStyle 0.
     */
    public FooterView(Context con){    this(con,null,0);    }
}
