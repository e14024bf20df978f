/*
 * A single download worker that writes an HTTP response into a local file, either the whole body
 * from offset 0 when block is -1, or the byte range of block number threadId, numbered from 1. The
 * constructor derives how much of the block was already done from startPos, sizes the expected
 * part, and opens the file. run picks fullDownload or rangeDownload; both read in chunks of at
 * most 1024 bytes, write at the right offset, and report each chunk to FileDownloader.append, and
 * range mode also records the reached offset with updateLogFile. A failed attempt retries by
 * calling itself again after waitRetry; once the count passes 5, downLength becomes -1 and
 * listener.onError gets a code. requestStop sets a flag that the read loops check, and reqContinue
 * clears it.
 */
package com.cynovik.downloader.download;

import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.service.DownloadService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class DownloadThread extends Thread {
    private static final String TAG = "DownloadThread";
    /**
     * Block i covers bytes (i-1)*block through i*block-1, so numbering must start at 1 for the
     * offsets to line up.
     */
    private int threadId = -1;
    private int totalSize;
    private int block;
    /**
     * This is an absolute file offset; in range mode it moves forward with each write, so a retry
     * asks only for the rest of the block.
     */
    private int startPos;
    /**
     * This counts from the start of this thread's block rather than from startPos, and is -1 after
     * retries run out.
     */
    private int downLength;
    private boolean finish = false;
    private FileDownloader downloader;
    private boolean reqStop = false;
    private RandomAccessFile saveFile;

    private String downUrl;
    private String postData;

    private DownloadThread.IDownloadThreadListener listener = null;

    /**
     * This stays -1 in full mode, where the body size is not checked.
     */
    private int threadDownloadSize = -1;

    public DownloadThread(FileDownloader downloader, String downUrl,
                          String postData, File saveFile, int block, int startPos, int threadId,
                          int totalSize, DownloadThread.IDownloadThreadListener listener) {
        super();
        this.downloader = downloader;
        this.downUrl = downUrl;
        this.postData = postData;

        this.block = block;
        this.startPos = startPos;
        this.threadId = threadId;
        // With block 1000, threadId 3 and startPos 2300, block 3 starts at 2000, so 300 bytes
        // count as already downloaded.
        this.downLength = startPos - (threadId - 1) * block;
        this.listener = listener;
        this.totalSize = totalSize;

        // a block of -1 means the whole file is downloaded in one request
        if (block != -1) {
            // The last block can be shorter than block. With block 1000, threadId 3 and totalSize
            // 2500, this thread expects 500 bytes, counted like downLength from the block's start,
            // whatever startPos it resumes from.
            if (block * threadId > totalSize) {
                this.threadDownloadSize = totalSize - (threadId - 1) * block;
            } else {
                this.threadDownloadSize = block;
            }

            DownloadService
                    .log("<<<<<<<<block = " + block + ",,,startPos="
                            + startPos + ",,,threadDownloadSize="
                            + threadDownloadSize + ",,,threadId=" + threadId
                            + ",,,totalSize=" + totalSize);
        }

        if (listener == null) {
            throw new NullPointerException(
                    "listener should never be null in download thread");
        }

        // "rw" allows seeking to this thread's own offset in the shared file; if opening fails,
        // code 1000 is reported from inside the constructor.
        try {
            this.saveFile = new RandomAccessFile(saveFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onError(this, 1000);
        }
        DownloadService.log("new DownloadThread threadId: " + threadId
                + " thread id: " + getId());
    }

    public void requestStop() {
        reqStop = true;
    }

    public void reqContinue() {
        reqStop = false;
    }

    public int getThreadId() {
        return threadId;
    }

    public boolean isRangeDownload() {
        return this.block != -1;
    }

    @Override
    public void run() {
        if (this.block == -1) {
            fullDownload(0);
        } else {
            // If the recorded progress already covers a whole block, no request is made.
            if (this.downLength < this.block) {
                rangeDownload(0);
            }
        }
    }

    public boolean isFinish() {
        return finish;
    }

    public long getDownLength() {
        return downLength;
    }

    private void fullDownload(int retryCount) {
        // The check runs at the start of each attempt, so retry counts 1 through 5 still try
        // again.
        if (retryCount > 5) {
            this.downLength = -1;
            listener.onError(this, 1003);
            return;
        }
        HttpConn http = new HttpConn();

        try {
            HttpConn.Header[] headers;
            if (postData == null) {
                headers = new HttpConn.Header[]{
                        new HttpConn.Header("Connection", "Keep-Alive"),
                        new HttpConn.Header("User-Agent", "Cynovik/Android-Downloader")
                };
            } else {
                headers = new HttpConn.Header[]{
                        new HttpConn.Header("Connection", "Keep-Alive"),
                        new HttpConn.Header("User-Agent", "Cynovik/Android-Downloader")
                };
            }

            // A body is posted, encoded as UTF-8, only when postData is set; otherwise this is a
            // GET.
            InputStream inStream = http.doRequest(downUrl, postData == null ? "GET" : "POST", headers, null, postData == null ? null : postData.getBytes("UTF-8"), null, null);
            if (inStream != null) {
                int hasRead = 0;
                byte[] buffer = new byte[1024];
                // The whole body is written from offset 0 on every attempt, so a retry overwrites
                // earlier bytes.
                this.saveFile.seek(0);
                // The loop ends either at end of stream or when a stop has been requested.
                while ((hasRead = inStream.read(buffer, 0, 1024)) != -1
                        && reqStop == false) {
                    this.saveFile.write(buffer, 0, hasRead);
                    this.downLength += hasRead;
                    this.downloader.append(hasRead);
                }
                this.saveFile.close();
                inStream.close();

                // Only a fully read stream leaves hasRead at -1; after a stop it holds the last
                // count, so onFinish is not called.
                if (hasRead == -1) {// success
                    DownloadService.log("full download finish threadId: "
                            + threadId + " thread id: " + getId());
                    this.finish = true;
                    listener.onFinish(this);
                }

                // Any attempt that got a stream ends here, complete or stopped; only a null stream
                // or an exception reaches the retry below.
                return;// return, or will retry below.
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            http.releaseRes();
        }

        // A new full attempt starts again from zero, so the progress count is reset.
        downLength = 0;
        retryCount++;
        waitRetry(retryCount);
        fullDownload(retryCount);
    }

    private void rangeDownload(int retryCount) {
        if (retryCount > 5) {
            this.downLength = -1;
            listener.onError(this, 1004);
            return;
        }

        HttpConn http = new HttpConn();

        try {
            InputStream inStream = null;

            // With block 1000 and threadId 3, endPos is 2999; if totalSize is 2500, it is clamped
            // to 2499.
            int endPos = (this.threadId * this.block) - 1;
            if (endPos > (this.totalSize - 1)) {
                endPos = this.totalSize - 1;
            }

            DownloadService.log("startPos=" + startPos + ",,,endPos=" + endPos
                    + ",,,totalSize=" + totalSize);

            // When startPos is past endPos, nothing is left to fetch, and control goes straight to
            // the completeness check.
            if (startPos <= endPos) {
                // The HTTP Range end is inclusive, so "bytes=2300-2499" asks for exactly 200
                // bytes.
                HttpConn.Header[] headers = new HttpConn.Header[]{
                        new HttpConn.Header("Range", "bytes=" + this.startPos + "-" + endPos),
                        new HttpConn.Header("Connection", "Keep-Alive")

                };
                inStream = http.doRequest(downUrl, postData == null ? "GET" : "POST", headers, null, postData == null ? null : postData.getBytes(), null, null);
                if (inStream == null) {
                    if (!reqStop) {// if reqStop == true, the request may be
                                   // cancel(thread stop), can't retry the request,or
                                   // this thread will always alive.
                        DownloadService
                                .log("download thread inputstream is null, will retry!");

                        retryCount++;
                        http.releaseRes();

                        waitRetry(retryCount);

                        rangeDownload(retryCount);
                        return;
                    }
                } else {
                    int hasRead = 0;
                    // The buffer is never larger than the block, so a single read cannot run past
                    // it.
                    int bufferSize = this.block > 1024 ? 1024 : this.block;
                    byte[] buffer = new byte[bufferSize];

                    this.saveFile.seek(this.startPos);
                    while ((this.downLength < this.block)
                            && (hasRead = inStream.read(buffer, 0, bufferSize)) != -1
                            && reqStop == false) {
                        // data arrived, so the retry count starts over
                        retryCount = 0;
                        this.saveFile.write(buffer, 0, hasRead);
                        this.downLength += hasRead;
                        this.startPos += hasRead;
                        this.downloader.append(hasRead);

                        // This shrinks the final read; with block 1000 and downLength 900, the
                        // next read asks for at most 100 bytes.
                        if ((this.block - this.downLength) < bufferSize) {
                            bufferSize = this.block - this.downLength;
                        }

                    }
                    // An incomplete block keeps the file open for the retry below.
                    if (this.downLength == this.threadDownloadSize || reqStop) {
                        this.saveFile.close();
                    }
                    inStream.close();
                }
            }

            DownloadService.log("downLength=" + this.downLength
                    + ",,threadDownloadSize=" + this.threadDownloadSize);
            // update the log file
            this.downloader.updateLogFile(this.threadId,
                    this.block * (this.threadId - 1) + this.downLength);
            // The recorded value is the absolute offset reached; for block 1000, threadId 3 and
            // downLength 300, it is 2300, which a later run can pass back as startPos.
            if (downLength != threadDownloadSize && threadDownloadSize != 0) {
                // A part left incomplete is retried unless a stop was requested; a thread
                // expecting 0 bytes counts as finished.
                if (reqStop) {
                    return;// if only it can enter in, will cause the thread
                           // to stop. Otherwise, user will pause, won't
                           // work.
                }
                DownloadService
                        .log("download thread getDate not complete, will retry!");
                // thread not finish but stop of some reasons(like wifi
                // disconnect), will retry
                retryCount++;
                http.releaseRes();
                waitRetry(retryCount);
                rangeDownload(retryCount);
            } else {
                DownloadService.log("range download finish threadId: "
                        + threadId + " thread id: " + getId());
                this.finish = true;
                listener.onFinish(this);
            }
        } catch (Exception e) {
            // An exception after a stop request ends the thread with neither a retry nor a
            // listener callback.
            if (reqStop == false) {
                DownloadService
                        .log("download thread has exception, will retry:"
                                + e.getMessage());
                retryCount++;
                waitRetry(retryCount);
                rangeDownload(retryCount);
            }
        } finally {
            http.releaseRes();
        }
    }

    /**
     * The delay grows linearly at 2000 ms per retry; an interrupt only cuts the sleep short, and
     * the retry still follows.
     */
    private void waitRetry(int retryCount) {
        try {
            Thread.sleep(2000 * retryCount);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        DownloadService.log("download thread " + Thread.currentThread().getId()
                + " retrying: " + retryCount);
    }// retry in 2/4/6/8 seconds.

    /**
     * onFinish is called once the thread has its data, and onError receives the codes used in this
     * class: 1000 when the file cannot be opened, 1003 when full retries run out, and 1004 when
     * range retries run out.
     */
    public interface IDownloadThreadListener {
        void onFinish(DownloadThread thread);

        void onError(DownloadThread thread, int error);
    }
}
