// Stand-in for the JW Player SDK's StringResolver (com.longtailvideo.jwplayer.util), which the
// registry does not serve: a string resource's text from the context it is made with.
package com.longtailvideo.jwplayer.util;

import android.content.Context;

public class StringResolver {
    private final Context context;

    public StringResolver(Context context) {
        this.context = context;
    }

    public String resolve(int resId) {
        return context.getString(resId);
    }
}
