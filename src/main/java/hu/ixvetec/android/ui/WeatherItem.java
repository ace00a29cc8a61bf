/*
 * Builds a row of weather readings, one inflated block per entry, from a static list shared by all
 * instances. Callers fill the list with clearWeathers followed by addWeather for each JSON object,
 * then setContent rebuilds the container from it; the Content argument is not read. Each block
 * loads its icon asynchronously through its own Picture held on the block's LoaderView.
 */
package hu.ixvetec.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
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
import hu.ixvetec.android.data.Picture;

import java.util.ArrayList;

import org.json.JSONObject;

public class WeatherItem extends FrameLayout implements BaseViewMethods {

    /**
     * Fields default to empty strings, so a block whose JSON lacked a key still renders with
     * blanks.
     */
    static public class WeatherBlock {
        public String city = "";
        public String temp = "";
        public String icon = "";
    }

    // Static variables
    static public ArrayList<WeatherBlock> weatherBlocks = new ArrayList<>();
    /**
     * This flag is static. After any instance has built its rows, later setContent calls on an
     * instance that already shows rows return early until clearWeathers resets it.
     */
    private static boolean layoutOk = false;

    // View variables
    private ViewGroup container;

    public WeatherItem(Context context) {
        this(context, null);
    }

    public WeatherItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.weather_item, this);

        container = findViewById(R.id.weather_container);
    }

    public void setContent(Content obj) {
        if (layoutOk && container.getChildCount() > 0) {
            return;
        }

        // Removing old rows first keeps a rebuild from appending duplicates.
        container.removeAllViews();

        if (weatherBlocks != null) {
            for (int i = 0; i < weatherBlocks.size(); i++) {
                ViewGroup weatherBlockItem = (ViewGroup) LayoutInflater.from(this.getContext()).inflate(R.layout.weather_block_item, null);

                ((TextView)weatherBlockItem.findViewById(R.id.temp)).setText(weatherBlocks.get(i).temp + "°C");
                ((TextView)weatherBlockItem.findViewById(R.id.city)).setText(weatherBlocks.get(i).city);

                // The last block hides its divider so no separator trails the row.
                if(i == weatherBlocks.size() -1) {
                    weatherBlockItem.findViewById(R.id.divider).setVisibility(GONE);
                }

                final LoaderView loader = weatherBlockItem.findViewById(R.id.loader);
                loader.p = new Picture();
                loader.p.url = weatherBlocks.get(i).icon;
                // Each listener captures its own final loader, so icons arriving in any order land
                // in the right block.
                loader.p.setOnPreparedListener(new Picture.OnPicturePreparedListener() {
                    @Override
                    public void onPicturePrepared(Picture pictureObj, Bitmap imageBitmap) {
                        loader.setVisibility(VISIBLE);
                        loader.setImageBitmap(imageBitmap);
                        loader.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }

                    @Override
                    public void onError() {
                        loader.setVisibility(GONE);
                    }
                });
                loader.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The loader drawable shows until the icon bitmap replaces it or onError hides the
                // view.
                loader.setImageResource(R.drawable.loader);

                loader.p.loadPictureAsync();

                container.addView(weatherBlockItem);
            }
        }

        // This is set even when the list was empty; a header without rows still rebuilds on its next setContent.
        layoutOk = true;
    }

    public static void clearWeathers() {
        if (weatherBlocks != null) {
            weatherBlocks.clear();
        }
        // Resetting the flag lets the next setContent rebuild rows from the new list.
        layoutOk = false;
    }

    /**
     * getString throws on a missing key; fields are read in the order temperature, name, icon, so
     * one failure leaves that field and the later ones empty, and the block is still added.
     */
    public static void addWeather(JSONObject w) {
        WeatherBlock wb = new WeatherBlock();
        try {
            wb.temp = w.getString("Temperature");
            wb.city = w.getString("Name");
            wb.icon = w.getString("IconUrl");
        } catch (Exception e) {
            e.printStackTrace();
        }

        weatherBlocks.add(wb);
    }

    @Override
    public void click(View v, Content obj) {
    }

}
