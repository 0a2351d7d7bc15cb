/*
 * Shows and controls music playback on the device currently selected in App. Each state the
 * IFlyHome service returns, whether from a poll or from a control command, goes through updateUi.
 * updateUi stores the state in App, redraws the track, volume and like views, and spins or pauses
 * the cover artwork. While the screen is resumed, a query runs on resume and then repeats nine
 * seconds after each answer, and onPause stops that chain. The loading flag keeps queries from
 * overlapping, and rotationState tracks the cover animation.
 */
package rsd.ui.activity;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.iflytek.home.sdk.IFlyHome;
import com.brirebex.smarthome.iflyzte.R;

import retrofit2.Response;

import java.util.concurrent.TimeUnit;

import rsd.glide.GlideImageLoader;
import rsd.ui.App;
import rsd.xiaofei.entity.IFlyHomeCallback;
import rsd.xiaofei.entity.LikeMusic;
import rsd.xiaofei.entity.MusicControlState;
import rsd.xiaofei.entity.UnlikeMusic;
import rsd.xiaofei.entity.XiaoFeiRsdDevice;

public class XiaoFeiPlayActivity extends BaseActivity {

    private ImageView bgImageView;
    private ImageView centerImageView;
    private TextView songNameView;
    private TextView singerNameView;
    private ImageView likeView;
    private ImageView playPauseView;
    private SeekBar volumeBar;

    private ObjectAnimator rotationAnimator;
    /**
     * Animation state: 3 means not started or ended, 1 means running and 2 means paused.
     * startRotation, pauseRotation and endRotation move between these states, and setupRotation
     * begins at 3.
     */
    public int rotationState;

    /**
     * True only between onResume and onPause. Polling and onDisconnected use it to avoid querying
     * while the screen is not in front.
     */
    private boolean resumed;
    /**
     * Holds the pending nine-second poll timer. There is at most one, because schedulePolling
     * disposes the old one first.
     */
    private Disposable disposable;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();

        setContentView(R.layout.rsd_xiaofei_play_act);

        // Creates rotationAnimator, which endRotation in onDestroy calls without a null
        // check, so this must run in onCreate.
        initViews();
    }

    @Override protected void onDestroy() {
        // Stops the pending poll and ends the animator, so no poll fires and the infinite
        // animation stops.
        disposePolling();
        endRotation();

        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();

        resumed = true;

        // Draws the cached state first so the screen fills at once, then asks the service for a
        // fresh one.
        updateUi(App.instance.getSelectedDeviceId(), App.instance.getMusicControlState());

        queryMusicState();
    }

    @Override protected void onPause() {
        resumed = false;

        // Cancels the waiting timer. A query already sent still completes, but because resumed is
        // now false it schedules no further poll.
        disposePolling();

        super.onPause();
    }

    /**
     * Set while a getMusicControlState call is outstanding and cleared in both onResponse and
     * onFailure. A call from onResume, a poll tick or onDisconnected is skipped while one is still
     * running.
     */
    boolean loading;

    private void disposePolling() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    private void queryMusicState() {
        if (loading) return;

        String deviceId = App.instance.getSelectedDeviceId();

        // With no selected device nothing is sent, loading stays false and no poll is scheduled,
        // so polling stops until the next onResume or onDisconnected.
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        loading = true;

        IFlyHome.INSTANCE.getMusicControlState(deviceId, new IFlyHomeCallback(MusicControlState.class) {
            @Override public void onSuccess(Object o) {
                updateState((MusicControlState) o);
            }

            public void updateState(MusicControlState state) {
                updateUi(deviceId, state);
            }

            @Override public void showDefToast(String msg) {
                showShortToast(msg);
            }

            // Both outcomes clear loading and reschedule, so a failed query still leads to another
            // try nine seconds later.
            @Override public void onResponse(Response response) {
                super.onResponse(response);

                loading = false;

                schedulePolling();
            }

            @Override public void onFailure(retrofit2.Call call, Throwable t) {
                super.onFailure(call, t);

                loading = false;

                schedulePolling();
            }

            private void schedulePolling() {
                if (!resumed) return;

                //每9秒刷新一次
                disposePolling();
                // interval(9, 9) with take(1) emits a single tick nine seconds from now on the
                // main thread and then completes. The chain repeats only because each answered
                // query schedules the next, so the gap between queries is nine seconds plus the
                // request time.
                disposable = Observable.interval(9L, 9L, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).take(1L)
                        .subscribe(aLong -> onPollTick(aLong), throwable -> onPollError(throwable));
            }

            private void onPollTick(Long aLong) throws Exception {

                if (resumed) {
                    queryMusicState();
                }
            }

            private void onPollError(Throwable throwable) throws Exception {

            }
        });
    }

    private void setupRotation(View view) {
        rotationState = 3;

        // One full turn, 0 to 360 degrees, every 9000 ms at constant speed, restarting from 0
        // until endRotation is called.
        rotationAnimator = ObjectAnimator.ofFloat(view, getString(R.string.rsd_anim_prop_rotation), 0f, 360f);
        rotationAnimator.setDuration(9000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
    }

    public void startRotation() {
        // From 3 the animator starts from scratch, and from 2 it resumes where it stopped. In
        // state 1 the call does nothing, so repeated updates while playing do not restart the
        // spin.
        if (rotationState == 3) {
            rotationAnimator.start();
            rotationState = 1;
        } else if (rotationState == 2) {
            rotationAnimator.resume();
            rotationState = 1;
        }
    }

    public void pauseRotation() {
        // Only a running animation is paused. From state 3 the cover stays at rest, so a track
        // that was never playing shows no spin.
        if (rotationState == 1) {
            rotationAnimator.pause();
            rotationState = 2;
        }
    }

    public void endRotation() {
        // Resetting to 3 means a later startRotation starts over from 0 degrees instead of
        // resuming.
        rotationAnimator.end();

        rotationState = 3;
    }

    private MusicControlState musicState;
    /**
     * Remembers which cover URL was last requested, so updateUi reloads images only when it
     * changes. Both accessors are synchronized on the activity.
     */
    private synchronized void setCurrentImageUrl(String url){
        currentImageUrl = url;
    }

    private synchronized boolean isCurrentImageUrl(String url){
        return TextUtils.equals(currentImageUrl, url);
    }

    private String currentImageUrl;

    private void updateUi(String deviceId, MusicControlState state) {
        // Uses the value App returns after storing the state, not the argument itself, and every
        // branch below handles it being null.
        musicState = App.instance.setMusicControlState(deviceId, state);
        if(musicState != null && musicState.speaker != null){
            volumeBar.setProgress(musicState.speaker.volume);
        }else{
            volumeBar.setProgress(0);
        }

        if (musicState != null && musicState.music_player != null) {
            // playing is cached here. It later decides whether the play button sends stop or
            // resume, and whether the cover spins.
            playing = musicState.music_player.playing;
            playPauseView.setImageResource(playing ? R.drawable.rsd_play_pause : R.drawable.rsd_play_play);
        } else {
            playing = false;
            playPauseView.setImageResource(R.drawable.rsd_play_play);
        }
        if (musicState != null && musicState.music != null) {
            songNameView.setText(musicState.music.name);
            singerNameView.setText(musicState.music.artist);
            likeView.setImageResource(musicState.music.liked ? R.drawable.rsd_play_like : R.drawable.rsd_play_like_un);

            // The cover and background are fetched only when the URL differs from the last one, so
            // the regular nine-second updates do not reload the same image.
            if(!isCurrentImageUrl(musicState.music.image)) {
                setCurrentImageUrl(musicState.music.image);
                GlideImageLoader.getInstance().loadImage(this, musicState.music.image, centerImageView, new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                         boolean isFirstResource) {
                        // Forgetting the URL after a failed load lets the next update with the
                        // same URL try again. Returning false leaves Glide's own failure handling
                        // in place.
                        setCurrentImageUrl(null);
                        return false;
                    }

                    @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                            com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                });
                GlideImageLoader.getInstance().loadBackground(this, musicState.music.image, bgImageView);
            }
        } else {

            // Without track data the texts and like icon are reset and the URL is forgotten, so
            // the next track's cover always loads.
            songNameView.setText(null);
            singerNameView.setText(null);
            likeView.setImageResource(R.drawable.rsd_play_like_un);

            setCurrentImageUrl(null);
            GlideImageLoader.getInstance().loadImage(this, null, centerImageView,null);
            GlideImageLoader.getInstance().loadBackground(this, null, bgImageView);
        }

        // The animation follows the state just drawn: it spins while playing and pauses otherwise.
        if (playing) {
            startRotation();
        } else {
            pauseRotation();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    private void initViews() {
        findViewById(R.id.backIv).setOnClickListener(view -> onBackClick(view));
        songNameView = findViewById(R.id.songNameTv);
        singerNameView = findViewById(R.id.songerNameTv);
        centerImageView = findViewById(R.id.centerImageIv);


        setupRotation(findViewById(R.id.centerView));
        bgImageView = findViewById(R.id.bgIv);


        likeView = findViewById(R.id.likeIv);
        likeView.setOnClickListener(view -> onLikeClick(view));
        findViewById(R.id.preIv).setOnClickListener(view -> onPreviousClick(view));
        playPauseView = findViewById(R.id.playPauseIv);
        playPauseView.setOnClickListener(view -> onPlayPauseClick(view));
        findViewById(R.id.nextIv).setOnClickListener(view -> onNextClick(view));
        volumeBar = findViewById(R.id.voiceSeekBar);
        volumeBar.setMax(100);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Volume is sent only when the user lets go of the thumb, not on every move. The reply
            // then redraws the screen with the service's state.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                String deviceId = App.instance.getSelectedDeviceId();
                if (TextUtils.isEmpty(deviceId)) {
                    return;
                }
                IFlyHome.INSTANCE.musicControlSetVolume(deviceId, seekBar.getProgress(), new IFlyHomeCallback(MusicControlState.class, null, "设置音量失败") {
                    @Override public void onSuccess(Object o) {
                        updateState((MusicControlState) o);
                    }

                    public void updateState(MusicControlState state) {
                        updateUi(deviceId, state);
                    }

                    @Override public void showDefToast(String msg) {
                        showShortToast(msg);
                    }
                });
            }
        });
    }

    private void onLikeClick(View view) {
        // Needs a current track with an id; otherwise the tap is ignored.
        if (musicState == null || musicState.music == null) {
            return;
        }
        String musicId = musicState.music.id;
        if (TextUtils.isEmpty(musicId)) {
            return;
        }
        // The request is chosen from the cached liked flag, so a tap toggles: liked tracks are
        // unliked and the rest are liked.
        if (musicState.music.liked) {
            //已经喜欢
            //取消喜欢
            IFlyHome.INSTANCE.unlikeMusic(musicId, new IFlyHomeCallback(UnlikeMusic.class) {
                @Override public void onSuccess(@NonNull Object o) {
                    onUnlikeResult((UnlikeMusic) o);
                }

                @Override public void showDefToast(String msg) {
                    // isSameMusic compares the captured musicId with the track shown now. A reply
                    // that arrives after the track changed therefore neither shows a toast nor
                    // flips the new track's icon.
                    if (isSameMusic()) {
                        showShortToast(msg);
                    }
                }

                private boolean isSameMusic() {
                    return musicState != null && musicState.music != null && TextUtils.equals(musicState.music.id, musicId);
                }

                public void onUnlikeResult(@NonNull UnlikeMusic unlikeMusic) {
                    // On success only the local flag and icon change. The full state is not
                    // queried again, so the server's view arrives with the next poll.
                    if (unlikeMusic.isSuccess()) {
                        if (isSameMusic()) {
                            musicState.music.liked = false;
                            likeView.setImageResource(R.drawable.rsd_play_like_un);
                        }
                    } else {
                        showDefErrorToast();
                    }
                }
            });
        } else {
            //还未喜欢
            //喜欢
            IFlyHome.INSTANCE.likeMusic(musicId, new IFlyHomeCallback(LikeMusic.class) {
                @Override public void onSuccess(@NonNull Object o) {
                    onLikeResult((LikeMusic) o);
                }

                @Override public void showDefToast(String msg) {
                    if (isSameMusic()) {
                        showShortToast(msg);
                    }
                }

                private boolean isSameMusic() {
                    return musicState != null && musicState.music != null && TextUtils.equals(musicState.music.id, musicId);
                }

                // Mirrors onUnlikeResult with the opposite flag and icon.
                public void onLikeResult(@NonNull LikeMusic likeMusic) {
                    if (likeMusic.isSuccess()) {
                        if (isSameMusic()) {
                            musicState.music.liked = true;
                            likeView.setImageResource(R.drawable.rsd_play_like);
                        }
                    } else {
                        showDefErrorToast();
                    }
                }
            });
        }
    }

    private void onPreviousClick(View view) {
        String deviceId = App.instance.getSelectedDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // Like every control command here, the reply is a full state that updateUi draws and
        // stores, just as it would a poll result.
        IFlyHome.INSTANCE.musicControlPrevious(deviceId, new IFlyHomeCallback(MusicControlState.class, null, "播放上一首失败") {
            @Override public void onSuccess(Object o) {
                updateState((MusicControlState) o);
            }

            public void updateState(MusicControlState state) {
                updateUi(deviceId, state);
            }

            @Override public void showDefToast(String msg) {
                showShortToast(msg);
            }
        });
    }

    private boolean playing;

    private void onPlayPauseClick(View view) {
        String deviceId = App.instance.getSelectedDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // Chooses stop or resume from the playing flag set by the last updateUi, and the reply
        // then updates that flag.
        if (playing) {
            IFlyHome.INSTANCE.musicControlStop(deviceId, new IFlyHomeCallback(MusicControlState.class, null, "暂停播放失败") {
                @Override public void onSuccess(Object o) {
                    updateState((MusicControlState) o);
                }

                public void updateState(MusicControlState state) {
                    updateUi(deviceId, state);
                }

                @Override public void showDefToast(String msg) {
                    showShortToast(msg);
                }
            });
        } else {
            IFlyHome.INSTANCE.musicControlResume(deviceId, new IFlyHomeCallback(MusicControlState.class, null, "播放失败") {
                @Override public void onSuccess(Object o) {
                    updateState((MusicControlState) o);
                }

                public void updateState(MusicControlState state) {
                    updateUi(deviceId, state);
                }

                @Override public void showDefToast(String msg) {
                    showShortToast(msg);
                }
            });
        }
    }

    private void onNextClick(View view) {
        String deviceId = App.instance.getSelectedDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        IFlyHome.INSTANCE.musicControlNext(deviceId, new IFlyHomeCallback(MusicControlState.class, null, "播放下一首失败") {
            @Override public void onSuccess(Object o) {
                updateState((MusicControlState) o);
            }

            public void updateState(MusicControlState state) {
                updateUi(deviceId, state);
            }

            @Override public void showDefToast(String msg) {
                showShortToast(msg);
            }
        });
    }

    /**
     * Overrides the BaseActivity hook. With no selected device the screen is cleared through
     * updateUi(null, null); otherwise it redraws the cached state for that device's id and queries
     * again only while resumed.
     */
    @Override public void onDisconnected() {
        XiaoFeiRsdDevice device = App.instance.getSelectedDevice();
        if (device == null) {
            updateUi(null, null);
        } else {
            updateUi(device.xiaofeiDevice.device_id, App.instance.getMusicControlState());

            if (resumed) {
                queryMusicState();
            }
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Steps the volume by 5 and consumes the key, so the phone's own volume does not
            // change. Down is not clamped here: from 3, setProgress(-2) is limited by the SeekBar
            // to 0, and the value read back, 0, is what gets sent.
            int newProgress = volumeBar.getProgress() - 5;
            volumeBar.setProgress(newProgress);
            setVolume(volumeBar.getProgress());
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int newProgress = volumeBar.getProgress() + 5;
            // Up is clamped here: from 98, 103 becomes 100.
            volumeBar.setProgress(newProgress < 100 ? newProgress : 100);
            setVolume(volumeBar.getProgress());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the absolute level for the selected device and redraws from the reply. Nothing is sent
     * when no device is selected, though the bar has already moved.
     */
    private void setVolume(int volume) {
        String deviceId = App.instance.getSelectedDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        IFlyHome.INSTANCE.musicControlSetVolume(deviceId, volume, new IFlyHomeCallback(MusicControlState.class, null, "设置音量失败") {
            @Override public void onSuccess(Object o) {
                updateState((MusicControlState) o);
            }

            public void updateState(MusicControlState state) {
                updateUi(deviceId, state);
            }

            @Override public void showDefToast(String msg) {
                showShortToast(msg);
            }
        });
    }
}
