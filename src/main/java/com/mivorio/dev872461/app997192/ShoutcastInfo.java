package com.mivorio.dev872461.app997192;

/**
 * A Shoutcast server's status, as its /7.html page gives it. empty() is one shared instance
 * that the screen matches by identity to mean "no stream info".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null: "" when the server names no song. */
    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses the page's body "current,status,peak,max,unique,bitrate,song title", e.g.
     * "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>". The title may hold
     * commas itself. A body with fewer fields or a non-numeric count is no info: null.
     */
    static ShoutcastInfo parse(String html) {
        // The tags are stripped before splitting so the page wrapper stays out of the first and
        // last field. The limit of 7 keeps every comma after the sixth inside the title.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if(fields.length < 7) {
            return null;
        }

        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // A count too large for an int also throws NumberFormatException, so it gives null
            // like a non-numeric one.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch(NumberFormatException e) {
            return null;
        }

        // A title of only spaces becomes "".
        info.songTitle = fields[6].trim();
        return info;
    }
}
