package com.miritix.rosemuhando;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a file over HTTP. (Filled by the cache issue.)
 */
public final class HttpDownloader {

    public interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    public static File download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        throw new IOException("Not implemented");
    }
}
