/*
 * A singleton around one OkHttpClient. fetchWithDeviceId enqueues a plain GET and passes okhttp's
 * own callback through. downloadFile and resumeDownload both go through download, which sends a
 * Range header for a positive offset, streams the body into getFilesDir() and reports through
 * ProgressCallback. resumeOffset is instance state that stays set, so call setResumeOffset before
 * resumeDownload. cancelAll and hasRunningTasks act on the client's dispatcher, which holds every
 * call this class enqueues.
 */
package com.huawei.perrier.ota.base.network;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One OkHttpClient for the update server: the version query and file downloads. Downloads land in
 * getFilesDir()/fileName; callbacks run on okhttp's worker threads.
 */
public class OkhttpUtils {
    private static final OkhttpUtils INSTANCE = new OkhttpUtils();
    private static final String CANCELED = "Download canceled";
    private final OkHttpClient client = new OkHttpClient();
    /** Offset the next resumeDownload starts from (sent as "Range: bytes=N-"). */
    private long resumeOffset = 0;

    public static OkhttpUtils getInstance() {
        return INSTANCE;
    }

    /** GET url with the device id in the "deviceId" header. */
    public void fetchWithDeviceId(String url, String deviceId, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        // With a null device id the request goes out without the header.
        if (deviceId != null) {
            builder.header("deviceId", deviceId);
        }
        client.newCall(builder.build()).enqueue(callback);
    }

    public void setResumeOffset(long resumeOffset) {
        this.resumeOffset = resumeOffset;
    }

    public void downloadFile(Context context, String url, String fileName, ProgressCallback<File> callback) {
        // An offset of 0 sends no Range header.
        download(context, url, fileName, 0, callback);
    }

    /** Continues fileName from the offset given to setResumeOffset; a server answering 200 restarts it. */
    public void resumeDownload(Context context, String url, String fileName, ProgressCallback<File> callback) {
        // resumeOffset is read at this call, so a later setResumeOffset does not change a download
        // already started.
        download(context, url, fileName, resumeOffset, callback);
    }

    public void cancelAll() {
        client.dispatcher().cancelAll();
    }

    public boolean hasRunningTasks() {
        // Counts only executing calls, not ones still queued in the dispatcher.
        return client.dispatcher().runningCallsCount() > 0;
    }

    private void download(final Context context, String url, final String fileName, final long offset,
                          final ProgressCallback<File> callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // After cancelAll the failure carries the fixed canceled text, so callers can tell
                // it from a network error.
                callback.onError(call.isCanceled() ? CANCELED : e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the body on every path, including the early return for
                // an unsuccessful code.
                try (ResponseBody body = response.body()) {
                    // Only 200 to 299 pass. Any other code, such as 404, is reported as "HTTP
                    // <code>" and nothing is written.
                    if (!response.isSuccessful()) {
                        callback.onError("HTTP " + response.code());
                        return;
                    }
                    // Only 206 Partial Content appends at the offset. A 200 means the server sent
                    // the whole file, so the file is rewritten and progress starts from 0.
                    boolean append = response.code() == 206;
                    long current = append ? offset : 0;
                    // contentLength covers only this response, so a resume adds the offset: offset
                    // 1000 plus 500 remaining bytes gives a total of 1500. An unknown length of -1
                    // gives a total one below the offset.
                    long total = current + body.contentLength();
                    File file = new File(context.getFilesDir(), fileName);
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            current += len;
                            // Called once per chunk on the okhttp worker thread. current counts
                            // bytes from the start of the whole file.
                            callback.onProgress(total, current);
                        }
                    }
                    // Reached only after the stream and file are closed, so the file is complete
                    // when onSuccess receives it.
                    callback.onSuccess(file);
                } catch (IOException e) {
                    callback.onError(call.isCanceled() ? CANCELED : e.toString());
                }
            }
        });
    }
}
