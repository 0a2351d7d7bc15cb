/*
 * Downloads an update APK in the background, reports progress in one notification and hands the
 * file to the system installer. startDownload queues an intent carrying the URL and version code.
 * onHandleIntent runs on the IntentService worker thread: it creates a temp file, builds an OkHttp
 * client and calls downloadWithRetry, which runs the blocking downloadFile up to three times.
 * DownloadTask carries the URL, file, offset and completed flag between these calls and forwards
 * progress and outcome to a listener. The static lastDownloadUrl holds the URL being fetched so
 * the same URL is not handled twice while it runs.
 */
package rsd.ui.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.brirebex.smarthome.base.support.notification.NotificationHelper;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.CheckAppVersionResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class UpdateDownloadService extends IntentService {

    /**
     * Does nothing for a null response or an empty URL, and only logs when the URL equals the one
     * now downloading; otherwise it starts the service with the URL and version code as extras.
     */
    public static void startDownload(Context context, CheckAppVersionResponse response) {
        if (response == null || TextUtils.isEmpty(response.resourceurl)) {
        } else if (response.resourceurl.equals(lastDownloadUrl)) {
            Log.e("DownloadService", "Constants response.resourceurl.equals(DownloadService.sDownloadUrl)");
        } else {
            Intent intent = new Intent(context.getApplicationContext(),
                    UpdateDownloadService.class);
            intent.putExtra("url", response.resourceurl);
            intent.putExtra("versionCode", response.versioncode);
            context.startService(intent);
        }
    }

    /**
     * Set while a download runs and cleared when it ends or the service is destroyed;
     * startDownload and onHandleIntent read it to drop repeat requests for the same URL.
     */
    public static String lastDownloadUrl;

    private NotificationManager notificationManager; // 通知栏消息

    private NotificationCompat.Builder notificationBuilder;  //通知栏

    public UpdateDownloadService() {
        super("UpdateDownloadService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String apkDownloadUrl = intent.getStringExtra("url");
        Log.e("UpdateDownloadService", "apkDownloadUrl:" + apkDownloadUrl);
        if (TextUtils.isEmpty(apkDownloadUrl)) {
            return;
        } else {
            if (apkDownloadUrl.equals(lastDownloadUrl)) {
                Log.e("DownloadService", "DownloadService apkDownloadUrl.equals(sDownloadUrl)");
                return;
            }

            final String versionCode = intent.getStringExtra("versionCode");
            // This is the final name ifly3_<versionCode>.apk, so version code "25" gives
            // ifly3_25.apk in the app's external downloads directory.
            final File apkFile = getApkFile(this, versionCode);

            // 保存到文件
            final File apkDownloadTmpFile = createTempApkFile(this, versionCode);
            // Without a temp file there is nowhere to write, so the request ends before any
            // notification is shown.
            if (apkDownloadTmpFile == null) {
                Log.e("UpdateDownloadService", "apkDownloadTmpFile == null");
                return;
            }

            initNotification(UpdateDownloadService.this);
            // Recorded before the transfer starts so that a repeat request for this URL is ignored
            // in the meantime.
            lastDownloadUrl = apkDownloadUrl;
            OkHttpClient.Builder clientBuilder = createHttpClient(apkDownloadUrl, 10L, 10L);
            OkHttpClient client = clientBuilder.build();

            DownloadTask task = new DownloadTask(0, false, apkDownloadUrl, apkDownloadTmpFile);
            task.listener = new DownloadListener() {
                // Holds the last percentage shown, so onProgressChanged repaints only when the
                // whole-number percent moves: about a hundred updates instead of one per 2048-byte
                // chunk.
                private int lastProgress;

                @Override
                public void onProgress(int progress) {
                    lastProgress = progress;
                    showProgressNotification(progress);
                }

                @Override
                public void onProgressChanged(int progress) {
                    //更新进度条
                    if (progress != lastProgress) {
                        showProgressNotification(progress);
                    }
                    lastProgress = progress;
                }

                @Override
                public void onSuccess() {
                    //更新进度
                    showProgressNotification(100);
                    showSuccessNotification();

                    if (apkFile == null) {
                        Log.e("UpdateDownloadService", "apkInstall 0:" + apkDownloadTmpFile.getAbsolutePath());
                        installApk(UpdateDownloadService.this, apkDownloadTmpFile);
                    } else {
                        // If renaming the temp file to the final name fails, the temp file itself
                        // is installed, so the downloaded bytes are still used.
                        if (apkDownloadTmpFile.renameTo(apkFile)) {
                            Log.e("UpdateDownloadService", "apkInstall 1:" + apkFile.getAbsolutePath());
                            installApk(UpdateDownloadService.this, apkFile);
                        } else {
                            Log.e("UpdateDownloadService", "apkInstall 2:" + apkDownloadTmpFile.getAbsolutePath());
                            installApk(UpdateDownloadService.this, apkDownloadTmpFile);
                        }
                    }
                }

                @Override
                public void onFailure() {
                    showErrorNotification();
                    // A failed download leaves no partial file behind; on success the file is kept
                    // for the installer.
                    if (apkDownloadTmpFile != null && apkDownloadTmpFile.exists()) {
                        apkDownloadTmpFile.delete();
                    }
                }
            };

            // Blocks this worker thread until the download succeeds or three attempts fail, then
            // fires onSuccess or onFailure exactly once.
            downloadWithRetry(client, task, 3);

            // Detaching the listener silences any late callback, and clearing the URL lets the
            // same update be requested again.
            task.listener = null;
            lastDownloadUrl = null;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing here stops a stale URL from blocking later requests once the service stops.
        lastDownloadUrl = null;

        super.onDestroy();
    }

    /**
     * Runs downloadFile at least once, then repeats while the task is not completed and attempts
     * remain. With count 3, attempts 0, 1 and 2 run, and the loop ends when ++retryCount reaches
     * 3.
     */
    private void downloadWithRetry(OkHttpClient okHttpClient, DownloadTask task, int count) {
        int retryCount = 0;
        do {
            Log.e("UpdateDownloadService", "down start count = " + retryCount + ", retryCount = " + count);
            downloadFile(okHttpClient, task);
            Log.e("UpdateDownloadService", "down end count = " + retryCount + ", retryCount = " + count);

        } while (!task.completed && count > ++retryCount);

        Log.e("UpdateDownloadService", "down out while count = " + retryCount + ", retryCount = " + count);

        // The outcome is reported only after the loop, so a failed attempt that is later retried
        // neither shows the error notification nor deletes the temp file.
        if (task.completed) {
            task.onSuccess();
        } else {
            task.onFailure();
        }
    }


    /**
     * Makes one attempt: it requests the file from task.startOffset and writes the body into
     * task.file at that offset. task.completed becomes true only when the whole stream was read;
     * every early return or exception leaves it false.
     */
    private void downloadFile(OkHttpClient okHttpClient, DownloadTask task) {

        InputStream inputStream = null;
        BufferedInputStream bis = null;
        RandomAccessFile outStream = null;
        String url = task.url;

        lastDownloadUrl = url;

        // startOffset is 0 for tasks built in onHandleIntent, so every attempt rewrites the file
        // from its first byte.
        long startSize = task.startOffset;
        Log.e("UpdateDownloadService", "down startSize = " + startSize);
        try {
            // The Range header asks for the bytes from startOffset to the end; execute blocks,
            // which is allowed on the IntentService worker thread.
            Response response = okHttpClient.newCall(new Request.Builder()
                    .url(url)
                    .header("RANGE", "bytes=" + task.startOffset + "-")
                    .build()
            ).execute();
            if (!response.isSuccessful()) {
                logInfo("down error !response.isSuccessful()");
                response.close();
                task.completed = false;
                return;
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                logInfo("down error body == null");
                task.completed = false;
                return;
            }

            //得到现在需要读取的长度 = 远程需要下载的文件长度 + 真正开始下载前已到达文件的开始点(对应着初始启示长度startBytes)
            long length = responseBody.contentLength();
            // For example, startOffset 0 and a 2,000,000-byte body give totalSize 2,000,000; after
            // 500,000 bytes the progress is 100 * 500000 / 2000000 = 25. The product is a long, so
            // it does not overflow for large files.
            final long totalSize = length + task.startOffset;
            Log.e("UpdateDownloadService", "down totalSize = " + totalSize);
            // An empty body counts as a failed attempt, so it can be retried.
            if (length == 0) {
                logInfo("down error length == 0");
                task.completed = false;
                return;
            }

            task.onProgress((int) (100 * startSize / totalSize));
            inputStream = responseBody.byteStream();
            bis = new BufferedInputStream(inputStream);

            // Mode rwd writes every change to the file content synchronously to storage. Seeking
            // to startOffset places the new bytes where the range response begins.
            outStream = new RandomAccessFile(task.file, "rwd");
            outStream.seek(task.startOffset);

            int len;
            byte[] buffer = new byte[2048];
            while ((len = bis.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
                startSize += len;
                // Called for every chunk; the listener ignores calls whose percentage has not
                // changed.
                task.onProgressChanged((int) (100 * startSize / totalSize));
            }
            task.downloadedSize = (startSize);
            task.completed = true;
        } catch (Exception e) {
            logError("down error", e);
            task.downloadedSize = (startSize);
            task.completed = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private OkHttpClient.Builder createHttpClient(String urlStr, long connectTimeout, long readTimeout) {
        // HTTPS downloads are limited to HTTP/1.1 and retry on connection failure; plain HTTP gets
        // only the two timeouts, in seconds.
        if (urlStr.startsWith("https")) {
            // certificates and host names are checked by the platform defaults
            return new OkHttpClient.Builder().protocols(Collections.singletonList(Protocol.HTTP_1_1)).
                    connectTimeout(connectTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);
        }

        return new OkHttpClient.Builder().connectTimeout(connectTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS);
    }


    /**
     * Progress values are whole percentages from 0 to 100. onProgress reports the starting point
     * of an attempt, and onProgressChanged reports each chunk after it.
     */
    public interface DownloadListener {
        void onProgress(int curProgress);

        void onProgressChanged(int curProgress);

        void onSuccess();

        void onFailure();
    }

    /**
     * Holds the shared state of one download: downloadFile writes completed and downloadedSize,
     * and downloadWithRetry reads completed. Each callback is passed on only while listener is
     * non-null.
     */
    public static class DownloadTask implements DownloadListener {
        public final long startOffset;
        public boolean completed;
        public final String url;
        public final File file;
        public long downloadedSize;
        public DownloadListener listener;

        public DownloadTask(int startOffset, boolean completed, String url, File file) {
            this.startOffset = startOffset;
            this.completed = completed;
            this.url = url;
            this.file = file;
        }

        @Override
        public void onProgress(int curProgress) {
            if (listener != null) listener.onProgress(curProgress);
        }

        @Override
        public void onProgressChanged(int curProgress) {
            if (listener != null) listener.onProgressChanged(curProgress);
        }

        @Override
        public void onSuccess() {
            if (listener != null) listener.onSuccess();
        }

        @Override
        public void onFailure() {
            if (listener != null) listener.onFailure();
        }
    }


    public void logInfo(String message) {
        Log.e("UpdateDownloadService", message);
    }

    public void logError(String message, Throwable t) {
        Log.e("UpdateDownloadService", message, t);
    }


    /**
     * Must run before any show*Notification method, since those use the manager and builder stored
     * here. The builder is titled with the app label and icon on channel "default".
     */
    public void initNotification(Context context) {
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");
        String appName = getString(getApplicationInfo().labelRes);
        int iconId = getApplicationInfo().icon;
        notificationBuilder.setContentTitle(appName).setSmallIcon(iconId);

        this.notificationBuilder = notificationBuilder;
    }

    /**
     * All three notifications use id 0, so each replaces the previous one instead of stacking.
     */
    private void showProgressNotification(int curProgress) {
        notificationBuilder.setContentText(getString(R.string.android_auto_update_download_progress, curProgress))
                .setProgress(100, curProgress, false);

        Intent tIntent = new Intent();

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, tIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationHelper.apply(notificationBuilder, notificationManager);
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * On success, and likewise on error, tapping the notification opens the app's store listing
     * through a market URI.
     */
    private void showSuccessNotification() {
        Uri uri = Uri.parse("market://details?id=com.brirebex.smarthome.iflyzte");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        notificationBuilder.setContentText(getString(R.string.android_auto_update_download_success))
                .setProgress(100, 100, false);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationHelper.apply(notificationBuilder, notificationManager);
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showErrorNotification() {
        Uri uri = Uri.parse("market://details?id=com.brirebex.smarthome.iflyzte");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        notificationBuilder.setContentText(getString(R.string.android_auto_update_download_error));

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationHelper.apply(notificationBuilder, notificationManager);
        notificationManager.notify(0, notificationBuilder.build());
    }


    /**
     * Version code "25" gives the base name ifly3_25, used both for the final APK and as the temp
     * file prefix.
     */
    public static String getFileBaseName(String versionCode) {
        return "ifly3" + "_" + versionCode;
    }

    public static String getApkFileName(String versionCode) {
        return getFileBaseName(versionCode) + ".apk";
    }

    public static File getDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static File getApkFile(Context context, String versionCode) {
        return new File(getDownloadDir(context), getApkFileName(versionCode));
    }

    public static File createTempApkFile(Context context, String versionCode) {
        File file = null;
        try {
            // createTempFile puts a random part between the prefix and suffix, as in
            // ifly3_25_tmp<digits>.apk, so each call gets a new file. An IOException is logged and
            // null is returned.
            file = File.createTempFile(getFileBaseName(versionCode) + "_tmp", ".apk", getDownloadDir(context));
        } catch (IOException e) {
            Log.e("createTempFile", "", e);
        }
        return file;

    }

    public static void installApk(Context context, File file) {
        // 修改APP权限为所有可读
        try {
            // chmod runs as a separate process that is not waited for; a failure to start it is
            // ignored.
            ProcessBuilder builder = new ProcessBuilder(new String[]{"chmod", "644", file.toString()});
            builder.start();
        } catch (IOException ignored) {
        }

        final Intent tIntent = new Intent(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            tIntent.setDataAndType(getFileUri(context, file), "application/vnd.android.package-archive");
        } else {
            tIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // NEW_TASK is required because the context may be a service rather than an activity.
        tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(tIntent);
    }

    public static Uri getFileUri(Context context, File file) {

        // The authority must match a FileProvider registered for the app, and the file must lie
        // under that provider's configured paths, or getUriForFile throws
        // IllegalArgumentException.
        String authority = "com.brirebex.smarthome.iflyzte.provider";
        return FileProvider.getUriForFile(context, authority, file);
    }

}
