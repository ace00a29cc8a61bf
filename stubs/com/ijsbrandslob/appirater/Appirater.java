// Stand-in for Appirater (com.ijsbrandslob.appirater), an app-store rating prompt the registry does
// not serve: counts the launches it is told of and keeps whether a prompt was allowed; it shows none.
package com.ijsbrandslob.appirater;

import android.app.Activity;

public class Appirater {
    public static volatile int launches;
    public static volatile boolean promptAllowed;

    public Appirater(Activity activity) {
    }

    public void appLaunched(boolean canPromptForRating) {
        synchronized (Appirater.class) {
            launches++;
        }
        promptAllowed = canPromptForRating;
    }
}
