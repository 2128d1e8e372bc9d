/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the caller's original extras: DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request and records its URI and
 * timestamp in fields. It then calls downloadFile, which resolves the target, holds a Wi-Fi lock
 * and streams the file through HttpDownloader with a ProgressReporter. Cancel intents are acted on
 * in onStartCommand on the main thread. It compares them against those fields and stops the
 * transfer by setting the volatile cancelled flags that the worker and the reporter read.
 */
package com.miritix.rosemuhando;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker thread, hence
     * volatile; nothing resets it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, written by the worker in onHandleIntent and
     * read by onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Assigned in onCreate, which must run before any broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag to stop the transfer
     * in progress.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

	/**
	 * Returns the written or already present file, or null when an argument is missing or an
	 * IOException occurred; the IOException case is also broadcast as ERROR.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);

		// A directory target gets the file placed inside it.
		if (toFile.isDirectory()) {
			// The file name is guessed from fromUri, and a null guess throws.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}

		// With overwrite off, an existing target counts as done: no lock, no DOWNLOADING
		// broadcast, and onHandleIntent still reports DOWNLOADED.
		if (!overwrite && toFile.exists())
			return toFile;

        final WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the one release in finally fully frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String toPathAbsolute = toFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.miritix.rosemuhando.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras go in first so FROM_URI and TO_PATH, set after them, override
            // any same-named keys.
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", fromUri);
            intent.putExtra("com.miritix.rosemuhando.extra.TO_PATH", toPathAbsolute);
            broadcastManager.sendBroadcast(intent);

            // Built per download from a copy of the request intent and kept in a field so a cancel
            // on another thread can reach it.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));

            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), originalIntent);
        } finally {
            // Runs on every exit path, including success and IOException.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Reached only after an IOException.
        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.rosemuhando.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.rosemuhando.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", fromUri);
        intent.putExtra("com.miritix.rosemuhando.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if ("com.miritix.rosemuhando.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Fields are set before the download starts so a cancel arriving meanwhile can match them;
        // a missing TIMESTAMP reads as 0, which disables the age check.
        fromUri = intent.getStringExtra("com.miritix.rosemuhando.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.miritix.rosemuhando.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.miritix.rosemuhando.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.miritix.rosemuhando.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.miritix.rosemuhando.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.miritix.rosemuhando.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the download returns, so a cancel that lands during the transfer yields
        // CANCELLED instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means downloadFile already broadcast the error, so nothing more is sent.
        if (toFile != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.miritix.rosemuhando.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.miritix.rosemuhando.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.miritix.rosemuhando.extra.TO_PATH", toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.miritix.rosemuhando.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.miritix.rosemuhando.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.miritix.rosemuhando.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored.
                boolean valid;
                // A zero on either side skips the age check; otherwise a cancel stamped 1000
                // against a download stamped 1200 is invalid, while 1200 or later is valid.
                if (timestamp == 0 || this.timestamp == 0) {
                    valid = true;
                } else {
                    valid = timestamp >= this.timestamp;
                }
                // A null FROM_URI cancels whatever is running, and an empty one cancels nothing;
                // otherwise the URI must match the current download and pass the age check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the running download's URI rather than the request's, which may be
                    // null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The superclass still queues the cancel intent; onHandleIntent drops it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and hands the cancel flag back to
     * the downloader.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {

        /**
         * Set from the main thread; onProgress returns it on each call.
         */
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never below 0x200000 bytes (2 MiB). A
            // 100,000,000 total gives 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152.
            // An unset total of 0 also yields 2 MiB.
            int bufferSize = (int)(this.totalBytes * 0.05d);
            return Math.max(bufferSize, 0x200000);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // No broadcast once cancelled, but the flag is still returned.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.miritix.rosemuhando.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.miritix.rosemuhando.extra.FROM_URI", fromUri);

                intent.putExtra("com.miritix.rosemuhando.extra.PROGRESS_BYTES", downloadedBytes);
                // Whatever setTotalBytes last stored, or 0 if it was never called.
                intent.putExtra("com.miritix.rosemuhando.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }
}
