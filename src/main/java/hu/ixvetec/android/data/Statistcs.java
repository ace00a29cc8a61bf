/*
 * Abstract base for analytics back ends that report a page name.
 */
package hu.ixvetec.android.data;

import android.content.Context;

public abstract class Statistcs {
    public abstract void sendPageName(Context context, String pageName);
}
