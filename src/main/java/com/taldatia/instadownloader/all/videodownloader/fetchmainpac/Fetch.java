package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Download manager. The list of downloads and the listeners are one per process, so every
 * instance sees every download; each transfer runs on a worker thread through the instance's
 * Downloader, and the listeners are called on the main thread.
 */
public class Fetch {
    private static final Map<Integer, Download> DOWNLOADS = new LinkedHashMap<>();
    private static final List<FetchListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final long PROGRESS_INTERVAL_MS = 300;
    private static ExecutorService workers;

    private final FetchConfiguration configuration;

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class Impl {
        /** The first configuration's concurrent limit sizes the worker pool that all instances share. */
        public static Fetch getInstance(FetchConfiguration configuration) {
            synchronized (DOWNLOADS) {
                if (workers == null) {
                    workers = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit, runnable -> {
                        Thread thread = new Thread(runnable, "fetch-worker");
                        thread.setDaemon(true);
                        return thread;
                    });
                }
            }
            return new Fetch(configuration);
        }
    }

    public void addListener(FetchListener listener) {
        LISTENERS.add(listener);
    }

    public void removeListener(FetchListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Adds the request and starts it when a worker is free. A request whose download is still
     * queued, running or paused is refused with REQUEST_ALREADY_EXIST; a finished one starts anew.
     */
    public void enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError) {
        Download download = new Download(request);
        synchronized (DOWNLOADS) {
            Download existing = DOWNLOADS.get(request.getId());
            if (existing != null && existing.status != Status.COMPLETED && existing.status != Status.FAILED) {
                mainThread(() -> onError.call(Error.REQUEST_ALREADY_EXIST));
                return;
            }
            DOWNLOADS.put(request.getId(), download);
        }
        dispatch(download, listener -> listener.onAdded(download));
        dispatch(download, listener -> listener.onQueued(download, false));
        mainThread(() -> onEnqueued.call(request));
        workers.execute(() -> transfer(download));
    }

    public void getDownloads(Func<List<? extends Download>> func) {
        List<Download> result;
        synchronized (DOWNLOADS) {
            result = new ArrayList<>(DOWNLOADS.values());
        }
        func.call(result);
    }

    public void getDownloadsWithStatus(Status status, Func<List<? extends Download>> func) {
        List<Download> result = new ArrayList<>();
        synchronized (DOWNLOADS) {
            for (Download download : DOWNLOADS.values()) {
                if (download.status == status) result.add(download);
            }
        }
        func.call(result);
    }

    /** Stops a queued or running download; its partial file stays for resume. */
    public void pause(int id) {
        Download download = move(id, Status.PAUSED, Status.QUEUED, Status.DOWNLOADING);
        if (download != null) dispatch(download, listener -> listener.onPaused(download));
    }

    /** Continues a paused download from where its file ends. */
    public void resume(int id) {
        Download download = move(id, Status.QUEUED, Status.PAUSED);
        if (download == null) return;
        dispatch(download, listener -> listener.onResumed(download));
        workers.execute(() -> transfer(download));
    }

    /** Downloads a failed download again from the start. */
    public void retry(int id) {
        Download download = move(id, Status.QUEUED, Status.FAILED);
        if (download == null) return;
        download.downloaded = 0;
        dispatch(download, listener -> listener.onQueued(download, false));
        workers.execute(() -> transfer(download));
    }

    /** Takes the download off the list, stopping it if it runs. The file is kept. */
    public void remove(int id) {
        Download download;
        synchronized (DOWNLOADS) {
            download = DOWNLOADS.remove(id);
            if (download == null) return;
            download.status = Status.REMOVED;
        }
        dispatch(download, listener -> listener.onRemoved(download));
    }

    /** Sets the status of download id to "to" if it now has one of "from"; null if it had not. */
    private static Download move(int id, Status to, Status... from) {
        synchronized (DOWNLOADS) {
            Download download = DOWNLOADS.get(id);
            if (download == null || !isOneOf(download.status, from)) return null;
            download.status = to;
            return download;
        }
    }

    /** Ends this run with status "to" unless it was paused, removed or started anew meanwhile. */
    private static boolean end(Download download, Object run, Status to) {
        synchronized (DOWNLOADS) {
            if (!isRunning(download, run)) return false;
            download.status = to;
            return true;
        }
    }

    private static boolean isRunning(Download download, Object run) {
        return download.status == Status.DOWNLOADING && download.run == run;
    }

    private static boolean isOneOf(Status status, Status... statuses) {
        for (Status s : statuses) {
            if (s == status) return true;
        }
        return false;
    }

    private void transfer(Download download) {
        Object run = new Object();
        synchronized (DOWNLOADS) {
            if (download.status != Status.QUEUED) return;
            download.status = Status.DOWNLOADING;
            download.run = run;
        }
        File file = new File(download.getFile());
        long offset = download.downloaded > 0 && file.exists() ? file.length() : 0;
        Map<String, String> headers = new HashMap<>(download.request.getHeaders());
        if (offset > 0) headers.put("Range", "bytes=" + offset + "-");
        try (Downloader.Response response = configuration.httpDownloader.execute(download.getUrl(), headers)) {
            int code = response.getCode();
            if (code < 200 || code > 299) {
                fail(download, run, Error.REQUEST_NOT_SUCCESSFUL, new IOException("HTTP " + code));
                return;
            }
            // 206 continues the partial file; any other success starts it over.
            boolean append = code == 206;
            download.downloaded = append ? offset : 0;
            long length = response.getContentLength();
            download.total = length < 0 ? -1 : download.downloaded + length;
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            dispatch(download, listener -> listener.onStarted(download, Collections.emptyList(), 1));

            long startedAt = System.currentTimeMillis();
            long startBytes = download.downloaded;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.getByteStream(); OutputStream out = new FileOutputStream(file, append)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (!isRunning(download, run)) return;  // paused, removed or resumed elsewhere
                    out.write(buffer, 0, read);
                    download.downloaded += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        long perSecond = (download.downloaded - startBytes) * 1000 / Math.max(1, now - startedAt);
                        long eta = download.total < 0 || perSecond == 0 ? -1
                                : (download.total - download.downloaded) * 1000 / perSecond;
                        dispatch(download, listener -> listener.onProgress(download, eta, perSecond));
                    }
                }
            }
            if (end(download, run, Status.COMPLETED)) {
                dispatch(download, listener -> listener.onCompleted(download));
            }
        } catch (IOException | RuntimeException e) {
            fail(download, run, Error.UNKNOWN_IO_ERROR, e);
        }
    }

    private void fail(Download download, Object run, Error error, Throwable throwable) {
        if (end(download, run, Status.FAILED)) {
            dispatch(download, listener -> listener.onError(download, error, throwable));
        }
    }

    /** On the main thread: this instance's notification first, then every listener. */
    private void dispatch(Download download, Consumer<FetchListener> event) {
        mainThread(() -> {
            if (configuration.notificationManager != null) configuration.notificationManager.notify(download);
            for (FetchListener listener : LISTENERS) event.accept(listener);
        });
    }

    private static void mainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
