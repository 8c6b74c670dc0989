/*
 * Shows toasts through one shared Toast instance. Each new message updates that instance's text
 * and duration, so it replaces the message on screen rather than queuing another. When
 * cancelPrevious is set, the old toast is cancelled and a new one is built on every call. Every
 * show method ends in showToast, which needs the application context from AppContextHolder.
 */
package com.huawei.perrier.ota.base.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast;
    private static boolean cancelPrevious;
    /**
     * Bound to the main looper, so posted Runnables run on the UI thread whichever thread calls
     * showShort or showLong.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Clearing the field makes the next showToast build a fresh Toast.
     */
    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * The plain show methods post to the main looper so they can be called from any thread; the
     * "Now" variants and the resource showLong run on the calling thread and must be called on the
     * main thread.
     */
    public static void showShort(@StringRes final int resId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showResource(resId, Toast.LENGTH_SHORT);
            }
        });
    }

    public static void showShort(final CharSequence text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                showToast(text, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Takes effect on the next showToast call; false keeps reusing the one Toast.
     */
    public static void setCancelPrevious(boolean cancelPrevious) {
        ToastUtils.cancelPrevious = cancelPrevious;
    }

    public static void showShortNow(@StringRes int resId) {
        showResource(resId, Toast.LENGTH_SHORT);
    }

    /**
     * Looks up the string through the application context, so AppContextHolder must be
     * initialized.
     */
    private static void showResource(@StringRes int resId, int duration) {
        CharSequence text = AppContextHolder.getContext().getResources().getText(resId);
        showToast(text.toString(), duration);
    }

    public static void showLong(final CharSequence text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showToast(text, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * With cancelPrevious false, a call while a toast is showing only changes its text and
     * duration. With it true, the old toast is cancelled and a new one is made from the
     * application context.
     */
    private static void showToast(CharSequence text, int duration) {
        if (cancelPrevious) {
            cancelToast();
        }
        if (toast == null) {
            toast = Toast.makeText(AppContextHolder.getContext(), text, duration);
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        toast.show();
    }

    public static void showLong(@StringRes int resId) {
        showResource(resId, Toast.LENGTH_LONG);
    }

    public static void showShortNow(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showLongNow(CharSequence text) {
        showToast(text, Toast.LENGTH_LONG);
    }

}
