package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * The media downloads as ExoPlayer's DownloadManager reports them, by media Uri; a download's
 * request id is the feed item's id. onChange runs on each change of a download's state.
 */
public class DownloadTracker implements DownloadManager.Listener {
    private static final int STOP_REASON_PAUSED = 1;

    private final DownloadManager downloadManager;
    private final Runnable onChange;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager, Runnable onChange) {
        this.downloadManager = downloadManager;
        this.onChange = onChange;
        downloadManager.addListener(this);
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
    }

    /** The download of the media, with its progress now; null when there is none. */
    public Download getDownload(Uri mediaUrl) {
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (download.request.uri.equals(mediaUrl)) return download;
        }
        return downloads.get(mediaUrl);
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Starts downloading the media as one progressive file of the given extension. The enclosures
     * are plain files, so no track choice (fragmentManager, renderersFactory) is asked for.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri mediaUrl, String extension,
                         RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, mediaUrl)
                .setMimeType(MimeTypes.BASE_TYPE_VIDEO + "/" + extension).build());
    }

    /** Stops the download; what it fetched so far is kept. */
    public void pause(String id) {
        downloadManager.setStopReason(id, STOP_REASON_PAUSED);
    }

    public void resume(String id) {
        downloadManager.setStopReason(id, Download.STOP_REASON_NONE);
    }

    /** Removes the download and its data. */
    public void remove(String id) {
        downloadManager.removeDownload(id);
    }

    public boolean isDownloading() {
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (download.state == Download.STATE_DOWNLOADING) return true;
        }
        return false;
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
        onChange.run();
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.uri);
        onChange.run();
    }
}
