/*
 * Hosts the app's main screen: four tabs (speakers, home devices, find/music, my menu) share one
 * layout, and only the selected tab's content view is visible. onCreate builds each tab's views
 * and adapters, wires the tab bar, and, when the app session is logged in, starts loading the
 * bound device list, the speaker list and the discovered devices through observables on
 * App.instance; the results become adapter rows in buildXiaofeiItems and buildHomeItems. Each
 * running request is held in a Disposable field, and those fields are disposed in onDestroy and
 * onReset. Static helpers find the live instance through App.instance.findActivity so other
 * screens can ask it to reload or drop rows. While the activity is resumed and the find tab is
 * shown, the selected speaker's music state is re-requested about nine seconds after each reply.
 */
package rsd.ui.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.iflytek.home.sdk.IFlyHome;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.DeviceControlRequest;
import com.brarevo.http.entity.DeviceControlResponse;
import com.brarevo.http.entity.DeviceCustomerbindlistRequest;
import com.brarevo.http.entity.DeviceCustomerbindlistResponse;
import com.brarevo.http.entity.GetDeviceStreamResponse;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rsd.glide.GlideImageLoader;
import rsd.hytlife.entity.BaseResponse;
import rsd.hytlife.entity.ControlRequest;
import rsd.hytlife.entity.DiscoveryRequest;
import rsd.hytlife.entity.DiscoveryResponse;
import rsd.hytlife.http.ApiConfig;
import rsd.ui.App;
import rsd.ui.activity.device.RsdDeviceActivity;
import rsd.ui.activity.hytlife.HytlifeSlotActivity;
import rsd.ui.adapter.AdapterItem;
import rsd.ui.adapter.finder.FindDataProvider;
import rsd.ui.adapter.finder.FindEntry;
import rsd.ui.adapter.finder.FindQuickAdapter;
import rsd.ui.adapter.home.BoundDeviceItem;
import rsd.ui.adapter.home.DiscoveredDeviceItem;
import rsd.ui.adapter.home.HomeQuickAdapter;
import rsd.ui.adapter.my.MyMenuItem;
import rsd.ui.adapter.my.MyQuickAdapter;
import rsd.ui.adapter.my.SingleBottomMenuItem;
import rsd.ui.adapter.my.SpacedMenuItem;
import rsd.ui.adapter.xiaofei.XiaofeiDeviceItem;
import rsd.ui.adapter.xiaofei.XiaofeiDevicesQuickAdapter;
import rsd.xiaofei.entity.IFlyHomeCallback;
import rsd.xiaofei.entity.MusicControlState;
import rsd.xiaofei.entity.XiaoFeiRsdDevice;
import rsd.xiaofei.entity.XiaoFeiRsdDeviceInfo;
import rsd.xiaofei.entity.XiaofeiDevices;

/**
 * Subclass of BaseActivity that overrides its hooks onPrepare, onConnected, onLoginStateChanged,
 * onRefreshData, onDisconnected and onReset to reload or clear the tab contents.
 */
public class CenterActivity extends BaseActivity {

    /**
     * Index of the visible tab, 0 to 3 in the order xiaofei, home, find, my; the value 2 gates
     * music polling in onResume, scheduleNextPoll, pollMusicState and onDisconnected.
     */
    public int currentTab;

    /**
     * Parallel to tabTitleViews: entry i of both arrays belongs to the same tab, and selectTab
     * walks them together.
     */
    private View[] tabContentViews;
    private View[] tabTitleViews;

    // 小飞
    private SwipeRefreshLayout xiaofeiRefreshLayout;
    private View xiaofeiView;
    /**
     * Filled from two sources, loadXiaofeiDevices and onDeviceListLoaded, so whichever result
     * arrives last decides the list.
     */
    private XiaofeiDevicesQuickAdapter xiaofeiAdapter;

    // 家
    private View homeView;
    /**
     * Holds bound devices and discovered devices; loadDeviceList and loadHomeDiscovery each
     * replace its whole content.
     */
    private HomeQuickAdapter homeAdapter;
    private SwipeRefreshLayout homeRefreshLayout;

    // 找
    private View findView;
    /**
     * Shows the selected speaker's name; onDisconnected writes it and a click on
     * curXiaoFeiTitleView opens the device picker.
     */
    private TextView curXiaoFeiNameText;
    private View curXiaoFeiTitleView;
    /**
     * Song title, artist, cover and play/pause button of the mini player, all written by
     * showMusicState.
     */
    private TextView playNameText;
    private TextView playerNameText;
    private ImageView playIconView;
    private ImageView playControlView;
    private FindQuickAdapter findAdapter;

    // 我的
    private View myView;
    private TextView usernameText;
    private ImageView userIconView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsd_center_act);

        initXiaofeiView();
        initHomeView();
        initFindView();
        initMyView();

        bindTabClicks();
        selectTab(0);

        // Re-armed here so the first onResume after creation schedules the launch-screen timer.
        firstLaunch = true;
        // Starts the IFlyHome SDK once; if it is already ready the existing instance is kept.
        if (!IFlyHome.INSTANCE.isReady()) {
            Log.e("CenterActivity", "not Ready");
            IFlyHome.INSTANCE.init(this, "YOUR_IFLYHOME_APP_ID");
        } else {
            Log.e("CenterActivity", "isReady");
        }

        // A logged-in session loads data right away, and a missing SDK login opens the web login
        // with request code 1, which onActivityResult answers by reloading the speakers.
        if (App.instance.isLoggedIn()) {
            onPrepare();

            if (!IFlyHome.INSTANCE.isLogin()) {
                XiaoFeiWebLoginActivity.startForResult(this, 1);
            }
        } else {
            // Without a session nothing is loaded here; only the login screen is opened on top.
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        disposeLaunchTimer();
        disposeDeviceRefresh();
        disposeDeviceList();
        disposeDiscovery();
        disposeHytlifeControl();
        disposeDeviceControl();
        disposeMusicPoll();
        disposeStreams();

        dismissRepeatLoginDialog();
        super.onDestroy();
    }

    /**
     * Shared dispose pattern: the field is nulled only when it still held a live subscription; a
     * disposed one is left in place and simply replaced on the next assignment.
     */
    private void disposeLaunchTimer() {
        if (launchTimerSubscription != null && !launchTimerSubscription.isDisposed()) {
            launchTimerSubscription.dispose();
            launchTimerSubscription = null;
        }
    }

    /**
     * Consumed by the first onResume; later resumes skip the launch timer.
     */
    boolean firstLaunch = true;
    Disposable launchTimerSubscription;
    @Override
    protected void onResume() {
        super.onResume();
        checkAppUpdateIfNeeded();
        if(firstLaunch){
            firstLaunch = false;
            // Drops any earlier timer before the field is overwritten, so at most one launch timer
            // exists.
            disposeLaunchTimer();
            // closes the launch screen shortly after this activity is shown
            launchTimerSubscription = Observable.interval(50L, 50L, TimeUnit.MILLISECONDS)
                    .take(1L)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onFirstActivityTimeout, this::ignoreTimerError);
        }

        // Set after the timer is scheduled but before polling starts, because scheduleNextPoll and
        // pollMusicState read it.
        resumed = true;
        if (currentTab == 2) {
            showMusicState(App.instance.getSelectedDeviceId(), App.instance.getMusicControlState());
            requestMusicState();
        }
    }

    /**
     * Runs once on the main thread: interval(50, 50 ms) with take(1) emits a single value after 50
     * ms, then every open FirstActivity is finished and the field is cleared.
     */
    private void onFirstActivityTimeout(Long time) throws Exception {
        App.instance.finishActivities(FirstActivity.class);
        disposeLaunchTimer();
    }

    /**
     * Errors are swallowed so the timer subscription has an error consumer instead of routing the
     * error to RxJava's global handler.
     */
    private void ignoreTimerError(Throwable throwable) throws Exception {
    }

    @Override
    protected void onPause() {
        resumed = false;
        disposeMusicPoll();
        super.onPause();
    }

    /**
     * Holds only the pending nine-second delay, not the SDK request itself.
     */
    private Disposable musicPollSubscription;

    private void disposeMusicPoll() {
        if (musicPollSubscription != null && !musicPollSubscription.isDisposed()) {
            musicPollSubscription.dispose();
            musicPollSubscription = null;
        }
    }

    private boolean resumed;
    /**
     * Set while a getMusicControlState call is in flight and cleared in onResponse or onFailure,
     * so at most one request runs at a time.
     */
    boolean musicRequesting;

    /**
     * Skips when a request is already running or no speaker is selected; otherwise asks the SDK
     * for the selected speaker's state, shows the reply, and lets the callback schedule the next
     * request.
     */
    private void requestMusicState() {
        if (musicRequesting) {
            return;
        }
        // The id is captured once, so a reply is stored for the device it was asked for even if
        // the selection changes meanwhile.
        String deviceId = App.instance.getSelectedDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        musicRequesting = true;
        // The callback is built with MusicControlState.class, and onSuccess casts its argument to
        // that type before showing it.
        IFlyHome.INSTANCE.getMusicControlState(deviceId, new IFlyHomeCallback(MusicControlState.class) {
            @Override
            public void showDefToast(String msg) {
                showShortToast(msg);
            }

            @Override
            public void onSuccess(Object response) {
                onMusicState((MusicControlState) response);
            }

            public void onMusicState(MusicControlState response) {
                showMusicState(deviceId, response);
            }

            @Override
            public void onResponse(Response response) {
                // Both completion paths clear the flag and schedule the next poll, so a failed
                // request does not end the polling chain.
                super.onResponse(response);
                musicRequesting = false;

                scheduleNextPoll();
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable th) {
                super.onFailure(call, th);
                musicRequesting = false;

                scheduleNextPoll();
            }

            // interval(9, 9 s) with take(1) is a single tick after nine seconds; for example, a
            // reply at t=0 s polls at 9 s, and a reply at 9.3 s polls again at 18.3 s. Any earlier
            // pending delay is disposed first so only one is pending.
            private void scheduleNextPoll() {
                if (resumed && currentTab == 2) {
                    disposeMusicPoll();
                    musicPollSubscription = Observable.interval(9L, 9L, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .take(1L)
                            .subscribe(this::pollMusicState, this::ignorePollError);
                }
            }

            // Checked again at tick time because the user may have left the find tab during the
            // wait; switching tabs does not dispose the delay.
            private void pollMusicState(Long time) throws Exception {
                if (resumed && currentTab == 2) {
                    requestMusicState();
                }
            }

            // Swallows timer errors; a failed delay just ends the chain until the next resume or
            // find-tab click.
            private void ignorePollError(Throwable throwable) throws Exception {
            }

        });
    }

    /**
     * The state is stored through App.instance.setMusicControlState and its return value is
     * displayed rather than the argument. A null state or null music clears the text fields and
     * the cover.
     */
    private void showMusicState(String deviceId, MusicControlState musicControlState) {
        MusicControlState state = App.instance.setMusicControlState(deviceId, musicControlState);

        if (state != null && state.music != null) {
            playNameText.setText(state.music.name);
            playerNameText.setText(state.music.artist);
            GlideImageLoader.getInstance().loadImage(this, state.music.image, playIconView);
        } else {
            playNameText.setText(null);
            playerNameText.setText(null);
            GlideImageLoader.getInstance().loadImage(this, null, playIconView);
        }

        // The play icon is the default; only a player reporting playing shows the pause icon, and
        // musicPlaying mirrors that so onPlayControlClick picks stop or play.
        int defPlayControlDrawable = R.drawable.xiaoda_player_play;
        if (state != null && state.music_player != null) {
            musicPlaying = state.music_player.playing;
            playControlView.setImageResource(state.music_player.playing ? R.drawable.xiaoda_player_pause : defPlayControlDrawable);
        } else {
            musicPlaying = false;
            playControlView.setImageResource(defPlayControlDrawable);

        }
    }

    /**
     * Must run after the four init methods, since it reads their content views; the array order
     * fixes the tab indices 0 to 3 used by the click handlers.
     */
    private void bindTabClicks() {
        View xiaofeiTabLayout = findViewById(R.id.xiaofeiLayout);
        xiaofeiTabLayout.setOnClickListener(this::onXiaofeiTabClick);
        View homeTabLayout = findViewById(R.id.homeLayout);
        homeTabLayout.setOnClickListener(this::onHomeTabClick);
        View findTabLayout = findViewById(R.id.findLayout);
        findTabLayout.setOnClickListener(this::onFindTabClick);
        View myTabLayout = findViewById(R.id.myLayout);
        myTabLayout.setOnClickListener(this::onMyTabClick);

        ImageView xiaofeiIconIv = findViewById(R.id.xiaofeiIv);
        ImageView homeIconIv = findViewById(R.id.homeIv);
        ImageView findIconIv = findViewById(R.id.findIv);
        ImageView myIconIv = findViewById(R.id.myIv);

        TextView xiaofeiTabTv = findViewById(R.id.xiaofeiTv);
        TextView homeTabTv = findViewById(R.id.homeTv);
        TextView findTabTv = findViewById(R.id.findTv);
        TextView myTabTv = findViewById(R.id.myTv);

        // tabContentViews, tabTitleViews and tabIconViews share one index per tab.
        tabContentViews = new View[]{xiaofeiView, homeView, findView, myView};
        tabTitleViews = new View[]{xiaofeiTabLayout, homeTabLayout, findTabLayout, myTabLayout};
        tabIconViews = new View[]{xiaofeiIconIv, homeIconIv, findIconIv, myIconIv};

        // The icons and labels are not selected directly: setSelected on a tab layout is passed
        // down to its child views, so the state drawable and state color list follow the tab's
        // selection.
        setTabIcon(xiaofeiIconIv, R.drawable.rsd_center_xiaofei_p, R.drawable.rsd_center_xiaofei_n);
        setTabIcon(homeIconIv, R.drawable.rsd_center_home_p, R.drawable.rsd_center_home_n);
        setTabIcon(findIconIv, R.drawable.rsd_center_find_p, R.drawable.rsd_center_find_n);
        setTabIcon(myIconIv, R.drawable.rsd_center_my_p, R.drawable.rsd_center_my_n);

        tintTextViews(xiaofeiTabTv, homeTabTv, findTabTv, myTabTv);

    }

    /**
     * Tab handlers pass fixed indices matching the order in bindTabClicks.
     */
    private void onXiaofeiTabClick(View v) {
        selectTab(0);
    }

    private void onHomeTabClick(View v) {
        selectTab(1);
    }

    /**
     * Only a switch into the find tab from another tab shows the cached state and starts a
     * request; repeated clicks while on the tab start nothing extra. The reply's scheduleNextPoll
     * runs after selectTab has set currentTab to 2.
     */
    private void onFindTabClick(View v) {
        if (currentTab != 2) {
            showMusicState(App.instance.getSelectedDeviceId(), App.instance.getMusicControlState());
            requestMusicState();
        }
        selectTab(2);
    }

    private void onMyTabClick(View v) {
        selectTab(3);
    }

    /**
     * A no-op before bindTabClicks has built the arrays. An out-of-range index falls back to tab
     * 0, e.g. selectTab(7) shows the speaker tab.
     */
    public void selectTab(int index) {
        if (tabContentViews == null || tabContentViews.length == 0) {
            return;
        }

        if (index < 0 || index > tabContentViews.length - 1) {
            index = 0;
        }

        for (int i = 0; i < tabContentViews.length; i++) {
            if (index == i) {
                tabContentViews[i].setVisibility(View.VISIBLE);
                tabTitleViews[i].setSelected(true);
            } else {
                tabContentViews[i].setVisibility(View.GONE);
                tabTitleViews[i].setSelected(false);
            }
        }

        // Written after the views change, so currentTab always names the visible tab.
        this.currentTab = index;
    }

    /**
     * Views that are not TextViews are skipped; each TextView gets its own ColorStateList
     * instance.
     */
    private void tintTextViews(View... views) {
        for (View view : views) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(createTabTextColors());
            }
        }
    }

    /**
     * State sets are matched in order and the first hit wins: selected, then pressed, both with
     * one color; the empty set matches everything, so it must stay last as the default.
     */
    private ColorStateList createTabTextColors() {
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, new int[0]};

        int[] colors = new int[]{0xFF11A8C9, 0xFF11A8C9, 0xFFB7B2AC};

        return new ColorStateList(states, colors);
    }

    private View[] tabIconViews;

    /**
     * An ImageView takes the drawable as its image; any other view takes it as background.
     */
    private void setTabIcon(View view, @DrawableRes int selectedResId, @DrawableRes int normalResId) {
        StateListDrawable listDrawable = createTabIconDrawable(selectedResId, normalResId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(listDrawable);
        } else {
            view.setBackground(listDrawable);
        }
    }

    /**
     * Loads both resources through ContextCompat and builds the same selector as the Drawable
     * overload.
     */
    public StateListDrawable createTabIconDrawable(@DrawableRes int selectedResId, @DrawableRes int normalResId) {
        Drawable selectedDrawable = ContextCompat.getDrawable(this, selectedResId);
        Drawable normalDrawable = ContextCompat.getDrawable(this, normalResId);

        return createTabIconDrawable(selectedDrawable, normalDrawable);
    }

    /**
     * The selected drawable doubles as the pressed one, so a pressed tab looks selected.
     */
    public StateListDrawable createTabIconDrawable(Drawable selectedDrawable, Drawable normalDrawable) {
        return createStateDrawable(selectedDrawable, selectedDrawable, normalDrawable);
    }

    /**
     * StateListDrawable picks the first state set that matches, so the catch-all empty set is
     * added last; added earlier it would hide the selected and pressed drawables.
     */
    public StateListDrawable createStateDrawable(Drawable selectedDrawable, Drawable pressedDrawable, Drawable normalDrawable) {
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        listDrawable.addState(new int[0], normalDrawable);
        return listDrawable;
    }

    /**
     * Guarded because loads may finish while the layout field is still unset.
     */
    public void setXiaofeiRefreshing(boolean isRefresh) {
        if (xiaofeiRefreshLayout == null) {
            return;
        }
        xiaofeiRefreshLayout.setRefreshing(isRefresh);
    }

    /**
     * The adapter starts with no data, so the inflated empty view, whose next button opens smart
     * config, shows until a device list arrives.
     */
    private void initXiaofeiView() {
        xiaofeiView = findViewById(R.id.xiaofeiView);

        View tvAdd = findViewById(R.id.xiaofeiTitleAddIv);
        tvAdd.setOnClickListener(this::onXiaofeiAddClick);

        xiaofeiRefreshLayout = findViewById(R.id.xiaofeiSwipeRefreshLayout);
        xiaofeiRefreshLayout.setEnabled(true);
        xiaofeiRefreshLayout.setOnRefreshListener(this::onXiaofeiRefresh);
        xiaofeiRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        RecyclerView recyclerView = findViewById(R.id.xiaofeiRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        xiaofeiAdapter = new XiaofeiDevicesQuickAdapter(null) {
            @Override
            public void onDeviceSelected(XiaofeiDevices.UserDevice item) {
                if (item == null) {
                    return;
                }
                if (TextUtils.isEmpty(item.client_id)) {
                    return;
                }

                XiaoFeiDeviceActivity.start(CenterActivity.this, item.device_id);
            }

            @Override
            public void onAddSelected() {
                openSmartConfig();
            }
        };

        // Inflated with a null parent because the adapter attaches it as its empty view.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.rsd_center_xiaofei_empty_view, null);

        xiaofeiAdapter.setEmptyView(emptyView);
        emptyView.findViewById(R.id.nextBtn).setOnClickListener(this::onXiaofeiEmptyClick);
        recyclerView.setAdapter(xiaofeiAdapter);
    }

    private void onXiaofeiAddClick(View view) {
        openSmartConfig();
    }

    /**
     * Pull-to-refresh runs both loads; only loadXiaofeiDevices' callbacks stop this tab's spinner,
     * while loadDeviceList also rewrites the speaker list.
     */
    private void onXiaofeiRefresh() {
        loadXiaofeiDevices();
        loadDeviceList();
    }

    private void onXiaofeiEmptyClick(View view) {
        openSmartConfig();
    }

    /**
     * A true result from checkLoginOrRedirect aborts, so the setup screen is opened only for a
     * logged-in user.
     */
    private void openSmartConfig() {
        if (checkLoginOrRedirect()) {
            return;
        }

        startActivity(new Intent(this, XiaoFeiSmartConfigActivity.class));
    }

    /**
     * Holds the running fetchUserDevices request; loadXiaofeiDevices disposes it before starting
     * another.
     */
    private Disposable deviceRefreshSubscription;

    private void disposeDeviceRefresh() {
        if (deviceRefreshSubscription != null && !deviceRefreshSubscription.isDisposed()) {
            deviceRefreshSubscription.dispose();
            deviceRefreshSubscription = null;
        }
    }

    /**
     * Static entry for other screens; a no-op when no CenterActivity is alive.
     */
    public static void refreshXiaofei() {
        CenterActivity centerActivity = App.instance.findActivity(CenterActivity.class);
        if (centerActivity == null) {
            return;
        }

        centerActivity.loadXiaofeiDevices();
    }

    /**
     * Static entry for other screens; the device is passed to updateXiaofeiDevice, which drops its
     * row.
     */
    public static void notifyXiaofeiDeviceChanged(String deviceId) {
        CenterActivity centerActivity = App.instance.findActivity(CenterActivity.class);
        if (centerActivity == null) {
            return;
        }
        centerActivity.updateXiaofeiDevice(deviceId);
    }

    /**
     * Removes the row whose device id matches from the speaker list; nothing is fetched.
     */
    public void updateXiaofeiDevice(String deviceId) {
        if (xiaofeiAdapter == null) {
            return;
        }
        xiaofeiAdapter.removeDeviceById(deviceId);
    }

    /**
     * Without an SDK login the spinner is stopped and nothing is fetched; otherwise any running
     * request is replaced so only the newest result reaches the list.
     */
    public void loadXiaofeiDevices() {
        if (!IFlyHome.INSTANCE.isLogin()) {
            setXiaofeiRefreshing(false);
            return;
        }
        disposeDeviceRefresh();
        deviceRefreshSubscription = App.instance.fetchUserDevices().subscribe(this::onXiaofeiDevicesLoaded, this::onXiaofeiDevicesError);
    }

    /**
     * The spinner stops before the null check so it never stays spinning; a null result keeps the
     * current rows.
     */
    private void onXiaofeiDevicesLoaded(XiaoFeiRsdDeviceInfo deviceInfo) throws Exception {
        setXiaofeiRefreshing(false);

        if (deviceInfo == null) {
            return;
        }

        // buildXiaofeiItems returns null when there are no devices, which leaves the adapter empty
        // and its empty view visible.
        xiaofeiAdapter.setNewData(buildXiaofeiItems(deviceInfo));

    }

    /**
     * On failure only the spinner stops; the previous rows stay.
     */
    private void onXiaofeiDevicesError(Throwable error) throws Exception {
        setXiaofeiRefreshing(false);
    }

    private Disposable discoverySubscription;

    private void disposeDiscovery() {
        if (discoverySubscription != null && !discoverySubscription.isDisposed()) {
            discoverySubscription.dispose();
            discoverySubscription = null;
        }
    }

    /**
     * Needs a bearer token built from the rsd token; an empty one returns silently, and this path
     * never touches the home spinner.
     */
    private void loadHomeDiscovery() {
        String auth = ApiConfig.toBearerToken(App.instance.getRsdToken());
        if (TextUtils.isEmpty(auth)) {
            return;
        }
        discoverySubscription = App.instance.discover(auth, new DiscoveryRequest())
                .subscribe(this::onHomeDiscoveryLoaded, this::ignoreDiscoveryError);
    }

    /**
     * Replaces the whole home list, bound devices and discovered devices alike, from this result.
     */
    private void onHomeDiscoveryLoaded(XiaoFeiRsdDeviceInfo deviceInfo) throws Exception {
        if (deviceInfo == null) {
            return;
        }
        homeAdapter.setNewData(buildHomeItems(deviceInfo));
    }

    private void ignoreDiscoveryError(Throwable throwable) throws Exception {

    }

    /**
     * Only rebinds existing rows; nothing is fetched.
     */
    public static void refreshHomeAdapter() {
        CenterActivity centerActivity = App.instance.findActivity(CenterActivity.class);
        if (centerActivity == null) {
            return;
        }

        if (centerActivity.homeAdapter != null) {
            centerActivity.homeAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Guarded because load callbacks may run before initHomeView has set the layout.
     */
    public void setHomeRefreshing(boolean isRefresh) {
        if (homeRefreshLayout == null) {
            return;
        }
        homeRefreshLayout.setRefreshing(isRefresh);
    }

    /**
     * The home adapter starts empty; its empty view's next button and the title's add icon both
     * open the add-device list.
     */
    private void initHomeView() {
        homeView = findViewById(R.id.homeView);

        View tvAdd = findViewById(R.id.homeTitleAddIv);
        tvAdd.setOnClickListener(this::onHomeAddClick);

        homeRefreshLayout = findViewById(R.id.homeSwipeRefreshLayout);
        homeRefreshLayout.setEnabled(true);
        homeRefreshLayout.setOnRefreshListener(this::onHomeRefresh);

        homeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        RecyclerView recyclerView = findViewById(R.id.homeRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        homeAdapter = new HomeQuickAdapter(null) {
            @Override
            protected void handleDiscoveredItemClick(DiscoveredDeviceItem discoveredDeviceItem) {
                // Only discovered devices of type outlet open the slot screen; clicks on other
                // types do nothing.
                if (TextUtils.equals("outlet", discoveredDeviceItem.result.deviceType)) {
                    HytlifeSlotActivity.start(CenterActivity.this, discoveredDeviceItem.result.deviceId);
                }
            }

            @Override
            public void addDiscoveredDevice(DiscoveredDeviceItem discoveredDeviceItem) {
                if (discoveredDeviceItem.result.properties == null) {
                    return;
                }
                if (discoveredDeviceItem.result.properties.switch1 == 1) {
                    sendHytlifeControl(discoveredDeviceItem.result, 0);
                } else {
                    sendHytlifeControl(discoveredDeviceItem.result, 1);
                }
            }

            @Override
            protected void handleBoundItemClick(BoundDeviceItem boundDeviceItem) {
                if (boundDeviceItem == null || boundDeviceItem.device == null || TextUtils.isEmpty(boundDeviceItem.device.uuid)) {
                    return;
                }
                RsdDeviceActivity.launch(CenterActivity.this, boundDeviceItem.device.uuid);
            }

            @Override
            public void sendBoundItemCommand(BoundDeviceItem boundDeviceItem, String dataTag, String value) {
                CenterActivity.this.sendDeviceCommand(boundDeviceItem.device, dataTag, value);
            }
        };

        View emptyView = LayoutInflater.from(this).inflate(R.layout.rsd_center_home_empty_view, null);

        emptyView.findViewById(R.id.nextBtn).setOnClickListener(this::onHomeEmptyClick);

        homeAdapter.setEmptyView(emptyView);
        recyclerView.setAdapter(homeAdapter);
    }

    private void onHomeAddClick(View view) {
        openAddDevice();
    }

    /**
     * Fetches the bound list and discovery together; only the bound list's callbacks stop the
     * spinner.
     */
    private void onHomeRefresh() {
        loadDeviceList();
        loadHomeDiscovery();
    }

    private void onHomeEmptyClick(View view) {
        openAddDevice();
    }

    /**
     * Holds the latest bound-device command request.
     */
    private Disposable deviceCommandSubscription;

    private void disposeDeviceControl() {
        if (deviceCommandSubscription != null && !deviceCommandSubscription.isDisposed()) {
            deviceCommandSubscription.dispose();
            deviceCommandSubscription = null;

        }
    }

    /**
     * Wraps the single tag/value pair in a one-element command list addressed by the device's
     * feedId; an empty token returns without any toast.
     */
    private void sendDeviceCommand(DeviceCustomerbindlistResponse.Result rsdDevice, String dataTag, String value) {
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        List<DeviceControlRequest.Command> commands = new ArrayList<>();
        commands.add(new DeviceControlRequest.Command(dataTag, value));
        DeviceControlRequest request = new DeviceControlRequest(rsdDevice.feedId, commands);

        // The request runs on the io scheduler and its result is handled on the main thread, where
        // the adapter and toasts are touched.
        deviceCommandSubscription = getApiService().deviceControl(token, request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> onDeviceCommandResult(rsdDevice, dataTag, value, response), this::onDeviceCommandError);
    }

    /**
     * On success the new value is written into App's stream cache for that feed and tag before the
     * rows rebind, so the row shows the value at once without a new stream fetch.
     */
    private void onDeviceCommandResult(DeviceCustomerbindlistResponse.Result rsdDevice, String dataTag, String value, DeviceControlResponse response) throws Exception {
        if (response.isSuccess()) {
            App.instance.setStreamValue(rsdDevice.feedId, dataTag, value, null, null);
            homeAdapter.notifyDataSetChanged();
            showShortToast("操作成功");
        } else {
            // A failure shows the server's message when one is given, otherwise a generic failure
            // toast.
            if (!TextUtils.isEmpty(response.msg)) {
                showShortToast(response.msg);
            } else {
                showShortToast("操作失败");
            }
        }
    }

    private void onDeviceCommandError(Throwable throwable) throws Exception {
        showShortToast("操作失败");
    }

    /**
     * One subscription per online feed from the last loadDeviceStreams call.
     */
    private List<Disposable> streamSubscriptions = new ArrayList<Disposable>();

    /**
     * Live entries are disposed and the list is cleared, so the next batch starts empty.
     */
    private void disposeStreams() {
        if (streamSubscriptions == null || streamSubscriptions.isEmpty()) {
            return;
        }
        for (Disposable streamSubscription : streamSubscriptions) {
            if (streamSubscription == null || streamSubscription.isDisposed()) {
                continue;
            }
            streamSubscription.dispose();
        }
        streamSubscriptions.clear();
    }

    /**
     * Starts one stream request per online feed id, e.g. three online feeds give three
     * subscriptions; the previous batch is disposed first so old replies cannot rebind the list.
     */
    private void loadDeviceStreams() {
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Set<Long> onlineFeeds = App.instance.getOnlineFeedIds();
        if (onlineFeeds == null || onlineFeeds.isEmpty()) {
            return;
        }

        disposeStreams();
        Iterator<Long> iterator = onlineFeeds.iterator();
        while (iterator.hasNext()) {
            long feedId = iterator.next();
            Disposable streamSubscription = App.instance.getDeviceStream(token, feedId).subscribe(CenterActivity.this::onDeviceStream, CenterActivity.this::ignoreStreamError);
            streamSubscriptions.add(streamSubscription);
        }
    }

    /**
     * The response body is not read here; a successful reply only triggers a rebind of the home
     * rows.
     */
    private void onDeviceStream(GetDeviceStreamResponse response) throws Exception {
        if (response.isSuccess()) {
            homeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stream failures are dropped; the rows keep their last values.
     */
    private void ignoreStreamError(Throwable throwable) throws Exception {
    }

    /**
     * Holds the latest outlet switch request.
     */
    private Disposable hytlifeControlSubscription;

    private void disposeHytlifeControl() {
        if (hytlifeControlSubscription != null && !hytlifeControlSubscription.isDisposed()) {
            hytlifeControlSubscription.dispose();
            hytlifeControlSubscription = null;
        }
    }

    // 发送控制
    private void sendHytlifeControl(DiscoveryResponse.Result discoveryResult, int switch1) {
        // Same bearer-token rule as loadHomeDiscovery: without an rsd token the switch is not
        // sent.
        String auth = ApiConfig.toBearerToken(App.instance.getRsdToken());
        if (TextUtils.isEmpty(auth)) {
            return;
        }
        hytlifeControlSubscription = App.instance.getHytlifeApi().controlDevice(auth,
                new ControlRequest(discoveryResult.deviceId, switch1))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onHytlifeControlResult(discoveryResult, switch1, response), this::onHytlifeControlError);
    }

    /**
     * On success the adapter records the requested switch1 value for that device; the server reply
     * carries no state of its own here.
     */
    private void onHytlifeControlResult(DiscoveryResponse.Result discoveryResult, int switch1, BaseResponse baseResponse) throws Exception {
        if (baseResponse.isSuccess()) {
            homeAdapter.updateSwitchState(discoveryResult, switch1);
            showShortToast("操作成功");
        } else if (TextUtils.isEmpty(baseResponse.msg)) {
            showShortToast("操作失败");
        } else {
            showShortToast(baseResponse.msg);
        }
    }

    private void onHytlifeControlError(Throwable throwable) throws Exception {
        showShortToast("操作失败");
    }

    /**
     * Request code 2 makes onActivityResult reload the bound list after a device was added.
     */
    private void openAddDevice() {
        if (checkLoginOrRedirect()) {
            return;
        }

        RsdDeviceAddListActivity.launch(this, 2);
    }

    /**
     * Static entry for other screens; the id is handed to updateHomeDevice, which drops its row.
     */
    public static void notifyHomeDeviceChanged(String deviceId) {
        CenterActivity centerActivity = App.instance.findActivity(CenterActivity.class);
        if (centerActivity == null) {
            return;
        }
        centerActivity.updateHomeDevice(deviceId);
    }

    /**
     * Removes the row whose device id matches from the home list; nothing is fetched.
     */
    public void updateHomeDevice(String deviceId) {
        if (homeAdapter == null) {
            return;
        }
        homeAdapter.removeItemByDeviceId(deviceId);
    }

    /**
     * Holds the running fetchBindList request; loadDeviceList disposes it before starting another.
     */
    private Disposable deviceListSubscription;

    private void disposeDeviceList() {
        if (deviceListSubscription != null && !deviceListSubscription.isDisposed()) {
            deviceListSubscription.dispose();
            deviceListSubscription = null;
        }
    }

    /**
     * Static entry so other screens can trigger a bound-list reload; a no-op with no live
     * instance.
     */
    public static void reloadDeviceList() {
        CenterActivity centerActivity = App.instance.findActivity(CenterActivity.class);
        if (centerActivity == null) {
            return;
        }

        centerActivity.loadDeviceList();
    }

    /**
     * Null devices are skipped; for example two devices give three rows, the last being the add
     * row.
     */
    private List<AdapterItem> buildXiaofeiItems(XiaoFeiRsdDeviceInfo deviceInfo) {
        List<AdapterItem> items = new ArrayList<>();

        if (deviceInfo.xiaoFeiRsdDevices != null && !deviceInfo.xiaoFeiRsdDevices.isEmpty()) {

            for (XiaoFeiRsdDevice device : deviceInfo.xiaoFeiRsdDevices) {
                if (device == null) {
                    continue;
                }

                items.add(new XiaofeiDeviceItem(device));
            }
        }
        // A non-empty list ends with the "add speaker" row.
        if (!items.isEmpty()) {
            items.add(new XiaofeiDevicesQuickAdapter.AddItem());
        }


        // An empty list becomes null so the adapter shows its empty view rather than a lone add
        // row.
        return items.isEmpty() ? null : items;
    }

    /**
     * Bound devices come first, then discovered outlets; entries whose factory returns null are
     * skipped, e.g. two bound devices of which one is rejected plus one outlet give two rows.
     */
    private List<AdapterItem> buildHomeItems(XiaoFeiRsdDeviceInfo deviceInfo) {
        List<AdapterItem> items = new ArrayList<>();

        if (deviceInfo.rsdDevices != null && !deviceInfo.rsdDevices.isEmpty()) {

            for (DeviceCustomerbindlistResponse.Result device : deviceInfo.rsdDevices) {
                BoundDeviceItem boundDeviceItem = BoundDeviceItem.create(device);
                if (boundDeviceItem == null) {
                    continue;
                }

                items.add(boundDeviceItem);

            }
        }

        if (deviceInfo.hytlifeDevices != null && !deviceInfo.hytlifeDevices.isEmpty()) {
            for (DiscoveryResponse.Result device : deviceInfo.hytlifeDevices) {
                DiscoveredDeviceItem discoveredDeviceItem = DiscoveredDeviceItem.create(device);
                if (discoveredDeviceItem == null) {
                    continue;
                }
                items.add(discoveredDeviceItem);
            }
        }


        return items.isEmpty() ? null : items;
    }

    /**
     * An empty token stops the spinner and returns; otherwise an earlier request is disposed so
     * only the newest reply fills the lists.
     */
    private void loadDeviceList() {
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            setHomeRefreshing(false);
            return;
        }
        disposeDeviceList();
        deviceListSubscription = App.instance.fetchBindList(new DeviceCustomerbindlistRequest(token)).subscribe(this::onDeviceListLoaded, this::onDeviceListError);
    }

    /**
     * One reply fills both the home list and the speaker list, and only then are the device
     * streams requested.
     */
    private void onDeviceListLoaded(XiaoFeiRsdDeviceInfo deviceInfo) throws Exception {
        setHomeRefreshing(false);

        if (deviceInfo == null) {
            return;
        }

        homeAdapter.setNewData(buildHomeItems(deviceInfo));
        xiaofeiAdapter.setNewData(buildXiaofeiItems(deviceInfo));

        loadDeviceStreams();
    }

    /**
     * Failure only stops the spinner; the lists keep their rows.
     */
    private void onDeviceListError(Throwable e) throws Exception {
        setHomeRefreshing(false);
    }


    /**
     * The find list is filled once from FindDataProvider; only the mini player above it changes at
     * run time.
     */
    private void initFindView() {
        findView = findViewById(R.id.findView);
        curXiaoFeiNameText = findViewById(R.id.curXiaoFeiNameTv);
        curXiaoFeiTitleView = findViewById(R.id.curXiaoFeiTitleView);
        curXiaoFeiTitleView.setOnClickListener(this::onCurXiaofeiTitleClick);

        playNameText = findViewById(R.id.playNameTv);
        playerNameText = findViewById(R.id.playerNameTv);
        playIconView = findViewById(R.id.playIconIv);
        playControlView = findViewById(R.id.playControlIv);
        playControlView.setOnClickListener(this::onPlayControlClick);

        RecyclerView recyclerView = findViewById(R.id.findRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A picked entry opens the song list with its name, icon URL and id.
        findAdapter = new FindQuickAdapter(FindDataProvider.getInstance().buildItems()) {
            @Override
            public void onItemSelected(FindEntry item) {
                SongsListActivity.start(CenterActivity.this, item.name, item.iconUrl, item.id);
            }
        };
        recyclerView.setAdapter(findAdapter);

        findViewById(R.id.playerLayout).setOnClickListener(this::onPlayerLayoutClick);
    }

    private void onCurXiaofeiTitleClick(View view) {
        showDevicePicker();
    }

    /**
     * Mirrors the last shown player state; read by onPlayControlClick to pick stop or play.
     */
    private boolean musicPlaying;

    /**
     * Three cases: playing sends stop; not playing without a known music id sends resume; not
     * playing with a known id plays that id. Each reply goes through showMusicState, and the third
     * constructor argument is the callback's failure text.
     */
    private void onPlayControlClick(View view) {
        if (musicPlaying) {
            final String deviceId = App.instance.getSelectedDeviceId();
            if(TextUtils.isEmpty(deviceId)){
                return;
            }
            IFlyHome.INSTANCE.musicControlStop(deviceId, new IFlyHomeCallback(MusicControlState.class, null, "暂停播放失败") {
                @Override
                public void showDefToast(String msg) {
                    showShortToast(msg);
                }

                @Override
                public void onSuccess(Object response) {
                    onMusicState((MusicControlState) response);
                }

                public void onMusicState(MusicControlState musicControlState) {
                    showMusicState(deviceId, musicControlState);
                }
            });
        } else {
            final String deviceId = App.instance.getSelectedDeviceId();
            if(TextUtils.isEmpty(deviceId)){
                return;
            }
            MusicControlState musicControlState = App.instance.getMusicControlState();
            if (musicControlState == null || musicControlState.music == null || TextUtils.isEmpty(musicControlState.music.id)) {
                IFlyHome.INSTANCE.musicControlResume(deviceId, new IFlyHomeCallback(MusicControlState.class, null, "播放失败") {
                    @Override
                    public void showDefToast(String msg) {
                        showShortToast(msg);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        onMusicState((MusicControlState) response);
                    }

                    public void onMusicState(MusicControlState musicControlState) {
                        showMusicState(deviceId, musicControlState);
                    }
                });
                return;
            }

            IFlyHome.INSTANCE.musicControlPlay(deviceId, musicControlState.music.id, new IFlyHomeCallback(MusicControlState.class, null, "播放失败") {
                @Override
                public void showDefToast(String msg) {
                    showShortToast(msg);
                }

                @Override
                public void onSuccess(Object response) {
                    onMusicState((MusicControlState) response);
                }

                public void onMusicState(MusicControlState musicControlState) {
                    showMusicState(deviceId, musicControlState);
                }
            });
        }
    }

    /**
     * Opens the full player only when a speaker is selected.
     */
    private void onPlayerLayoutClick(View view) {
        if (TextUtils.isEmpty(App.instance.getSelectedDeviceId())) {
            return;
        }
        startActivity(new Intent(this, XiaoFeiPlayActivity.class));
    }

    /**
     * The my tab's menu is static: buildMyMenuItems supplies the rows, and the header row opens
     * the user info screen.
     */
    private void initMyView() {
        myView = findViewById(R.id.myView);

        RecyclerView recyclerView = findViewById(R.id.myRecyclerView);

        usernameText = findViewById(R.id.usernameTv);
        userIconView = findViewById(R.id.userIv);
        View topView = findViewById(R.id.topRL);
        topView.setOnClickListener(this::onUserHeaderClick);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        final MyQuickAdapter myAdapter = new MyQuickAdapter(buildMyMenuItems());
        recyclerView.setAdapter(myAdapter);

        // The listener reads items through the captured myAdapter rather than the adapter passed
        // to the lambda.
        myAdapter.setOnItemClickListener((baseAdapter, view, position) -> onMyItemClick(myAdapter, baseAdapter, view, position));
    }

    private void onUserHeaderClick(View view) {
        openUserInfo();
    }

    private void onMyItemClick(MyQuickAdapter myAdapter, BaseQuickAdapter baseQuickAdapter, View view, int position) {
        AdapterItem adapterItem = (AdapterItem) myAdapter.getItem(position);
        if (adapterItem == null) {
            return;
        }
        // Only MyMenuItem items act; their extra is the menu code for onMyMenuSelected.
        if (!(adapterItem instanceof MyMenuItem)) {
            return;
        }
        onMyMenuSelected(((MyMenuItem) adapterItem).extra);
    }

    /**
     * Static entry so other screens can refresh the header; a no-op with no live instance.
     */
    public static void refreshUserInfo() {
        CenterActivity centerActivity = App.instance.findActivity(CenterActivity.class);
        if (centerActivity == null) {
            return;
        }
        centerActivity.updateUserInfo();
    }

    /**
     * Writes the display name and loads the avatar; an empty URL is passed to loadAvatar as null.
     */
    public void updateUserInfo() {
        String userName = getDisplayUserName();
        usernameText.setText(userName);
        String userIconUrl = App.instance.getUserIconUrl();
        if (TextUtils.isEmpty(userIconUrl)) {
            GlideImageLoader.getInstance().loadAvatar(this, null, userIconView);
        } else {
            GlideImageLoader.getInstance().loadAvatar(this, userIconUrl, userIconView);
        }
    }

    /**
     * Opens user info only after the login check passes.
     */
    private void openUserInfo() {
        if (checkLoginOrRedirect()) {
            return;
        }

        startActivity(new Intent(this, RsdUserInfoActivity.class));
    }

    /**
     * Codes 0 (skills) and 3 (about) open without the login check; codes 1, 2 and 4 need a
     * session, and any other code does nothing. Codes come from the extras set in
     * buildMyMenuItems.
     */
    private void onMyMenuSelected(int code) {
        if (code != 3 && code != 0) {
            if (checkLoginOrRedirect()) {
                return;
            }
        }

        switch (code) {
            case 0:
                XiaoFeiWebActivity.start(this, "skills");
                break;
            case 1:
                startActivity(new Intent(this, MusicCollectActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, PhoneBookActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case 4:
                startActivity(new Intent(this, ThridLoginAcitivy.class));
                break;
        }
    }

    /**
     * Row order differs from the codes: the about row, code 3, is last after third-party login,
     * code 4, so routing depends on the extra, not the position.
     */
    public List<AdapterItem> buildMyMenuItems() {
        List<AdapterItem> items = new ArrayList<AdapterItem>();
        items.add(new MyMenuItem("技能", R.drawable.rsd_center_my_skill, 0));
        items.add(new MyMenuItem("收藏", R.drawable.rsd_center_my_collect, 1));
        items.add(new SpacedMenuItem("同步通讯录", R.drawable.rsd_center_my_phone_book, 2));
        items.add(new SpacedMenuItem("第三方登录", R.drawable.rsd_center_my_thrid_login, 4));
        items.add(new SingleBottomMenuItem("关于", R.drawable.rsd_center_my_setting, 3));

        return items;
    }

    /**
     * Prefers the real name and falls back to the login name, which may itself be empty; null when
     * there is no logged-in user.
     */
    private String getDisplayUserName() {
        if (App.instance.loginResponse != null && App.instance.loginResponse.user != null) {
            String username = App.instance.loginResponse.user.getRealname();
            if (!TextUtils.isEmpty(username)) {
                return username;
            }
            return App.instance.loginResponse.user.getLoginname();
        }
        return null;
    }

    /**
     * Refreshes the header, then starts all three loads: bound list, speakers and discovery.
     */
    @Override
    public void onPrepare() {
        updateUserInfo();
        String userName = getDisplayUserName();
        usernameText.setText(userName);

        loadDeviceList();
        loadXiaofeiDevices();
        loadHomeDiscovery();
    }

    /**
     * Reloads only the speaker list.
     */
    @Override
    public void onConnected() {
        loadXiaofeiDevices();
    }

    /**
     * Reloads only the discovered devices.
     */
    @Override
    public void onLoginStateChanged() {
        loadHomeDiscovery();
    }

    /**
     * Drops the discovered rows only; bound devices stay until the next list load.
     */
    @Override
    public void onRefreshData() {
        if (homeAdapter != null) {
            homeAdapter.removeDiscoveredItems();
        }
    }

    /**
     * Builds two parallel lists, names shown and ids picked, in device order; defSelectedIndex
     * stays -1 when the selected id is not among them, and then no row is preselected.
     */
    private void showDevicePicker() {
        List<XiaoFeiRsdDevice> devices = App.instance.getXiaoFeiDevices();
        if (devices == null || devices.isEmpty()) {
            return;
        }

        String selectedDeviceId = App.instance.getSelectedDeviceId();

        List<String> items = new ArrayList<>();
        final List<String> deviceIds = new ArrayList<>();
        int defSelectedIndex = -1;

        int index = 0;
        for (XiaoFeiRsdDevice device : devices) {
            items.add(device.rsdDevice.deviceName);
            deviceIds.add(device.xiaofeiDevice.device_id);
            if (TextUtils.equals(selectedDeviceId, device.xiaofeiDevice.device_id)) {
                defSelectedIndex = index;
            }
            index++;
        }

        final ListPopupWindow listPop = new ListPopupWindow(CenterActivity.this);

        listPop.setAdapter(new ArrayAdapter<>(CenterActivity.this, android.R.layout.simple_list_item_single_choice, items));
        listPop.setWidth(ListPopupWindow.WRAP_CONTENT);
        listPop.setHeight(ListPopupWindow.WRAP_CONTENT);
        listPop.setAnchorView(curXiaoFeiTitleView);

        listPop.setModal(true);

        listPop.setOnItemClickListener((parent, view, position, id) -> onDevicePicked(deviceIds, listPop, parent, view, position, id));
        // Choice mode is set after show because ListPopupWindow creates its list view on show;
        // before that getListView returns null.
        listPop.show();
        if (listPop.getListView() != null) {
            Log.e("CenterActivity","mListPop.getListView() != null");

            listPop.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            Log.e("CenterActivity","mListPop.getListView() == null");
        }
        if (defSelectedIndex >= 0) {
            listPop.setSelection(defSelectedIndex);
        }
    }

    /**
     * position indexes deviceIds, which was built in the same order as the shown names; the choice
     * is stored in App and the popup closes, with no view updated here.
     */
    private static void onDevicePicked(List<String> deviceIds, ListPopupWindow listPop, AdapterView<?> parent, View view, int position, long id) {
        String deviceId = deviceIds.get(position);
        App.instance.selectDevice(deviceId);

        listPop.dismiss();
    }

    /**
     * Redraws the speaker title and mini player from App's current selection; with no selected
     * device the title shows the placeholder string and the player is cleared.
     */
    @Override
    public void onDisconnected() {
        XiaoFeiRsdDevice selectedDevice = App.instance.getSelectedDevice();
        if (selectedDevice == null) {
            curXiaoFeiNameText.setText(R.string.rsd_no_xiaofei_device);
            showMusicState(null, null);
        } else {
            curXiaoFeiNameText.setText(selectedDevice.rsdDevice.deviceName);
            showMusicState(selectedDevice.xiaofeiDevice.device_id, App.instance.getMusicControlState());
            // Restarts the request only while the find tab is visible and the activity resumed,
            // the same rule as scheduleNextPoll.
            if (resumed && currentTab == 2) {
                requestMusicState();
            }
        }
    }

    /**
     * Resets the header and empties both device lists, then disposes every request subscription;
     * the launch timer and relogin dialog are left as they are.
     */
    @Override
    public void onReset() {
        usernameText.setText("未登录");
        GlideImageLoader.getInstance().loadDefaultAvatar(this, userIconView);
        if (xiaofeiAdapter != null) {
            xiaofeiAdapter.setNewData(null);
        }
        if (homeAdapter != null) {
            homeAdapter.setNewData(null);
        }
        disposeDeviceRefresh();
        disposeDeviceList();
        disposeDiscovery();
        disposeMusicPoll();
        disposeHytlifeControl();
        disposeDeviceControl();
        disposeStreams();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so a cancelled login or add flow reloads
        // nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 1: after the iFLYOS sign-in the speakers reload; 2: after an added device the bind list.
        switch (requestCode) {
            case 1:
                loadXiaofeiDevices();
                break;
            case 2:
                loadDeviceList();
                break;
        }
    }

    /**
     * At most one relogin dialog is kept; showRepeatLoginDialog closes the previous one first.
     */
    private AlertDialog repeatLoginDialog;

    /**
     * otherPhone picks the message: signed in on another phone, or access expired.
     */
    public void showRepeatLogin(boolean otherPhone) {
        showRepeatLoginDialog(otherPhone);
    }

    /**
     * The field is cleared even when the dialog was not showing, so a stale reference is never
     * reused.
     */
    public void dismissRepeatLoginDialog() {
        Log.e("CenterActivity", "dismissRepeatLoginDailog");
        if (repeatLoginDialog != null && repeatLoginDialog.isShowing()) {
            repeatLoginDialog.dismiss();

        }
        repeatLoginDialog = null;
    }

    /**
     * Not cancelable, so the user must pick relogin or password recovery; each button starts its
     * screen on top of this one.
     */
    private void showRepeatLoginDialog(boolean otherPhone) {
        dismissRepeatLoginDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(CenterActivity.this);
        repeatLoginDialog = builder.setMessage(otherPhone ? "您的账号在其他手机登录" : "访问过期,重新登录")
                .setCancelable(false)
                .setPositiveButton("重新登录", this::onReloginClick)
                .setNegativeButton("找回密码", this::onForgetPasswordClick)
                .create();
        repeatLoginDialog.show();
        Log.e("CenterActivity", "showRepeatLoginDailog");

    }

    /**
     * Opens the login screen; this activity stays underneath.
     */
    private void onReloginClick(DialogInterface dialog, int which) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Opens password recovery; this activity stays underneath.
     */
    private void onForgetPasswordClick(DialogInterface dialog, int which) {
        startActivity(new Intent(this, ForgetPwdActivity.class));
    }
}
