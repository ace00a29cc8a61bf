/*
 * Serializable holder for a video's media URL, title, source, default image id and length.
 */
package hu.ixvetec.android.data;

import java.io.Serializable;

public class Video implements Serializable {
    public String MediaUrl ="";
    public String Title = "";
    public String Source = "";
    public String DefaultImageId = "";
    public int length = 0;
}
