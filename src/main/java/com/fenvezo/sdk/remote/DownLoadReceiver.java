/*
 * Handles broadcasts passed in from a receiver. A finished download whose id matches a stored
 * record is opened as an APK for installation. User-present, create and refresh-config actions
 * become startService calls to the notification service, each with a different command in the
 * "action" extra. Connectivity, phone-state and boot broadcasts all send the restart command.
 */
package com.fenvezo.sdk.remote;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenvezo.sdk.remote.util.DownloadRecord;
import com.fenvezo.sdk.remote.util.ErrorLogger;
import com.fenvezo.sdk.remote.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadReceiver {

    public static final String ALARM_RECEIVER_ACTION = "com.fenvezo.notification.alarmreceiver";
    /**
     * Set on every service intent built here; the command itself travels in the "action" extra.
     */
    public static final String NOTIFICATION_SERVICE_ACTION = "com.fenvezo.poly.notificationservice";
    public static final String NOTIFICATION_CREATE_ACTION = "com.fenvezo.notification.CREATE";
    public static final String NOTIFICATION_REFRESH_CONFIG = "com.fenvezo.notificationservice.refreshconfig";
    public static final String NOTIFICATION_DELETE_ACTION = "com.fenvezo.notification.deletereceiver";
    public static final String CMD_NOTIFICATION_USER_PRESENT = "AROI_NOTIFICATION_USER_PRESENT";
    public static final String CMD_CREATE_NOTIFICATION = "AROI_NOTIFICATION_CREATE";
    public static final String CMD_SERVICE_RESTART = "AROI_NOTIFICATION_SERVICE_RESTART";
    public static final String CMD_REFRESH_OTACONFIG = "CMD_REFRESH_OTACONFIG";
    /**
     * Every service intent targets this class, resolved in the calling context's package through
     * setClassName.
     */
    public static final String NOTIFICATION_CLASS_NAME = "com.fenvezo.poly.NotificationService";

    public static void onReceive(Context context, Intent intent) {
        ErrorLogger.log("DownLoadReceiver:" + intent.getAction());
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Only completions whose id matches a record in the stored "DOWNLIST" array are
            // opened, so other downloads finishing are ignored.
            JSONArray array = PrefsStore.getJsonArray(context, "DOWNLIST");
            boolean isMy = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = null;
                DownloadRecord record = null;
                try {
                    obj = array.getJSONObject(i);
                    record = new DownloadRecord(obj);
                } catch (JSONException e) {
                    // A malformed entry is printed and skipped, and the search moves on to the
                    // next record.
                    e.printStackTrace();
                }
                if (record != null) {
                    if (record.getDownloadId() == downloadApkId) {
                        isMy = true;
                        break;
                    }
                }
            }
            if (isMy) {
                DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri install = mDownloadManager.getUriForDownloadedFile(downloadApkId);
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.addCategory(Intent.CATEGORY_DEFAULT);
                // NEW_TASK is needed because the Context passed in need not be an Activity.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.setDataAndType(install, "application/vnd.android.package-archive");
                if (install != null) { // null when the download failed: there is no file to open
                    context.startActivity(it);
                }
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            Log.d("adroipoly", "receive USER_PRESENT!!!");
            Intent intent2 = new Intent();
            intent2.setClassName(context, NOTIFICATION_CLASS_NAME);
            intent2.setAction(NOTIFICATION_SERVICE_ACTION);
            intent2.putExtra("action", CMD_NOTIFICATION_USER_PRESENT);
            context.startService(intent2);
        } else if (NOTIFICATION_CREATE_ACTION.equals(intent.getAction())) {
            Intent intent2 = new Intent();
            intent2.setClassName(context, NOTIFICATION_CLASS_NAME);
            intent2.setAction(NOTIFICATION_SERVICE_ACTION);
            intent2.putExtra("action", CMD_CREATE_NOTIFICATION);
            context.startService(intent2);
        } else if (NOTIFICATION_REFRESH_CONFIG.equals(intent.getAction())) {
            Intent intent2 = new Intent();
            intent2.setClassName(context, NOTIFICATION_CLASS_NAME);
            intent2.setAction(NOTIFICATION_SERVICE_ACTION);
            intent2.putExtra("action", CMD_REFRESH_OTACONFIG);
            context.startService(intent2);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // Any connectivity or phone-state change sends the service the restart command.
            startNotificationService(context);
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            //监听重启动
            startNotificationService(context);
        }
    }

    /**
     * Builds the same intent shape as the branches above, carrying the restart command.
     */
    private static void startNotificationService(Context context) {
        Intent intent2 = new Intent();
        intent2.setClassName(context, NOTIFICATION_CLASS_NAME);
        intent2.setAction(NOTIFICATION_SERVICE_ACTION);
        intent2.putExtra("action", DownLoadReceiver.CMD_SERVICE_RESTART);
        context.startService(intent2);
    }
}
