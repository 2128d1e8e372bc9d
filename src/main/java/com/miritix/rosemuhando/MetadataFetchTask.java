/*
 * On a background thread, resolves /7.html against the stream URL's server, fetches it with a
 * browser User-Agent and parses it with ShoutcastInfo.parse. A failure is recorded as an error
 * code in a field, and the task returns null. onPostExecute then reports that code with the stream
 * URL through onError, and still calls onInfo with empty info, so the callback always gets onInfo.
 */
package com.miritix.rosemuhando;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's SHOUTcast server and reads it into a
 * ShoutcastInfo.
 */
public class MetadataFetchTask extends InfoTask<String> {

    /**
     * The callback shape that gets the stream's info, or an error code followed by empty info.
     */
    public interface PlaylistCallback {
        void onInfo(ShoutcastInfo info);

        /**
         * The html is the address of the page that failed, which a screen keeps so it does not
         * fetch that stream's page again.
         */
        void onError(String html, int errorCode);
    }

    /** The page is no status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_NO_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final PlaylistCallback playlistCallback;
    /**
     * Written in doInBackground on the worker thread and read in onPostExecute after that returns.
     */
    private String streamUrl;
    private int errorCode;

    public MetadataFetchTask(PlaylistCallback playlistCallback) {
        this.playlistCallback = playlistCallback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer players with the stream itself; a browser gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(ERROR_HTTP_STATUS);
                }
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
                // A null from parse is reported as not a status page.
                return info != null ? info : fail(ERROR_NOT_A_STATUS_PAGE);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed URL as well as connect and read failures; all are reported as no
            // connection.
            return fail(ERROR_NO_CONNECTION);
        }
    }

    private Object fail(int code) {
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                page.write(buffer, 0, n);
            }
            // The whole page is buffered and decoded as UTF-8 in one step, so a multibyte
            // character split between reads stays whole.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        ShoutcastInfo info = (ShoutcastInfo) result;
        if (info == null) {
            playlistCallback.onError(streamUrl, errorCode);
        }
        playlistCallback.onInfo(info != null ? info : ShoutcastInfo.empty());
    }
}
