package com.huawei.perrier.ota.base.network;

/**
 * Result of an OkhttpUtils download, called on the HTTP worker thread: onProgress(total, current)
 * after each chunk (both count the whole file, a resumed download included), then onSuccess with
 * the saved file or onError with a message ("Download canceled" after cancelAll).
 */
public interface ProgressCallback<T> {
    void onProgress(long total, long current);

    void onSuccess(T result);

    void onError(String error);
}
