/*
 * Shows the songs of one music group and loads them from the IFlyHome SDK ten at a time, appending
 * each page to the list. The list can be refreshed by swiping or extended by scrolling. From the
 * list the user can play one song or the whole group on the selected device, and like or unlike a
 * song. start packs the group's name, image and id into the intent, and parseIntent reads them
 * back in onCreate. loadNextPage sends every song request. It shares page and songsCallback with
 * its callbacks: a non-null songsCallback marks a request in flight, and only a refresh, which
 * resets page to 0, may replace it. Both play paths store the returned state on App and then open
 * the player screen.
 */
package rsd.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.home.sdk.IFlyHome;
import com.brirebex.smarthome.iflyzte.R;

import retrofit2.Response;

import rsd.ui.App;
import rsd.ui.adapter.finder.FindDataProvider;
import rsd.ui.adapter.songs.SongItem;
import rsd.ui.adapter.songs.SongsQuickAdapter;
import rsd.xiaofei.entity.IFlyHomeCallback;
import rsd.xiaofei.entity.LikeMusic;
import rsd.xiaofei.entity.MusicControlState;
import rsd.xiaofei.entity.Songs;
import rsd.xiaofei.entity.UnlikeMusic;

public class SongsListActivity extends BaseActivity {
    private SwipeRefreshLayout refreshLayout;
    private SongsQuickAdapter adapter;

    private String songName;// 专辑名称
    private String imageName;// 专辑封面
    private String groupId;// 专辑id
    /**
     * Number of the last page requested; 0 means none has been requested yet. handleSongs reads it
     * as the page of the reply it is handling.
     */
    private int page = 0;
    /**
     * Callback of the song request in flight, or null when none is pending. Callbacks compare
     * themselves to it so that replies from replaced requests are dropped.
     */
    private IFlyHomeCallback songsCallback;

    /**
     * These extra keys are read back in parseIntent. Only the id is required; the name and image
     * may be null.
     */
    public static void start(Activity activity, String songName, String imageName, String groupId) {
        Intent intent = new Intent(activity, SongsListActivity.class);
        intent.putExtra("name", songName);
        intent.putExtra("image", imageName);
        intent.putExtra("id", groupId);
        activity.startActivity(intent);
    }

    /**
     * Returns false when there is no intent, no extras or an empty group id, and onCreate then
     * closes the screen. The name and image can stay null.
     */
    private boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;

        Bundle bundle = intent.getExtras();
        if (bundle == null) return false;

        this.songName = bundle.getString("name");
        this.imageName = bundle.getString("image");
        this.groupId = bundle.getString("id");

        if (TextUtils.isEmpty(groupId)) return false;

        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!parseIntent()) {
            // Finishing before setContentView means initViews and loadNextPage never run without a
            // group id.
            finish();
            return;
        }

        setContentView(R.layout.rsd_songslist_act);

        initViews();

        // Start from page 0. loadNextPage increments before it requests, so the first request
        // asks for page 1.
        this.page = 0;
        loadNextPage();
    }

    public void setRefreshing(boolean refreshing) {
        // Does nothing until initViews has assigned the layout.
        if (refreshLayout == null) return;
        refreshLayout.setRefreshing(refreshing);
    }


    private void initViews() {
        TextView tvName = findViewById(R.id.nameTv);
        if (!TextUtils.isEmpty(songName)) {
            tvName.setText(songName);
        }
        ImageView ivIcon = findViewById(R.id.iconIv);
        Integer resId = FindDataProvider.getInstance().getIconResId(imageName);
        // When no icon is found for imageName, the image from the layout stays.
        if (resId != null) {
            ivIcon.setImageResource(resId);
        }

        // 设置listview
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(() -> {
            refresh();
        });
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list starts with no data; pages are added later through addSongs.
        adapter = new SongsQuickAdapter(null) {
            @Override
            public void onSongClick(SongItem item) {
                // The device is read at click time. The request is not sent at all when no device
                // is selected.
                final String deviceId = App.instance.getSelectedDeviceId();
                if (TextUtils.isEmpty(deviceId)) return;

                IFlyHome.INSTANCE.musicControlPlayGroup(deviceId, item.song.id, groupId,
                        new IFlyHomeCallback(MusicControlState.class, "播放成功", "播放失败") {
                            @Override
                            public void onSuccess(Object musicControlState) {
                                handleState((MusicControlState) musicControlState);
                            }

                            @Override
                            public void showDefToast(String msg) {
                                showShortToast(msg);
                            }

                            public void handleState(MusicControlState state) {
                                App.instance.setMusicControlState(deviceId, state);

                                // State is stored even on mismatch; play counts as a success only
                                // if the device reports the clicked song as the current music,
                                // otherwise the error toast shows and the player is not opened.
                                if (state.music == null ||
                                        !TextUtils.equals(item.song.id, state.music.id)) {
                                    showDefErrorToast();
                                    return;
                                }

                                showDefSuccessToast();

                                openPlayActivity();
                            }
                        });
            }

            @Override
            public void onSongCollect(SongItem item) {
                // Chooses unlike or like from the current flag. The flag flips only after the
                // server reports success, so a failed call leaves the heart unchanged.
                if (item.song.liked) {
                    IFlyHome.INSTANCE.unlikeMusic(item.song.id, new IFlyHomeCallback(UnlikeMusic.class) {
                        @Override
                        public void onSuccess(@NonNull Object unlikeMusic) {
                            handleUnlikeResult((UnlikeMusic) unlikeMusic);
                        }

                        @Override
                        public void showDefToast(String msg) {
                            showShortToast(msg);
                        }

                        public void handleUnlikeResult(@NonNull UnlikeMusic unlikeMusic) {
                            if (unlikeMusic.isSuccess()) {
                                item.song.liked = false;
                                adapter.notifyDataSetChanged();
                            } else {
                                showDefErrorToast();
                            }
                        }
                    });
                } else {
                    IFlyHome.INSTANCE.likeMusic(item.song.id, new IFlyHomeCallback(LikeMusic.class) {
                        @Override
                        public void onSuccess(@NonNull Object likeMusic) {
                            handleLikeResult((LikeMusic) likeMusic);
                        }

                        @Override
                        public void showDefToast(String msg) {
                            showShortToast(msg);
                        }

                        public void handleLikeResult(@NonNull LikeMusic likeMusic) {
                            if (likeMusic.isSuccess()) {
                                item.song.liked = true;
                                adapter.notifyDataSetChanged();
                            } else {
                                showDefErrorToast();
                            }
                        }
                    });
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // Scrolling to the end asks for the next page. loadNextPage ignores this while a
        // non-refresh request is still pending.
        adapter.setOnLoadMoreListener(() -> {
            loadNextPage();
        }, recyclerView);

        findViewById(R.id.playAllTv).setOnClickListener(v -> {
            onPlayAllClick(v);
        });
    }

    /**
     * Resetting page to 0 is what lets loadNextPage drop a pending request and start again from
     * page 1.
     */
    private void refresh() {
        this.page = 0;
        loadNextPage();
    }


    private void onPlayAllClick(View v) {
        if (TextUtils.isEmpty(groupId)) return;

        final String deviceId = App.instance.getSelectedDeviceId();
        if (TextUtils.isEmpty(deviceId)) return;

        // Playing the group starts from the first song in the adapter, so nothing is sent while
        // the list is empty.
        String songId = adapter.getFirstSongId();
        if (TextUtils.isEmpty(songId)) return;

        IFlyHome.INSTANCE.musicControlPlayGroup(deviceId, songId, groupId,
                new IFlyHomeCallback(MusicControlState.class, "播放专辑成功", "播放专辑失败") {
                    @Override
                    public void onSuccess(Object musicControlState) {
                        handleState((MusicControlState) musicControlState);
                    }

                    @Override
                    public void showDefToast(String msg) {
                        showShortToast(msg);
                    }

                    public void handleState(MusicControlState state) {
                        App.instance.setMusicControlState(deviceId, state);

                        showDefSuccessToast();

                        openPlayActivity();
                    }
                });
    }

    private void loadNextPage() {
        // Example: a request for page 3 is pending and the user scrolls, so page is 3 and the call
        // returns. If the user refreshes instead, page is 0, the old callback is dropped and page
        // 1 is requested; replies to the old callback are then ignored because it is no longer
        // songsCallback.
        if (songsCallback != null) {
            if (page == 0) {
                songsCallback = null;
            } else {
                return;
            }
        }

        page++;

        songsCallback = new IFlyHomeCallback(Songs.class) {
            @Override
            public void onSuccess(Object songs) {
                handleSongs((Songs) songs);
            }

            @Override
            public void showDefToast(String msg) {
                // 不显示错误信息
            }

            @Override
            public void onResponse(Response response) {
                // 忽略已被新请求替换的回调
                if (this != songsCallback) return;

                super.onResponse(response);
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                // A failure of a replaced request is dropped too, so it cannot decrement page or
                // mark the load as failed.
                if (this != songsCallback) return;

                super.onFailure(call, t);
            }

            public void handleSongs(Songs songs) {
                // Stops the swipe spinner for both refresh and load-more replies.
                setRefreshing(false);

                songsCallback = null;

                // page still holds the number this request was sent with. Only loadNextPage
                // changes it, and it waits while this request is pending.
                adapter.addSongs(page, songs);
                // A full page of 10 suggests more may follow. Example: 10 songs leads to
                // loadMoreComplete and scrolling may load again; 7 songs or a null list leads to
                // loadMoreEnd and stops further loading.
                if (songs.songs != null && songs.songs.size() >= 10) {
                    adapter.loadMoreComplete();
                } else {
                    adapter.loadMoreEnd();
                }

            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);

                setRefreshing(false);
                // Clearing the callback lets a later load more or refresh send a new request, and
                // the failed page is asked for again.
                songsCallback = null;
                page--;
                adapter.loadMoreFail();
            }

            @Override
            public void onError(String code, String message) {
                // The string error path undoes the request the same way as the throwable path
                // above.
                super.onError(code, message);

                setRefreshing(false);
                songsCallback = null;
                page--;
                adapter.loadMoreFail();
            }
        };

        // The page size 10 must match the threshold in handleSongs, or the end of the list is
        // detected wrongly.
        IFlyHome.INSTANCE.getSongs(groupId, page, 10, songsCallback);
    }

    private void openPlayActivity() {
        startActivity(new Intent(this, XiaoFeiPlayActivity.class));
    }
}
