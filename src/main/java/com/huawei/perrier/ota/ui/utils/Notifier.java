/*
 * Builds and refreshes a single ongoing notification, always posted under id 99, that shows the
 * connection, download or update status. init must run first: it stores the service as the
 * context, gets the NotificationManager and, on Android O and later, creates the silent
 * "perrier_001" channel that every builder here uses. initNotification picks a layout by state (0
 * connection status, 1 download, 2 update) and keeps the builder in a static field. The change
 * methods rebuild from that builder and fall back to initNotification(0) when it is null, as after
 * dismissNotification; updateNotification then posts the result.
 */
package com.huawei.perrier.ota.ui.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.AppContextHolder;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.client.SppClientService;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.ui.activity.ForceFlushActivity;
import com.huawei.perrier.ota.ui.activity.MainPageActivity;
import com.huawei.perrier.ota.ui.activity.OTAActivity;

import java.util.Date;

/**
 * notification utility
 */
public class Notifier {
    /**
     * Shared by every method; a null value means no notification is active, and the change methods
     * then fall back to initNotification(0).
     */
    private static NotificationCompat.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    public static SppClientService sppClientService;
    private static Date downloadStartTime;
    private static String title = null;
    /**
     * Last state passed to initNotification and returned by getState; the change methods leave it
     * as it is.
     */
    private static int state;
    private static Intent downloadIntent = null;

    private static Context context;
    /**
     * Last percentage accepted by changeProgressStatus; calls made while no builder exists leave
     * it unchanged.
     */
    public static int progress;
    private static Intent updateIntent = null;
    private static Notification notification;
    /**
     * These actions go on the content intents; PendingIntents with the same component and request
     * code 0 are told apart by action, so each stage gets its own PendingIntent.
     */
    public static String downloadPerAction = "downLoad_Per";
    public static String downloadProgressAction = "downLoad_Progress";
    public static String downloadCancelAction = "downLoad_Cancel";
    public static String downloadSuccessAction = "downLoad_Success";
    public static String downloadFailedAction = "downLoad_Failed";
    public static String updateProgressAction = "update_Progress";
    public static String updateSuccessAction = "update_Success";
    public static String updateFailedAction = "update_Failed";
    public static String notificationAction = "NotificationAction";
    public static String notificationExtra = "NotificationExtra";

    public static int getState() {
        return state;
    }

    public static void initNotification(int newState) {
        initNotification(newState, false);
    }

    /**
     * For states 1 and 2, isBackground sends taps to ForceFlushActivity instead of OTAActivity;
     * state 0 ignores it. Any other state builds nothing new and re-posts the notification built
     * last.
     */
    public static void initNotification(int newState, boolean isBackground) {
        Logger.info("NotificationUtils", "initNotification state " + newState);
        state = newState;
        if (context != null) {
            if (newState == 0) {
                Intent intent = new Intent(context, MainPageActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.notification_normal)
                        .setChannelId("perrier_001")
                        .setContentIntent(pendingIntent);
                String connectionState = context.getString(R.string.connect_none);
                // Only the values 0, 2 and 3 change the title; any other value keeps the
                // connect_none text set just above.
                int connectState = ConnectionManager.getState();
                if (connectState == 0) {
                    connectionState = context.getString(R.string.connect_none);
                } else if (connectState == 2) {
                    connectionState = context.getString(R.string.connecting);
                } else if (connectState == 3) {
                    connectionState = context.getString(R.string.connected);
                }
                notificationBuilder.setContentTitle(connectionState);
                notification = notificationBuilder.build();

            } else if (newState == 1) {
                // Reset for each new download or update, so the elapsed-time text in
                // changeProgressStatus counts from this moment.
                downloadStartTime = new Date(System.currentTimeMillis());
                title = context.getString(R.string.notification_download);

                downloadIntent = new Intent(context, OTAActivity.class);
                if (isBackground) {
                    downloadIntent = new Intent(context, ForceFlushActivity.class);
                }
                downloadIntent.setAction(downloadProgressAction);

                PendingIntent downloadPendingIntent = PendingIntent.getActivity(context, 0, downloadIntent, 0);
                // This custom big view is the layout that changeProgressStatus later fills through
                // bigContentView (tvTip, tvTime, pbNotification).
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_content_view);
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.status_download)
                        .setContentIntent(downloadPendingIntent)
                        .setContentTitle(context.getString(R.string.notification_download))
                        .setCustomBigContentView(contentView)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setChannelId("perrier_001");

                notification = notificationBuilder.build();

            } else if (newState == 2) {
                downloadStartTime = new Date(System.currentTimeMillis());
                title = context.getString(R.string.notification_update);
                updateIntent = new Intent(context, OTAActivity.class);
                if (isBackground) {
                    updateIntent = new Intent(context, ForceFlushActivity.class);
                }
                updateIntent.setAction(updateProgressAction);

                PendingIntent updatePendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_update);
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.status_update)
                        .setContentIntent(updatePendingIntent)
                        .setContentTitle(context.getString(R.string.notification_update))
                        .setCustomBigContentView(contentView)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setChannelId("perrier_001");

                notification = notificationBuilder.build();
            }
            // FLAG_NO_CLEAR stops the user from clearing the notification; each build() returns a
            // new Notification, so every rebuild below sets the flag again.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            updateNotification();
        } else {
            // Without a context nothing is built or posted; only the state field changes, and the
            // SPP service is started through the application context.
            Logger.warn("NotificationUtils", "context is null restart service");
            SPPClientManager.getInstance().startSppService(AppContextHolder.getContext());
        }
    }

    public static void init(SppClientService sppClientService) {
        Notifier.context = sppClientService;
        Notifier.sppClientService = sppClientService;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        updateIntent = new Intent(context, OTAActivity.class);
        downloadIntent = new Intent(context, OTAActivity.class);
        // Channels exist only from O; the channel has to be created before any builder that names
        // "perrier_001" posts, or the system does not show the notification on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("perrier_001",
                    "perrier_channel", NotificationManager.IMPORTANCE_LOW); //IMPORTANCE_LOW 不发出声音
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reuses the current builder, so the icon and big view of the active state stay and only the
     * title and tap target change. With no builder, the connection-status notification is shown
     * instead, without the version.
     */
    public static void showNewVersion(String version) {
        if (notificationBuilder != null) {
            Intent intent = new Intent(context, OTAActivity.class);
            intent.setAction(notificationAction);
            intent.putExtra(notificationExtra, version);
            // OTAActivity reads the version from this extra to show the new-version offer.
            intent.putExtra("hota_Find_New_Version", version);
            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same action take the
            // new version extras; without it, the extras from the first offer would remain.
            PendingIntent versionPendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(versionPendingIntent);
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.find_new_version, version));
            notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            updateNotification();
        } else {
            initNotification(0);
        }
    }

    /**
     * Replaces the builder with a plain one that has no progress bar or big view; its title and
     * intent action report the result. downloadIntent is already set by init or by state 1.
     */
    public static void changeDownloadContent(boolean downloadSuccess) {
        Logger.info("NotificationUtils", "changeConenteViewDownload " + downloadSuccess);
        if (notificationBuilder != null) {
            if (downloadSuccess) {
                downloadIntent.setAction(downloadSuccessAction);
            } else {
                downloadIntent.setAction(downloadFailedAction);
            }

            PendingIntent downloadPendingIntent = PendingIntent.getActivity(context, 0, downloadIntent, 0);
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.status_download)
                    .setContentIntent(downloadPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setChannelId("perrier_001");
            if (downloadSuccess) {
                notificationBuilder.setContentTitle(context.getString(R.string.download_success));
            } else {
                notificationBuilder.setContentTitle(context.getString(R.string.download_fail));
            }
            notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            updateNotification();
        } else {
            initNotification(0);
        }
    }

    /**
     * On N and later the notification was posted through startForeground, so stopForeground(true)
     * removes it and ends the service's foreground status; below N it is cancelled by id. In both
     * cases the builder is cleared, so the next change call rebuilds state 0.
     */
    public static void dismissNotification() {
        Logger.info("NotificationUtils", "dismissNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (sppClientService != null) {
                sppClientService.stopForeground(true);
            }
        } else {
            if (notificationManager != null) {
                notificationManager.cancel(99);
                // Below N, later posts are skipped until init fetches the manager again.
                notificationManager = null;
            }
        }
        notificationBuilder = null;
        notification = null;
    }

    /**
     * progress is a percentage, since the bar maximum is 100. Example: with title T and progress
     * 42, a left-to-right layout shows T followed by 42 and then the percent sign, while a
     * right-to-left layout puts the sign before the number.
     */
    public static void changeProgressStatus(int progress, boolean downloadFinish) {
        if (notificationBuilder != null) {
            Notifier.progress = progress;
            Logger.info("NotificationUtils", "changeProgressStatus " + progress);
            if(NetworkUtils.isRtlLayout()){
                notificationBuilder.setContentTitle(title + NetworkUtils.getPercentSign(context) + NetworkUtils.formatNumber(progress));
            }else {
                notificationBuilder.setContentTitle(title + NetworkUtils.formatNumber(progress) + NetworkUtils.getPercentSign(context));
            }
            notificationBuilder.setProgress(100, progress, false);
            notification = notificationBuilder.build();
            // Only a notification built with a custom big view, as in states 1 and 2, has one. Its
            // tip, elapsed time and bar are written directly because setContentTitle and
            // setProgress do not reach the custom layout.
            if (notification.bigContentView != null) {
                if(NetworkUtils.isRtlLayout()){
                    notification.bigContentView.setTextViewText(R.id.tvTip, " . " + NetworkUtils.getPercentSign(context) + NetworkUtils.formatNumber(progress));
                }else {
                    notification.bigContentView.setTextViewText(R.id.tvTip, " . " + NetworkUtils.formatNumber(progress) + NetworkUtils.getPercentSign(context));
                }
                // downloadStartTime is set only by states 1 and 2, so the elapsed-time text is
                // skipped until a download or update has started.
                if (downloadStartTime != null) {
                    notification.bigContentView.setTextViewText(R.id.tvTime, " . " + NetworkUtils.formatTimeAgo(downloadStartTime, context));
                }
                notification.bigContentView.setProgressBar(R.id.pbNotification, 100, progress, false);
            }
            notification.flags |= Notification.FLAG_NO_CLEAR;
            updateNotification();
        } else {

            initNotification(0);
        }
    }

    /**
     * Follows the same pattern as changeDownloadContent, using the update intent, the update icon
     * and the update result strings.
     */
    public static void changeUpdateContent(boolean success) {
        Logger.info("NotificationUtils", "changeConenteViewUpdate " + success);
        if (notificationBuilder != null) {
            if (success) {
                updateIntent.setAction(updateSuccessAction);
            } else {
                updateIntent.setAction(updateFailedAction);
            }
            PendingIntent updatePendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.status_update)
                    .setContentIntent(updatePendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setChannelId("perrier_001");
            if (success) {
                notificationBuilder.setContentTitle(context.getString(R.string.update_success));
            } else {
                notificationBuilder.setContentTitle(context.getString(R.string.update_failed));
            }
            notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            updateNotification();
        } else {
            initNotification(0);
        }
    }

    /**
     * The fixed id 99 makes each call replace the one notification rather than add another.
     * startForeground posts it and keeps the service in the foreground; a null service or manager
     * makes the call do nothing.
     */
    private static void updateNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (sppClientService != null) {
                sppClientService.startForeground(99, notification);
            }
        } else {
            if (notificationManager != null) {
                notificationManager.notify(99, notification);
            }
        }
    }
}
