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

    private final Callback callback;
    private final PlaylistCallback playlistCallback;
    private String streamUrl;
    private int errorCode;
    private String errorMessage;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
        this.playlistCallback = null;
    }

    public MetadataFetchTask(PlaylistCallback playlistCallback) {
        this.callback = null;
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
                    return fail(ERROR_HTTP_STATUS, "HTTP " + connection.getResponseCode());
                }
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
                return info != null ? info : fail(ERROR_NOT_A_STATUS_PAGE, "Not a status page");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(ERROR_NO_CONNECTION, e.getMessage());
        }
    }

    private Object fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Only the codes of a page that came back keep its address.
     */
    @Override
    protected void onPostExecute(Object result) {
        ShoutcastInfo info = (ShoutcastInfo) result;
        String badHtml = errorCode == ERROR_NOT_A_STATUS_PAGE || errorCode == ERROR_HTTP_STATUS ? streamUrl : null;
        if (playlistCallback != null) {
            if (info == null) {
                playlistCallback.onError(streamUrl, errorCode);
            }
            playlistCallback.onInfo(info != null ? info : ShoutcastInfo.empty());
        } else if (info != null) {
            callback.onComplete(new AudioItem(AudioItem.SourceType.LIVE, streamUrl, info.getSongTitle(), null), info, null, null, null, null, null, null, null);
        } else {
            callback.onError(new AudioItem(AudioItem.SourceType.LIVE, streamUrl, null, null), errorMessage, null, badHtml, null);
        }
    }
}
