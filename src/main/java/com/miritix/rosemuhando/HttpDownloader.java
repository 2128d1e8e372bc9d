/*
 * Streams an HTTP response into a file. download opens the connection and refuses error statuses
 * and listed content types. It then copies the body in buffer-sized chunks, giving the listener
 * the running byte count after each chunk. The listener sets the buffer size, learns the expected
 * length, and can cancel by returning true. The connection is always disconnected.
 */
package com.miritix.rosemuhando;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP, in chunks of the listener's buffer size.
 */
public final class HttpDownloader {
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Copies fromUri into toFile and returns it, or null when onProgress answered true. The Accept
     * header and the list of refused content types may be null. An HTTP error status or a refused
     * content type throws IOException; a copy that fails or is cancelled leaves no file behind.
     */
    public static File download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + fromUri);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg". The refused list must therefore hold lowercase types.
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value as it is.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                long bytesSoFar = 0;
                // fill returns 0 only at the end of the stream, which ends the loop. Every chunk
                // but the last fills the whole buffer.
                for (int n = fill(in, buffer); n > 0; n = fill(in, buffer)) {
                    out.write(buffer, 0, n);
                    bytesSoFar += n;
                    if (listener.onProgress(bytesSoFar)) {
                        // The finally below sees complete still false and deletes the partial file
                        // before null is returned.
                        return null;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
            return toFile;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the number of bytes read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            // read may return fewer bytes than asked for, so the loop continues. A 4096-byte
            // buffer filled by reads of 1000 and 3096 returns 4096.
            int n = in.read(buffer, count, buffer.length - count);
            if (n == -1) {
                break;
            }
            count += n;
        }
        return count;
    }
}
