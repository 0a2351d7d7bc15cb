/*
 * Shows the user's saved music collections in a paged list with pull-to-refresh and load-more, and
 * lets each entry be played on the selected device or toggled between liked and unliked. Pages are
 * fetched through the SDK singleton starting with page 1, and the page counter together with
 * pendingCallback decides whether a load may start and whose response counts. Refresh resets the
 * counter to 0 and abandons any pending callback, whose late responses are then dropped. Playing a
 * collection stores the returned control state in App and opens the play screen only when the
 * playing music matches the collection. Like and unlike calls flip the entry's available flag in
 * place and redraw the list.
 */
package rsd.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.iflytek.home.sdk.IFlyHome;
import com.brirebex.smarthome.iflyzte.R;

import retrofit2.Call;
import retrofit2.Response;

import rsd.ui.App;
import rsd.ui.adapter.songs.CollectionItem;
import rsd.ui.adapter.songs.SongsQuickAdapter;
import rsd.xiaofei.entity.IFlyHomeCallback;
import rsd.xiaofei.entity.LikeMusic;
import rsd.xiaofei.entity.MusicCollections;
import rsd.xiaofei.entity.MusicControlState;
import rsd.xiaofei.entity.UnlikeMusic;

/**
 * 歌单
 */
public class MusicCollectActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rsd_musiccollect_act);

        initViews();

        // page is 0 here, so loadNextPage requests page 1.
        page = 0;
        loadNextPage();
    }

    private SwipeRefreshLayout refreshLayout;

    /**
     * Ignored until initViews has bound the layout.
     */
    public void setRefreshing(boolean enable) {
        if(refreshLayout == null) {
            return;
        }

        refreshLayout.setRefreshing(enable);
    }

    private SongsQuickAdapter adapter;

    private void initViews() {
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setEnabled(true);
        // A pull gesture calls refresh, which starts again from page 1.
        refreshLayout.setOnRefreshListener(this::refresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with no data; its overridden click hooks issue the SDK calls for
        // playing and for liking or unliking.
        adapter = new SongsQuickAdapter(null) {
            @Override
            public void onCollectionClick(CollectionItem collectionItem) {
                // With no selected device there is nothing to play on, so the click is ignored
                // without a message.
                String deviceId = App.instance.getSelectedDeviceId();
                if(TextUtils.isEmpty(deviceId)) {
                    return;
                }

                IFlyHome.INSTANCE.musicControlPlayCollections(deviceId, collectionItem.collection.id,
                        new IFlyHomeCallback(MusicControlState.class, "播放成功", "播放失败") {
                            @Override
                            public void onSuccess(Object entity) {
                                handleState((MusicControlState) entity);
                            }

                            @Override
                            public void showDefToast(String message) {
                                MusicCollectActivity.this.showShortToast(message);
                            }

                            public void handleState(MusicControlState entity) {
                                // The returned state is stored for the device before the check, so
                                // it is recorded even when the play is then reported as failed.
                                App.instance.setMusicControlState(deviceId, entity);

                                // Play counts as successful only when the returned music id equals
                                // the clicked collection's id; a null music or a different id
                                // shows the error toast and does not open the player.
                                if(entity.music == null || !TextUtils.equals(collectionItem.collection.id, entity.music.id)) {
                                    showDefErrorToast();
                                    return;
                                }

                                showDefSuccessToast();

                                openPlayActivity();
                            }
                        });
            }

            @Override
            public void onCollectionCollect(CollectionItem collectionItem) {
                // When available is true the click sends unlike, otherwise it sends like.
                if(collectionItem.collection.available) {
                    IFlyHome.INSTANCE.unlikeMusic(collectionItem.collection.id,
                            new IFlyHomeCallback(UnlikeMusic.class) {
                                @Override
                                public void onSuccess(Object entity) {
                                    handleUnlike((UnlikeMusic) entity);
                                }

                                @Override
                                public void showDefToast(String message) {
                                    MusicCollectActivity.this.showShortToast(message);
                                }

                                public void handleUnlike(UnlikeMusic entity) {
                                    if(!entity.isSuccess()) {
                                        showDefErrorToast();
                                        return;
                                    }

                                    // The local flag changes only after the response reports
                                    // success, and the whole list is redrawn to show it.
                                    collectionItem.collection.available = false;

                                    adapter.notifyDataSetChanged();
                                }
                            });
                    // Returning here keeps the like request below from also being sent after an
                    // unlike.
                    return;
                }

                IFlyHome.INSTANCE.likeMusic(collectionItem.collection.id,
                        new IFlyHomeCallback(LikeMusic.class) {
                            @Override
                            public void onSuccess(Object entity) {
                                handleLike((LikeMusic) entity);
                            }

                            @Override
                            public void showDefToast(String message) {
                                MusicCollectActivity.this.showShortToast(message);
                            }

                            public void handleLike(LikeMusic entity) {
                                if(!entity.isSuccess()) {
                                    showDefErrorToast();
                                    return;
                                }

                                collectionItem.collection.available = true;

                                adapter.notifyDataSetChanged();
                            }
                        });
            }
        };

        recyclerView.setAdapter(adapter);

        // Reaching the end of the list calls loadNextPage for the following page.
        adapter.setOnLoadMoreListener(this::loadNextPage, recyclerView);
    }

    /**
     * Setting page to 0 before loading lets loadNextPage abandon a pending request and start again
     * from page 1.
     */
    private void refresh() {
        page = 0;
        loadNextPage();
    }

    /**
     * Callback of the page request in flight, or null when no load is outstanding; the callbacks
     * compare themselves to it by identity to reject responses from replaced requests.
     */
    private IFlyHomeCallback pendingCallback;

    /**
     * Number of the last page requested: incremented before each request and decremented when one
     * fails.
     */
    private int page = 0;

    private void loadNextPage() {
        // A pending load blocks further load-more calls, but a refresh (page 0) abandons it: with
        // page 3 pending, load-more returns at once, while refresh sets page to 0, clears the
        // callback and requests page 1.
        if(pendingCallback != null) {
            if(page != 0) {
                return;
            }

            pendingCallback = null;
        }

        page++;

        pendingCallback = new IFlyHomeCallback(MusicCollections.class) {
            @Override
            public void onSuccess(Object entity) {
                handleCollections((MusicCollections) entity);
            }

            // Page loads show no toasts of their own; failures surface through loadMoreFail
            // instead.
            @Override
            public void showDefToast(String message) {

            }

            // Responses of a replaced callback are ignored
            @Override
            public void onResponse(Response resp) {
                if(this != MusicCollectActivity.this.pendingCallback) {
                    return;
                }

                super.onResponse(resp);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if(this != MusicCollectActivity.this.pendingCallback) {
                    return;
                }

                super.onFailure(call, t);
            }

            public void handleCollections(MusicCollections entity) {
                // Stops the refresh spinner whether this load came from a pull or a load-more.
                setRefreshing(false);

                pendingCallback = null;

                // page is read when the response arrives; it still matches this request because
                // only one load is pending and stale callbacks are filtered in onResponse before
                // reaching here.
                adapter.addCollections(page, entity);

                // A null list or fewer than 10 items marks the last page: 7 items ends load-more,
                // while exactly 10 allows another request.
                if(entity.collections == null || entity.collections.size() < 10) {
                    adapter.loadMoreEnd();
                } else {
                    adapter.loadMoreComplete();
                }
            }

            // Both error overloads do the same cleanup: stop the spinner, clear the pending slot,
            // step page back and mark the load-more as failed.
            @Override
            public void onError(Throwable e) {
                super.onError(e);

                setRefreshing(false);

                pendingCallback = null;
                // The failed page is asked for again by the next load-more.
                page--;
                adapter.loadMoreFail();
            }

            @Override
            public void onError(String errCode, String errMessage) {
                super.onError(errCode, errMessage);

                setRefreshing(false);

                pendingCallback = null;
                // The failed page is asked for again by the next load-more.
                page--;
                adapter.loadMoreFail();
            }
        };

        // Requests the current page with a page size of 10, matching the end-of-list test in
        // handleCollections.
        IFlyHome.INSTANCE.getMusicCollections(page, 10, pendingCallback);
    }

    private void openPlayActivity() {
        Intent intent = new Intent(this, XiaoFeiPlayActivity.class);

        startActivity(intent);
    }
}
