/*
 * Runs recording, playback and upload of training audio for the page and answers every request
 * through the JsNotifier given to setNotifier. Each entry point checks its arguments and the
 * current state, reports a coded error and returns early on failure, and otherwise starts the
 * operation with a callback object that reports the outcome later. Those callbacks write back into
 * the package-visible listener, recordingId and playingId fields, which is how stop requests are
 * matched to the running operation. setNotifier must be called before any other method, because
 * every path dereferences listener.
 */
package com.iflytek.voiceplatform.bridge;

import android.content.Context;

import com.iflytek.voiceplatform.SdkConfig;
import com.iflytek.voiceplatform.bridge.record.AudioRecordHelper;
import com.iflytek.voiceplatform.common.player.AudioPlayer;
import com.iflytek.voiceplatform.common.player.PlayerListener;
import com.iflytek.voiceplatform.request.FileUploadRequest;
import com.iflytek.ys.core.util.common.StringUtils;
import com.iflytek.ys.core.util.file.FileUtils;
import com.iflytek.ys.core.util.log.LogUtils;

import java.io.File;

/**
 * 和音频录制、音频播放、音频上传相关的操作
 */
class TrainAudioController implements AudioEngine {
    private final Context context;

    AudioRecordHelper recordHelper;//录音操作工具类
    private AudioPlayer player;//播放操作工具类

    private String trainRecordDir;//训练录音文件存放地址

    private PhoneStateMonitor phoneStateMonitor;
    /**
     * One instance is handed to every AudioPlayer this controller creates, so all playback events
     * go to the same handler.
     */
    private PlayerListener playerCallback = new PlayerCallback(this);
    /**
     * Package-visible so the callbacks can report through it; it stays null until setNotifier is
     * called.
     */
    JsNotifier listener;

    TrainAudioController(Context context) {
        this.context = context;


        recordHelper = new AudioRecordHelper(context);

        //音频目录
        trainRecordDir = FileUtils.getRootDir(SdkConfig.getContext(), true)
                .getAbsolutePath()
                + File.separator + "train_records";

        FileUtils.makeDirs(trainRecordDir);

    }

    @Override
    public String getRecordDir() {
        return trainRecordDir;
    }

    @Override
    public void setNotifier(JsNotifier listener) {
        this.listener = listener;
    }

    @Override
    public void startRecord(String id) {
        LogUtils.d("TrainAudioController", "startRecord()| id= " + id);

        if (StringUtils.isEmpty(id)) {
            listener.notifyRecordError(id, "603", "id is empty");
            return;
        }

        // Only one recording may run at a time; a second start, even with the same id, is rejected
        // instead of restarting.
        if (recordHelper.isRecording()) {
            listener.notifyRecordError(id, "601", "recording, only stop supported");
            return;
        }

        // The monitor is created on the first valid start and kept for the controller's lifetime,
        // with its events going to phoneStateListener.
        if (phoneStateMonitor == null) {
            phoneStateMonitor = new PhoneStateMonitor(context);
            phoneStateMonitor.setListener(phoneStateListener);
        }

        // Set before recording starts so stopRecord can match the id; RecordCallback clears it
        // when the recording ends.
        recordingId = id;

        recordHelper.startRecord(id, trainRecordDir, new RecordCallback(this));
    }

    @Override
    public void playAudio(String id, String filePath) {
        LogUtils.d("TrainAudioController", "playAudio()| id= " + id + " filePath= " + filePath);
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(filePath)) {
            listener.notifyPlayError(id, "603", "param is illegal");
            return;
        }

        if (!FileUtils.exists(filePath)) {
            listener.notifyPlayError(id, "607", "file deleted");
            return;
        }

        // A player that is still playing blocks new playback; an idle one is replaced, not reused.
        // Its listener is detached before release so late events from the old player cannot notify
        // the page or clear playingId.
        if (player != null) {
            if (player.isPlaying()) {
                listener.notifyPlayError(id, "602", "playing, only stop supported");
                return;
            }

            player.setListener(null);
            player.release();
            player = null;
        }

        // Set before play so that events from the new player carry this id.
        playingId = id;
        player = new AudioPlayer(context, playerCallback);
        player.play(filePath);
    }

    @Override
    public void uploadFile(String id, String token, String filePath, String compressCode) {
        LogUtils.d("TrainAudioController", "uploadFile()| id= " + id + " token= ***" + " filePath= " + filePath + " compressCode= " + compressCode);

        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(filePath)) {
            listener.notifyUploadError(id, "603", "param is empty");
            return;
        }

        if (!FileUtils.exists(filePath)) {
            listener.notifyUploadError(id, "607", "file deleted");
            return;
        }

        // The current time is passed as the request sequence number; UploadCallback does not use
        // it.
        long seq = System.currentTimeMillis();

        FileUploadRequest uploadRequest = new FileUploadRequest(SdkConfig.getAppId(), SdkConfig.getAppKey(), token, seq);
        uploadRequest.setCallback(new UploadCallback(this, id));
        // The host comes from the rsd.trainer.url system property when it is set. The whole file
        // is read into memory before the upload starts.
        uploadRequest.upload(0, System.getProperty("rsd.trainer.url", "https://open.trainer.example") + "/api/train/uploadfile/wav", FileUtils.readFile(filePath));
    }


    @Override
    public void stopRecord(String id) {
        LogUtils.d("TrainAudioController", "stopRecord()| id= " + id);

        if (StringUtils.isEmpty(id)) {
            listener.notifyRecordError(id, "603", "id is empty");
            return;
        }

        // Checks run in order: empty id, then recording state, then id match. A stop with a wrong
        // id while idle is therefore reported as not recording.
        if (!recordHelper.isRecording()) {
            listener.notifyRecordError(id, "605", "not recording");
            return;
        }

        if (!StringUtils.isEqual(recordingId, id)) {
            listener.notifyRecordError(id, "604", "id not match");
            return;
        }

        // The result comes later through RecordCallback's finish, which clears recordingId.
        recordHelper.stop();
    }

    @Override
    public void stopPlay(String id) {
        LogUtils.d("TrainAudioController", "stopPlay()| id= " + id);

        if (StringUtils.isEmpty(id)) {
            listener.notifyPlayError(id, "603", "id is empty");
            return;
        }

        // Only an existing player that is not playing is rejected here. With no player at all, the
        // id check decides: before any playback playingId is null, so stopPlay("a") gets the
        // id-mismatch error.
        if (player != null && !player.isPlaying()) {
            listener.notifyPlayError(id, "606", "stop while not playing");
            return;
        }

        if (!StringUtils.isEqual(playingId, id)) {
            listener.notifyPlayError(id, "604", "id not match");
            return;
        }

        if (player != null) {
            // The result arrives through onStopped, which reports an interruption and clears
            // playingId.
            player.stop();
        }
    }

    String recordingId;
    String playingId;

    /**
     * Built during construction so it already exists when startRecord first creates the phone
     * monitor.
     */
    private final PhoneStateCallback phoneStateListener = new IncomingCallCallback(this);
}
