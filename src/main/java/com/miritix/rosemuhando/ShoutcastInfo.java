/*
 * Holds the listener counts, online status, bitrate and current song of a SHOUTcast stream, filled
 * in by parse from the text of a status page. The fields are public and mutable. EMPTY is one
 * shared instance returned by empty(), so any change to it is seen by every caller.
 */
package com.miritix.rosemuhando;

/**
 * What a SHOUTcast server's status page (/7.html) tells about its stream.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Non-zero while the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    /**
     * Starts as "" so that an empty instance never hands out null.
     */
    private String songTitle = "";

    /**
     * The one instance that stands for no information.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a status page: seven comma-separated fields in the body (current listeners, status,
     * peak, max, unique listeners, bitrate, song title). Null when the page is not a status page.
     */
    static ShoutcastInfo parse(String html) {
        // Strips every tag, across line breaks because of (?s), leaving only the comma-separated
        // text.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title: "3,1,5,32,2,128,Song, Live" gives the
        // title "Song, Live". Fewer than seven fields means the text is not a status page.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The title of the song on air; "" when none is known, never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
