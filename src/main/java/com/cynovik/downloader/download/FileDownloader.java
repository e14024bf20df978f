package com.cynovik.downloader.download;

import com.cynovik.downloader.network.HttpConn;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads one file with one DownloadThread. A first request for byte 0 tells the size: a 206
 * answer means the server serves ranges, so the thread downloads the range 0..size-1 and can
 * resume where it stopped; otherwise the thread downloads the whole body (block -1).
 */
public class FileDownloader implements DownloadThread.IDownloadThreadListener {
    private final String tag;
    private final String url;
    private final String postData;
    private final File saveFile;
    private final Listener listener;

    private int fileSize = -1;
    private boolean ranged;
    private int downloadSize;
    private int percent = -1;
    // where the range thread goes on after a stop, as it last reported through updateLogFile
    private int logPos;
    private int error;
    private volatile boolean stopped;
    private DownloadThread thread;

    public FileDownloader(String tag, String url, String postData, File saveFile, Listener listener) {
        this.tag = tag;
        this.url = url;
        this.postData = postData;
        this.saveFile = saveFile;
        this.listener = listener;
    }

    /**
     * Blocks while it asks the size, so it runs on a background thread; the download itself goes
     * on in the DownloadThread. Called again after stop() it resumes.
     */
    public void download() {
        stopped = false;
        error = 0;
        if (!requestSize()) {
            listener.onError(this, 1003);
            return;
        }
        if (stopped) {
            return;
        }
        if (!ranged) {
            logPos = 0;
        }
        if (logPos == 0) {
            saveFile.delete();
        }
        downloadSize = logPos;
        percent = -1;
        listener.onStart(this, fileSize);
        // the constructor reports error 1000 itself when the file can't be opened
        thread = new DownloadThread(this, url, postData, saveFile, ranged ? fileSize : -1, logPos, 1, fileSize, this);
        if (error == 0) {
            thread.start();
        }
    }

    private boolean requestSize() {
        HttpConn http = new HttpConn();
        try {
            HttpConn.Header[] headers = {new HttpConn.Header(HttpConn.Header.RANGE, "bytes=0-0")};
            InputStream in = http.doRequest(url, postData == null ? "GET" : "POST", headers, null, postData == null ? null : postData.getBytes("UTF-8"), null, null);
            if (in == null) {
                return false;
            }
            in.close();
            String range = http.getHeader(HttpConn.Header.CONTENT_RANGE);
            String length = http.getHeader(HttpConn.Header.CONTENT_LENGTH);
            ranged = http.getStatusCode() == 206 && range != null;
            if (ranged) {
                fileSize = Integer.parseInt(range.substring(range.lastIndexOf('/') + 1).trim());
            } else {
                fileSize = length != null ? Integer.parseInt(length.trim()) : -1;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            http.releaseRes();
        }
    }

    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.requestStop();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    /**
     * Called by the thread for each piece written; progress is reported once per percent.
     */
    synchronized void append(int size) {
        downloadSize += size;
        int now = fileSize > 0 ? (int) Math.min(100, downloadSize * 100L / fileSize) : percent;
        if (now != percent) {
            percent = now;
            listener.onProgress(this, downloadSize, fileSize);
        }
    }

    synchronized void updateLogFile(int threadId, int pos) {
        logPos = pos;
    }

    @Override
    public void onFinish(DownloadThread thread) {
        logPos = 0;
        listener.onFinish(this);
    }

    @Override
    public void onError(DownloadThread thread, int error) {
        this.error = error;
        listener.onError(this, error);
    }

    public interface Listener {
        void onStart(FileDownloader downloader, int fileSize);

        void onProgress(FileDownloader downloader, int downloadSize, int fileSize);

        void onFinish(FileDownloader downloader);

        void onError(FileDownloader downloader, int errorCode);
    }
}
