/*
 * Holds the app-wide session and device state in one Application object and drives the flows that
 * fill and clear it. A login enters through onLogin, which opens the websocket, binds the push
 * client id, and starts a token chain: tertokenG, then a refresh-token exchange, then tertokenS
 * when the refresh token changes. Device lists from two sources (IFlyHome user devices and the
 * cloud bind list) are merged into xiaoFeiRsdDevices, and selectedDevice is kept pointing into
 * that list. Websocket pushes and stream queries write per-feed values into streamValues.
 * Activities are tracked through lifecycle callbacks so that session changes can be broadcast to
 * every live BaseActivity. Most callbacks are moved to the main thread, so the shared maps and
 * lists are read and written there.
 */
package rsd.ui;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.IFlyHomeLogoutCallback;
import com.iflytek.home.sdk.callback.ResponseCallback;
import com.brarevo.http.cache.api.CloudApi;
import com.brarevo.http.cache.api.DeviceApi;
import com.brarevo.http.api.DeviceQueryApi;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.BindOpenidRequest;
import com.brarevo.http.entity.DeviceCustomerbindlistRequest;
import com.brarevo.http.entity.DeviceCustomerbindlistResponse;
import com.brarevo.http.entity.DeviceDisbindRequest;
import com.brarevo.http.entity.DeviceDisbindResponse;
import com.brarevo.http.entity.GetDeviceStreamResponse;
import com.brarevo.http.entity.GetVirtualDevListRequest;
import com.brarevo.http.entity.GetVirtualDevListResponse;
import com.brarevo.http.entity.LoginResponse;
import com.brarevo.http.entity.TertokenData;
import com.brarevo.http.entity.TertokenGResponse;
import com.brarevo.http.entity.TertokenSRequest;
import com.brarevo.http.entity.User;
import com.brarevo.http.entity.VirtualDeviceInfo;
import com.brarevo.ws.event.SocketEvent;
import com.brarevo.ws.client.SocketClient;
import com.brarevo.ws.entity.TransmissionStateMessage;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rsd.account.AccountHelper;
import rsd.account.RsdHttpManager;
import rsd.account.LoggingInterceptor;
import rsd.auth.AuthHttpManager;
import rsd.contact.http.ContactHttpManager;
import rsd.contact.http.api.ContactApi;
import rsd.hytlife.http.HttpManager;
import rsd.hytlife.http.api.HytlifeApi;
import rsd.hytlife.entity.DiscoveryRequest;
import rsd.hytlife.entity.DiscoveryResponse;
import rsd.hytlife.entity.GetRefreshTokenResponse;
import rsd.ui.activity.BaseActivity;
import rsd.ui.activity.CenterActivity;
import rsd.version.ProductConstants;
import rsd.version.ProductModel;
import rsd.xiaofei.entity.IFlyHomeCallback;
import rsd.xiaofei.entity.MusicControlState;
import rsd.xiaofei.entity.XiaoFeiDeleteDevice;
import rsd.xiaofei.entity.XiaoFeiRsdDevice;
import rsd.xiaofei.entity.XiaoFeiRsdDeviceInfo;
import rsd.xiaofei.entity.XiaofeiDevices;

/**
 * Process-wide state holder; onCreate must have run before any static accessor is used, since they
 * all go through instance.
 */
public class App extends Application {

    /**
     * Assigned in onCreate; DeviceManager, DeviceStateCache and requestTertoken reach the app
     * through this field.
     */
    public static App instance;

    public boolean initialized = true;

    /********** SERVER *****************************************************************************/

    public RsdHttpManager httpManager;
    /**
     * The four network fields below are all built once in initServices and are not replaced
     * afterwards.
     */
    public ContactHttpManager contactManager;
    public HttpManager hytlifeManager;
    public String baseUrl;

    public String wsUrl;
    /**
     * Opened per login by subscribeWsInfo; the subscription, not the client, is what clearSession
     * disposes.
     */
    public SocketClient wsManager;

    /********** AUTHORIZATION **********************************************************************/

    public LoginResponse loginResponse;
    /**
     * Package-private handle for the tertokenS upload started by requestTertoken; cancelled before
     * each new upload and in clearSession.
     */
    io.reactivex.disposables.Disposable tokenSubscription;
    /**
     * Access token from the refresh-token exchange; null until onRefreshTokenResponse succeeds and
     * again after clearSession or clearRsdToken.
     */
    private String rsdToken;
    private io.reactivex.disposables.Disposable tokenGSubscription;
    private io.reactivex.disposables.Disposable refreshTokenSubscription;

    /********** WEBSOCKET DATA *********************************************************************/

    private io.reactivex.disposables.Disposable wsSubscription;

    /********** WEBSOCKET LISTENER *****************************************************************/

    private Set<TransmissionListener> transmissionListeners = new ArraySet<>();

    /********** DEVICES ****************************************************************************/

    private List<DeviceCustomerbindlistResponse.Result> bindList;
    /**
     * Merged view rebuilt by XiaoFeiRsdDevice.getXiaoFeiRsdDevices whenever userDevices or
     * bindList is replaced; selectedDevice must be an element of it or null.
     */
    private List<XiaoFeiRsdDevice> xiaoFeiRsdDevices;
    /**
     * Kept consistent with xiaoFeiRsdDevices by selectDevice and ensureSelectedDevice, which
     * notify activities whenever it changes.
     */
    private XiaoFeiRsdDevice selectedDevice;
    /**
     * Last successful discovery result; replaced whole by onDiscovery and cleared by clearRsdToken
     * and clearSession.
     */
    private List<DiscoveryResponse.Result> discoveredDevices;

    /**
     * Only set for the selected device; notifyDeviceChanged(true) clears it so a new selection
     * never shows the old device's state.
     */
    private MusicControlState musicControlState;

    /**
     * Creates the per-feed map on the first key for a feed, otherwise updates the existing
     * StreamValue in place. Example: setStreamValue(7, "power1", "1", t, null) on an empty cache
     * creates map 7 holding one entry; a second call with "0" mutates that same object, so anyone
     * holding it sees "0".
     */
    public void setStreamValue(long feedId, String key, String value, String time, String timeZone) {
        Map<String, StreamValue> map = streamValues.get(feedId);
        if (map == null) {
            Map<String, StreamValue> deviceValues = new ArrayMap<>();
            deviceValues.put(key, new StreamValue(feedId, key, value, time, timeZone));
            streamValues.put(feedId, deviceValues);
        } else {
            StreamValue streamValue = map.get(key);
            if (streamValue == null) {
                map.put(key, new StreamValue(feedId, key, value, time, timeZone));
            } else {
                streamValue.update(feedId, key, value, time, timeZone);
            }
        }
    }

    /**
     * An empty or null key returns null before the feed is looked up; a feed or key never stored
     * also gives null.
     */
    public StreamValue getStreamValue(long feedId, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Map<String, StreamValue> map = streamValues.get(feedId);
        return map == null ? null : map.get(key);
    }

    /**
     * Raw device list parsed from IFlyHome in onUserDevices; removeUserDevice edits it in place.
     */
    private List<XiaofeiDevices.UserDevice> userDevices;

    /**
     * Two-level cache: feedId to (stream key to latest value); filled from websocket pushes,
     * device stream queries and online state, emptied in clearSession.
     */
    private LongSparseArray<Map<String, StreamValue>> streamValues = new LongSparseArray<>();

    /**
     * Keyed by the request's deviceid; a successful empty reply removes the key, so a missing key
     * means none or never fetched.
     */
    public Map<String, List<VirtualDeviceInfo>> virtualDevices = new ArrayMap<>();

    /**
     * Nested map deviceId to remoteId to stored object; only putRemote writes it and clearSession
     * empties it.
     */
    private Map<String, Map<String, com.hzy.tvmao.b_2>> irRemotes = new ArrayMap<>();

    /**
     * Returns null when either id is empty or nothing is stored under the pair.
     */
    public com.hzy.tvmao.b_2 getRemote(String deviceId, String remoteId) {
        if (TextUtils.isEmpty(remoteId) || TextUtils.isEmpty(deviceId)) {
            return null;
        }
        Map<String, com.hzy.tvmao.b_2> remotes = irRemotes.get(deviceId);
        if (remotes == null) {
            return null;
        } else {
            return remotes.get(remoteId);
        }
    }

    /**
     * A null object or an empty id is silently ignored; an existing entry under the same pair is
     * overwritten.
     */
    public void putRemote(String deviceId, String remoteId, com.hzy.tvmao.b_2 b) {
        if (b == null || TextUtils.isEmpty(remoteId) || TextUtils.isEmpty(deviceId)) {
            return;
        }
        Map<String, com.hzy.tvmao.b_2> remotes = irRemotes.get(deviceId);
        if (remotes == null) {
            remotes = new ArrayMap<>();
            remotes.put(remoteId, b);
            irRemotes.put(deviceId, remotes);
        } else {
            remotes.put(remoteId, b);
        }
    }

    /**
     * Matches by name, not id; false for empty arguments or an unknown device.
     */
    public boolean hasVirtualDevice(String deviceId, String name) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(name)) {
            return false;
        }
        List<VirtualDeviceInfo> virtualDeviceInfos = virtualDevices.get(deviceId);
        if (virtualDeviceInfos == null || virtualDeviceInfos.isEmpty()) {
            return false;
        }
        for (VirtualDeviceInfo virtualDeviceInfo : virtualDeviceInfos) {
            if (TextUtils.equals(virtualDeviceInfo.name, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only deviceId is checked for emptiness; a null id still runs the scan and matches an entry
     * whose id is also null, since TextUtils.equals treats two nulls as equal.
     */
    public VirtualDeviceInfo findVirtualDevice(String deviceId, String id) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        List<VirtualDeviceInfo> virtualDeviceInfos = virtualDevices.get(deviceId);
        if (virtualDeviceInfos == null || virtualDeviceInfos.isEmpty()) {
            return null;
        }
        for (VirtualDeviceInfo virtualDeviceInfo : virtualDeviceInfos) {
            if (virtualDeviceInfo != null && TextUtils.equals(id, virtualDeviceInfo.id)) {
                return virtualDeviceInfo;
            }
        }
        return null;
    }

    /**
     * Nothing is requested until the caller subscribes; the cache update in doOnNext runs on the
     * main thread because it sits after observeOn.
     */
    public Observable<GetVirtualDevListResponse> fetchVirtualDevList(GetVirtualDevListRequest request) {
        return getCloudApi().getVirtualDevList(request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(response -> onVirtualDevList(request, response));
    }

    /**
     * Failed responses leave the cached list untouched; a successful empty or null list drops the
     * device's entry.
     */
    private void onVirtualDevList(GetVirtualDevListRequest request, GetVirtualDevListResponse response) throws Exception {
        if (!response.isSuccess()) {
            return;
        }
        if (response.resultlist != null && !response.resultlist.isEmpty()) {
            virtualDevices.put(request.deviceid, response.resultlist);
        } else {
            virtualDevices.remove(request.deviceid);
        }
    }

    /**
     * Push client id set by setClientId; combined with the login token in bindOpenid.
     */
    private String clientId;

    /********** LIFE CYCLE *************************************************************************/

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the secondary dex files are installed before any code from them
        // can load.
        super.attachBaseContext(base);
        // Enable MultiDex Support
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the callbacks and services are set up so anything they trigger can
        // already use instance.
        instance = this;

        registerActivityCallbacks();
        initServices();

        initialized = true;
    }

    /********** CLIENT ID **************************************************************************/

    public void setClientId(String clientId) {
        // Binding needs both this id and a login token, and onLogin calls bindOpenid too, so
        // whichever of the two arrives last performs the bind.
        this.clientId = clientId;
        bindOpenid();
    }

    private io.reactivex.disposables.Disposable bindOpenidSubscription;

    /**
     * Disposes and forgets the pending bind; a null or already disposed handle is left as it is.
     */
    private void cancelBindOpenid() {
        if (bindOpenidSubscription == null || bindOpenidSubscription.isDisposed()) {
            return;
        }
        bindOpenidSubscription.dispose();
        bindOpenidSubscription = null;
    }

    private void bindOpenid() {
        // Captured so the response handler can tell whether the client id or token changed while
        // the request was in flight.
        final String cid = clientId;
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        final String token = getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // Cancelled only after both values are known to be present, so an early return keeps a
        // bind already in progress.
        cancelBindOpenid();
        BindOpenidRequest bindOpenidRequest = new BindOpenidRequest(
                token, cid, "1");
        bindOpenidSubscription = getCloudApi().bindOpenid(bindOpenidRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> onBindOpenidResponse(cid, token, baseResponse),
                        App::onBindOpenidError);
    }

    /**
     * A failed response logs its code and message; a successful one logs which message depends on
     * whether clientId and the login token still equal the values sent.
     */
    private void onBindOpenidResponse(String cid, String token, BaseResponse baseResponse) throws Exception {
        if (baseResponse.isSuccess()) {
            String currentToken = getToken();
            if (!(TextUtils.equals(clientId, cid) && TextUtils.equals(token, currentToken))) {
                Log.e("App", "bindOpenid Failure");
            } else {
                Log.e("App", "bindOpenid  Success TextUtils.equals(clientid, cid) && TextUtils.equals(token, rsdToken)");
            }
        } else {
            Log.e("App", "bindOpenid Failure code = " + baseResponse.code + ", msg = " + baseResponse.msg);
        }
    }

    /**
     * Network or parse errors are only logged; there is no retry.
     */
    private static void onBindOpenidError(Throwable throwable) throws Exception {
        Log.e("App", "bindOpenid", throwable);
    }

    /********** SERVER *****************************************************************************/

    private void initServices() {
        // Cloud base URL comes from a system property with a fixed fallback; getUserIconUrl also
        // prefixes icon paths with it.
        baseUrl = System.getProperty("rsd.cloud.url", "https://server.example:9283");
        final com.google.gson.Gson gson = getGson();
        // Every response body seen by the interceptor is parsed as BaseResponse to spot an
        // invalid-token reply on any request, not only on login calls.
        httpManager = new RsdHttpManager(baseUrl, gson, getCacheDir(), new LoggingInterceptor(App::logHttpError) {
            @Override
            public void onResponseBody(String token, String bodyString) {
                if (TextUtils.isEmpty(bodyString)) {
                    return;
                }
                BaseResponse baseResponse = getGson().fromJson(bodyString,  BaseResponse.class);
                if (baseResponse == null) {
                    return;
                }
                // The interceptor runs on the network thread, so the logout is moved to the main
                // thread where activities and session fields are touched.
                if (baseResponse.tokenInValid()) {
                    Observable.just(token)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(this::handleTokenInvalid, this::handleTokenError);
                }
            }

            private void handleTokenInvalid(String token) throws Exception {
                onTokenInvalid(token);
            }

            // Errors from that hop are dropped.
            private void handleTokenError(Throwable error) throws Exception {

            }
        }.setLevel(LoggingInterceptor.Level.BODY));

        contactManager = new ContactHttpManager(gson);

        hytlifeManager = new HttpManager(gson);

        // Websocket URL comes from a system property with a fixed fallback.
        wsUrl = System.getProperty("rsd.ws.url", "ws://server.example:3014/ws");
        wsManager = new SocketClient(gson, wsUrl) {
            @Override
            public void waitBeforeRetry(long delay) {
                // Blocks whichever thread the client calls this on for the whole retry delay.
                SystemClock.sleep(delay);
            }

            // Socket events are delivered on the main thread, so onWsEvent may update caches and
            // call activity code directly.
            @Override
            public Scheduler getScheduler() {
                return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
            }

            @Override
            public void logMessage(String message) {
                Log.e("rsdWsManager", message);
            }

            @Override
            public void logError(String error, Throwable throwable) {
                Log.e("rsdWsManager", error, throwable);
            }
        };
    }

    /**
     * The token argument is not compared with the current one; the isLoggedIn check makes several
     * invalid-token replies in a row log out only once, because clearSession nulls loginResponse.
     */
    public void onTokenInvalid(String token) {
        if (!isLoggedIn()) {
            return;
        }
        logout(false);
    }

    private static void logHttpError(String error) {
        Log.e("RsdHttpManager", error);
    }

    private void cancelWsSubscription() {
        if (wsSubscription == null || wsSubscription.isDisposed()) {
            return;
        }
        wsSubscription.dispose();
        wsSubscription = null;
    }

    /**
     * Any earlier connection is disposed first, even when there is no token and no new one is
     * opened.
     */
    private void subscribeWsInfo() {
        cancelWsSubscription();

        final String token = getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // The 60-second value is passed straight to SocketClient.connect together with the login
        // token.
        wsSubscription = wsManager.connect(token, 60L, TimeUnit.SECONDS)
                .subscribe(this::onWsEvent, App::onWsError);
    }

    /**
     * Only TransmissionStateMessage payloads are handled; other event types are just logged.
     */
    private void onWsEvent(SocketEvent socketEvent) throws Exception {
        Log.e("rsdWsManager", "wsInfo.message = " + socketEvent.data);
        if (socketEvent.data != null) {
            if (socketEvent.data instanceof TransmissionStateMessage) {
                TransmissionStateMessage transmissionMessage = (TransmissionStateMessage) socketEvent.data;
                boolean switchReported = applyTransmissionState(transmissionMessage);
                // The home list is refreshed only when a switch or power stream was part of the
                // message.
                if (switchReported) {
                    CenterActivity.refreshHomeAdapter();
                }
                // Listeners run after the cache is written, so they can read the new values
                // through getStreamValue.
                notifyTransmissionListeners(transmissionMessage);
            }
        }
    }

    /**
     * Socket errors are ignored here, and after an error this subscription receives no more events
     * until subscribeWsInfo runs again.
     */
    private static void onWsError(Throwable throwable) throws Exception {
    }

    /**
     * Held in an ArraySet, so adding the same listener twice keeps one entry; clearSession removes
     * all listeners.
     */
    public void addTransmissionListener(TransmissionListener listener) {
        transmissionListeners.add(listener);
    }

    public void removeTransmissionListener(TransmissionListener listener) {
        transmissionListeners.remove(listener);
    }

    private void notifyTransmissionListeners(TransmissionStateMessage message) {
        for (TransmissionListener listener : transmissionListeners) {
            listener.call(message);
        }
    }

    // Stores every datapoint; returns true if a plug seat or power stream was reported
    private boolean applyTransmissionState(TransmissionStateMessage message) {
        // A message missing its streams or its device is dropped whole and reports no switch
        // change.
        boolean isDataAndDeviceNotNull = message != null && message.data != null
                && message.data.streams != null && message.data.device != null;
        if (!isDataAndDeviceNotNull) {
            return false;
        }
        boolean switchReported = false;

        // All streams in the message are stored under this one feed id.
        final long feedId = message.data.device.feed_id;
        for (TransmissionStateMessage.Streams streams : message.data.streams) {
            // Streams without an id or datapoints are skipped, as are null datapoints below.
            if (streams == null || TextUtils.isEmpty(streams.stream_id) || streams.datapoints == null) {
                continue;
            }
            for (TransmissionStateMessage.Datapoints datapoints : streams.datapoints) {
                if (datapoints == null) {
                    continue;
                }
                // Every datapoint is written, so with several points per stream the last one in
                // the list is what the cache keeps; the time zone is stored as null.
                setStreamValue(feedId, streams.stream_id, datapoints.value, datapoints.at, null);
                // Once one of the four switch-type stream ids has been seen the flag stays true;
                // e.g. streams "temp" then "power2" gives true, "temp" alone gives false.
                if (!switchReported) {
                    switchReported = TextUtils.equals("plugseat1", streams.stream_id)
                            || TextUtils.equals("power1", streams.stream_id)
                            || TextUtils.equals("power2", streams.stream_id)
                            || TextUtils.equals("power3", streams.stream_id);
                }
            }
        }
        return switchReported;
    }

    /********** SERVER *****************************************************************************/

    public HytlifeApi getHytlifeApi() {
        // The getters below hand out the Retrofit services held by the managers built in
        // initServices.
        return hytlifeManager.api;
    }

    public DeviceQueryApi getHttpApi() {
        return httpManager.apiService;
    }

    public DeviceApi getHttpService() {
        return httpManager.deviceApi;
    }

    public CloudApi getCloudApi() {
        return httpManager.cloudApi;
    }

    public ContactApi getContactApi() {
        return contactManager.api;
    }

    /********** ACTIVITY STATE *********************************************************************/

    private List<Activity> activities = new ArrayList<>();

    /**
     * Activities are tracked from creation to destruction, so the list can hold finishing ones;
     * the scans below skip or prune them with isActivityDead.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * Finishes every live activity and then empties the list in one step instead of removing
     * entries during the loop.
     */
    public void finishAllActivities() {
        if (activities == null || activities.isEmpty()) {
            return;
        }
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            Activity activity = activities.get(i);
            if (activity == null || isActivityDead(activity)) {
                continue;
            }
            activity.finish();
        }
        activities.clear();
    }

    /**
     * Dead entries are pruned and entries of the given class are finished and removed; i and size
     * step back after each removal so the element shifted into slot i is not skipped.
     */
    public void finishActivities(Class<? extends Activity> activityClass) {
        if (activities == null || activities.isEmpty()) {
            return;
        }

        int size = activities.size();
        for (int i = 0; i < size; i++) {
            Activity activity = activities.get(i);
            if (activity == null) {
                continue;
            }
            if (isActivityDead(activity)) {
                activities.remove(activity);
                i--;
                size--;
            } else if (activityClass.isInstance(activity)) {
                activity.finish();
                activities.remove(activity);
                i--;
                size--;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T findActivity(Class<T> activityClass) {
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            Activity activity = activities.get(i);
            if (activity == null) {
                continue;
            }
            if (isActivityDead(activity)) {
                activities.remove(activity);
                i--;
                size--;
            } else if (activityClass.isInstance(activity)) {
                return (T) activity;
            }
        }
        return null;
    }

    /**
     * isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely on isFinishing
     * alone.
     */
    public boolean isActivityDead(@NonNull Activity activity) {
        return activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed());
    }

    /********** AUTHORIZATION **********************************************************************/

    public boolean isLoggedIn() {
        // A login without a non-empty token counts as logged out, which is what onTokenInvalid and
        // every token request check.
        return loginResponse != null && !TextUtils.isEmpty(loginResponse.token);
    }

    public User getLoginUser() {
        return loginResponse == null ? null : loginResponse.user;
    }

    public String getUserIconUrl() {
        // The stored icon is a path that is appended to baseUrl, e.g. "/icons/u1.png" gives
        // baseUrl + "/icons/u1.png"; a missing user or empty icon gives null.
        if (instance.loginResponse == null || instance.loginResponse.user == null) {
            return null;
        }
        String icon = instance.loginResponse.user.getIcon();
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        return instance.baseUrl + icon;
    }

    public int getUserId() {
        // 0 is returned when no user is logged in.
        return loginResponse == null || loginResponse.user == null ? 0 : loginResponse.user.getId();
    }

    public String getToken() {
        return loginResponse == null ? null : loginResponse.token;
    }

    public String getLoginName() {
        return loginResponse == null || loginResponse.user == null ? null : loginResponse.user.getLoginname();
    }

    /**
     * The response is stored first because every step below reads the token through getToken.
     */
    public void onLogin(LoginResponse loginResponse) {
        this.loginResponse = loginResponse;

        // Activities get onPrepare before any network work starts.
        forEachBaseActivity(BaseActivity::onPrepare);

        // 重新检查鉴权
        AuthHttpManager.getInstance().checkAuth(getApplicationContext());

        // 链接ws
        subscribeWsInfo();
        // Runs after the token is set, which completes a bind that setClientId could not do
        // earlier.
        bindOpenid();

        // 拿tokenG
        requestTokenG();
    }

    private void cancelTokenGSubscription() {
        if (tokenGSubscription == null || tokenGSubscription.isDisposed()) {
            return;
        }
        tokenGSubscription.dispose();
        tokenGSubscription = null;
    }

    /**
     * First step of the token chain: tertokenG returns a JSON string whose hyt_token feeds
     * requestRefreshToken.
     */
    private void requestTokenG() {
        cancelTokenGSubscription();
        final String token = getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        tokenGSubscription = getHttpService().tertokenG(token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onTokenGResponse, App::onTokenGError);
    }

    /**
     * Each missing piece (failed call, empty tokenData, unparsable JSON, empty hyt_token) stops
     * the chain silently.
     */
    private void onTokenGResponse(TertokenGResponse response) throws Exception {
        if (!response.isSuccess()) {
            return;
        }
        String rsdTokenData = response.result.tokenData;
        if (TextUtils.isEmpty(rsdTokenData)) {
            return;
        }
        // tokenData is itself a JSON document inside the response and is decoded a second time.
        TertokenData tertokenData = getGson().fromJson(rsdTokenData, TertokenData.class);
        if (tertokenData == null || TextUtils.isEmpty(tertokenData.hyt_token)) {
            return;
        }
        requestRefreshToken(tertokenData.hyt_token);
    }

    /**
     * Errors end the chain with no retry and no log.
     */
    private static void onTokenGError(Throwable throwable) throws Exception {

    }

    private void cancelRefreshSubscription() {
        if (refreshTokenSubscription == null || refreshTokenSubscription.isDisposed()) {
            return;
        }
        refreshTokenSubscription.dispose();
        refreshTokenSubscription = null;
    }

    /**
     * Exchanges the stored refresh token for an access token; a newer request cancels one still
     * pending.
     */
    private void requestRefreshToken(final String refreshToken) {
        cancelRefreshSubscription();
        refreshTokenSubscription = getHytlifeApi().refreshToken(
                "application/x-www-form-urlencoded",
                "refresh_token", "YOUR_HYT_CLIENT_ID",
                "YOUR_HYT_CLIENT_SECRET",
                refreshToken)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> onRefreshTokenResponse(refreshToken, response), App::onRefreshTokenError);
    }

    /**
     * Both tokens must be present; otherwise rsdToken stays as it was.
     */
    private void onRefreshTokenResponse(String refreshToken, GetRefreshTokenResponse getRefreshTokenResponse) throws Exception {
        if (TextUtils.isEmpty(getRefreshTokenResponse.refresh_token)
                || TextUtils.isEmpty(getRefreshTokenResponse.access_token)) {
            return;
        }
        // Setting the token notifies every BaseActivity through onLoginStateChanged.
        setRsdToken(getRefreshTokenResponse.access_token);
        // Only a rotated refresh token is written back; if the server returned the same one there
        // is nothing to save.
        if (!TextUtils.equals(getRefreshTokenResponse.refresh_token, refreshToken)) {
            requestTertoken(getRefreshTokenResponse.refresh_token);
        }
    }


    private static void onRefreshTokenError(Throwable throwable) throws Exception {

    }

    private void cancelTokenSubscription() {
        if (tokenSubscription == null || tokenSubscription.isDisposed()) {
            return;
        }
        tokenSubscription.dispose();
        tokenSubscription = null;
    }

    /**
     * Saves the new refresh token on the server under the login token, so the next tertokenG
     * returns it.
     */
    private void requestTertoken(String refreshToken) {
        final String token = getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        cancelTokenSubscription();
        // 提交tokenData
        String tokenDataString = App.instance.getGson().toJson(new TertokenData(refreshToken));
        TertokenSRequest tSRequest = new TertokenSRequest(tokenDataString);
        tokenSubscription = getHttpService().tertokenS(token, tSRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(App::onTertokenResponse, App::onTertokenError);
    }

    /**
     * The save result is not checked.
     */
    private static void onTertokenResponse(BaseResponse baseResponse) throws Exception {

    }

    private static void onTertokenError(Throwable throwable) throws Exception {
    }

    /**
     * Tells live activities via onConnected and then repeats the auth check.
     */
    public void refreshAuthState() {
        forEachBaseActivity(BaseActivity::onConnected);

        // 重新check鉴权
        AuthHttpManager.getInstance().checkAuth(App.this.getApplicationContext());
    }

    /**
     * Clearing loginResponse first makes getToken return null, so any request started during the
     * cleanup stops at its token check.
     */
    public void clearSession() {
        loginResponse = null;

        cancelWsSubscription();
        cancelBindOpenid();

        // The IFlyHome logout result is only logged and does not stop the local cleanup.
        IFlyHome.INSTANCE.logout(new IFlyHomeLogoutCallback() {
            @Override
            public void onLogoutSuccess() {
                Log.e("App", "IFlyHome.INSTANCE.logout onLogoutSuccess");
            }

            @Override
            public void onLogoutFailed(Throwable throwable) {
                Log.e("App", "IFlyHome.INSTANCE.logout onLogoutFailed", throwable);
            }
        });

        userDevices = null;

        bindList = null;
        xiaoFeiRsdDevices = null;
        rsdToken = null;

        discoveredDevices = null;

        // All three token-chain requests are cancelled so a late reply cannot set rsdToken after
        // logout.
        cancelTokenGSubscription();
        cancelRefreshSubscription();
        cancelTokenSubscription();

        selectedDevice = null;
        musicControlState = null;
        streamValues.clear();
        virtualDevices.clear();
        irRemotes.clear();

        // Listeners are dropped on logout, so screens must add theirs again for the next session.
        transmissionListeners.clear();

        // 清空auth 验证
        AuthHttpManager.getInstance().clearAuthRsdPhone(getApplicationContext());
        AccountHelper.clearPassword(getApplicationContext());

        // Activities are told last, after all state they might read has been reset.
        forEachBaseActivity(BaseActivity::onReset);
    }

    /********** RSD ********************************************************************************/

    public boolean hasRsdToken() {
        // True only after a successful refresh-token exchange in this session.
        return !TextUtils.isEmpty(rsdToken);
    }

    public String getRsdToken() {
        return rsdToken;
    }

    public void setRsdToken(String token) {
        rsdToken = token;
        forEachBaseActivity(BaseActivity::onLoginStateChanged);
    }

    /**
     * Unlike clearSession, keeps the login and device lists and only drops the access token and
     * discovery results.
     */
    public void clearRsdToken() {
        rsdToken = null;
        discoveredDevices = null;

        forEachBaseActivity(BaseActivity::onRefreshData);
    }

    /**
     * Clears the session, then walks the activity list from the end so removals never shift
     * entries not yet visited.
     */
    public void logout(boolean afterDeviceUnbinded) {
        clearSession();
        if (activities == null || activities.isEmpty()) {
            return;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity == null) {
                continue;
            }
            if (isActivityDead(activity)) {
                activities.remove(activity);
            } else if (activity instanceof CenterActivity) {
                ((CenterActivity) activity).showRepeatLogin(afterDeviceUnbinded);
            } else {
                activity.finish();
                activities.remove(activity);
            }
        }
    }

    /**
     * Callback used by forEachBaseActivity.
     */
    public interface ActivityAction {
        void call(BaseActivity baseActivity);
    }

    /**
     * Applies the action to every live BaseActivity in creation order, pruning dead entries as it
     * goes.
     */
    public void forEachBaseActivity(ActivityAction action) {
        if (activities == null || activities.isEmpty()) {
            return;
        }
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            Activity activity = activities.get(i);
            if (activity == null) {
                continue;
            }
            if (isActivityDead(activity)) {
                activities.remove(activity);
                i--;
                size--;
            } else if (activity instanceof BaseActivity) {
                action.call((BaseActivity) activity);
            }
        }
    }

    com.google.gson.Gson gson;

    /**
     * Created lazily on first use; initServices calls it first so the shared instance exists
     * before any request.
     */
    public com.google.gson.Gson getGson() {
        if (gson == null) {
            gson = new com.google.gson.Gson();
        }
        return gson;
    }

    /**
     * Looks only in the last discovery result; null when no discovery succeeded this session.
     */
    public DiscoveryResponse.Result findDiscoveredDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        if (discoveredDevices == null || discoveredDevices.isEmpty()) {
            return null;
        }

        for (DiscoveryResponse.Result result : discoveredDevices) {
            if (result != null && TextUtils.equals(deviceId, result.deviceId)) {
                return result;
            }
        }
        return null;
    }

    /********** XIAOFEI DEVICES ********************************************************************/

    public XiaoFeiRsdDeviceInfo getDeviceInfo() {
        // Snapshot wrapper over the four current lists; it is what the device observables emit.
        return new XiaoFeiRsdDeviceInfo(userDevices, bindList, xiaoFeiRsdDevices, discoveredDevices);
    }

    public List<XiaoFeiRsdDevice> getXiaoFeiDevices() {
        return xiaoFeiRsdDevices;
    }

    public MusicControlState getMusicControlState() {
        return musicControlState;
    }

    /**
     * State for any device other than the selected one is rejected with null and not stored.
     */
    public MusicControlState setMusicControlState(String deviceId, MusicControlState musicControlState) {
        if (selectedDevice == null) {
            return null;
        }
        if (TextUtils.equals(deviceId, selectedDevice.xiaofeiDevice.device_id)) {
            this.musicControlState = musicControlState;
            return musicControlState;
        }
        return null;
    }

    /**
     * Switching to a listed device keeps musicControlState; an empty list clears the selection and
     * the state.
     */
    public void selectDevice(String deviceId) {
        if (xiaoFeiRsdDevices == null || xiaoFeiRsdDevices.isEmpty()) {
            selectedDevice = null;
            notifyDeviceChanged(true);
            return;
        }

        for (XiaoFeiRsdDevice device : xiaoFeiRsdDevices) {
            if (TextUtils.equals(deviceId, device.xiaofeiDevice.device_id)) {
                selectedDevice = device;
                notifyDeviceChanged(false);
                return;
            }
        }

        // An id that is not listed changes nothing when a device is already selected; only an
        // empty selection falls back to the first device.
        if (selectedDevice == null) {
            selectedDevice = xiaoFeiRsdDevices.get(0);
            notifyDeviceChanged(true);
        }
    }

    /**
     * Called after every rebuild of xiaoFeiRsdDevices so selectedDevice never points outside the
     * current list.
     */
    public void ensureSelectedDevice() {
        if (xiaoFeiRsdDevices == null || xiaoFeiRsdDevices.isEmpty()) {
            if (selectedDevice != null) {
                selectedDevice = null;
                notifyDeviceChanged(true);
            }
            return;
        }

        if (selectedDevice == null) {
            selectedDevice = xiaoFeiRsdDevices.get(0);
            notifyDeviceChanged(true);
            return;
        }

        String deviceId = selectedDevice.xiaofeiDevice.device_id;
        for (XiaoFeiRsdDevice device : xiaoFeiRsdDevices) {
            if (TextUtils.equals(deviceId, device.xiaofeiDevice.device_id)) {
                // Same device id found as a new object after a rebuild: the reference is swapped
                // without clearing musicControlState.
                if (selectedDevice != device) {
                    selectedDevice = device;
                    notifyDeviceChanged(false);
                }
                return;
            }
        }

        // The selected device is no longer listed, so the first one takes its place.
        selectedDevice = xiaoFeiRsdDevices.get(0);
        notifyDeviceChanged(true);
    }

    /**
     * true means the selected device is gone or different, so the music state is discarded; every
     * live BaseActivity then gets onDisconnected.
     */
    private void notifyDeviceChanged(boolean devicesResetOrChanged) {
        if (devicesResetOrChanged) {
            musicControlState = null;
        }
        forEachBaseActivity(BaseActivity::onDisconnected);
    }

    public XiaoFeiRsdDevice getSelectedDevice() {
        return selectedDevice;
    }

    public String getSelectedDeviceId() {
        return selectedDevice == null ? null : selectedDevice.xiaofeiDevice.device_id;
    }

    /**
     * A null reply clears userDevices; the merged list is rebuilt with the current bindList either
     * way.
     */
    private XiaoFeiRsdDeviceInfo onUserDevices(XiaofeiDevices xiaofeiDevices) {
        userDevices = xiaofeiDevices == null ? null : xiaofeiDevices.user_devices;

        xiaoFeiRsdDevices = XiaoFeiRsdDevice.getXiaoFeiRsdDevices(userDevices, bindList);

        ensureSelectedDevice();

        return getDeviceInfo();
    }

    /**
     * A failed reply returns null and keeps all previous state.
     */
    private XiaoFeiRsdDeviceInfo onBindList(DeviceCustomerbindlistResponse deviceCustomerbindlistResponse) {
        if (deviceCustomerbindlistResponse == null || !deviceCustomerbindlistResponse.isSuccess()) {
            return null;
        }

        bindList = deviceCustomerbindlistResponse.resultlist;

        xiaoFeiRsdDevices = XiaoFeiRsdDevice.getXiaoFeiRsdDevices(userDevices, bindList);

        if (bindList != null && !bindList.isEmpty()) {
            for (DeviceCustomerbindlistResponse.Result result : bindList) {
                if (result == null) {
                    continue;
                }
                // Each bound device's online flag is written into the stream cache under its
                // feedId.
                setOnlineState(result.feedId, result.onLine);
            }
        }

        ensureSelectedDevice();

        return getDeviceInfo();
    }

    /**
     * Keeps feeds whose uuid maps to one of the four listed models; returns null rather than an
     * empty set when none match.
     */
    public Set<Long> getOnlineFeedIds() {
        if (bindList == null || bindList.isEmpty()) {
            return null;
        }

        Set<Long> result = new HashSet<>();
        for (DeviceCustomerbindlistResponse.Result bind : bindList) {
            if (bind == null) {
                continue;
            }
            ProductModel model = ProductModel.fromModelCode(bind.uuid);
            if (model != ProductModel.ATARW1A2
                    && model != ProductModel.ATARS1Aa && model != ProductModel.ATARS1Ab
                    && model != ProductModel.ATARS1Ac) {
                continue;
            }
            result.add(bind.feedId);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * The stream cache is updated in doOnNext on the main thread, before the caller's own handler
     * sees the response.
     */
    public Observable<GetDeviceStreamResponse> getDeviceStream(String token, long feedId) {
        return getCloudApi().getDeviceStream(String.valueOf(feedId), token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::onDeviceStreamResponse);
    }

    private void onDeviceStreamResponse(GetDeviceStreamResponse response) throws Exception {
        if (!response.isSuccess()) {
            return;
        }
        applyDeviceStream(response);
    }

    /**
     * A reply with no streams leaves the cache untouched, including the online flag.
     */
    public void applyDeviceStream(GetDeviceStreamResponse response) {
        if (response.result == null || response.result.streams == null || response.result.streams.isEmpty()) {
            return;
        }
        setOnlineState(response.result.feed_id, response.result.isOnline());
        for (GetDeviceStreamResponse.Stream stream : response.result.streams) {
            // Each stream's current value and time are written under the reply's feed_id with a
            // null time zone.
            setStreamValue(response.result.feed_id, stream.stream_id, stream.current_value, stream.at, null);
        }
    }

    /**
     * Unlike onBindList, this does not rebuild xiaoFeiRsdDevices or touch the selection.
     */
    private XiaoFeiRsdDeviceInfo onDiscovery(DiscoveryResponse discoveryResponse) {
        // 发现设备结果
        if (discoveryResponse == null || !discoveryResponse.isSuccess()) {
            return null;
        }
        discoveredDevices = discoveryResponse.result;
        return getDeviceInfo();
    }

    /**
     * Results go through onDiscovery, so a failed reply emits null.
     */
    public Observable<XiaoFeiRsdDeviceInfo> discover(String token, DiscoveryRequest request) {
        return getHytlifeApi().discoverDevices(token, request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::onDiscovery);
    }

    /**
     * Wraps the IFlyHome callback as an Observable; observeOn puts onUserDevices on the main
     * thread whatever thread the callback used.
     */
    public Observable<XiaoFeiRsdDeviceInfo> fetchUserDevices() {
        return Observable.create(this::requestUserDevices)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::onUserDevices);
    }

    /**
     * Emits exactly one parsed result and completes, or emits an error.
     */
    private void requestUserDevices(ObservableEmitter<XiaofeiDevices> callback) throws Exception {
        IFlyHome.INSTANCE.getUserDevices(new ResponseCallback() {
            @Override
            public void onResponse(Response<String> response) {
                Log.e("getUserDevices", "response = " + response.body());
                try {
                    // A JSON parse failure becomes an onError instead of escaping the SDK
                    // callback.
                    XiaofeiDevices xiaofeiDevices = getGson().fromJson(response.body(), XiaofeiDevices.class);
                    callback.onNext(xiaofeiDevices);
                    callback.onComplete();
                } catch (Exception throwable) {
                    Log.e("App", "", throwable);
                    callback.onError(throwable);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<String> call, Throwable t) {
                Log.e("getUserDevices", "", t);
                callback.onError(t);
            }
        });
    }

    public Observable<XiaoFeiRsdDeviceInfo> fetchBindList(DeviceCustomerbindlistRequest request) {
        return getCloudApi().deviceCustomerbindlist(request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::onBindList);
    }

    /**
     * The loop returns right after remove, so the for-each iterator is not advanced over the
     * changed list.
     */
    private void removeUserDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        if (userDevices == null || userDevices.isEmpty()) {
            return;
        }
        for (XiaofeiDevices.UserDevice device : userDevices) {
            if (TextUtils.equals(deviceId, device.device_id)) {
                userDevices.remove(device);
                return;
            }
        }
    }

    /**
     * Matches on deviceId and returns the removed entry; does not rebuild the merged list.
     */
    private DeviceCustomerbindlistResponse.Result removeBindDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        if (bindList == null || bindList.isEmpty()) {
            return null;
        }
        for (DeviceCustomerbindlistResponse.Result result : bindList) {
            if (TextUtils.equals(deviceId, result.deviceId)) {
                return bindList.remove(result) ? result : null;
            }
        }
        return null;
    }

    /**
     * Removing a device here does not update selectedDevice, even when it is the removed one.
     */
    private XiaoFeiRsdDevice removeXiaoFeiDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        if (xiaoFeiRsdDevices == null || xiaoFeiRsdDevices.isEmpty()) {
            return null;
        }
        for (XiaoFeiRsdDevice device : xiaoFeiRsdDevices) {
            if (TextUtils.equals(deviceId, device.xiaofeiDevice.device_id)) {
                return xiaoFeiRsdDevices.remove(device) ? device : null;
            }
        }
        return null;
    }

    /**
     * Matches on the bound-device id; if the selected device is removed, the selection is cleared
     * and ensureSelectedDevice picks the first remaining device.
     */
    private XiaoFeiRsdDevice removeRsdDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        if (xiaoFeiRsdDevices == null || xiaoFeiRsdDevices.isEmpty()) {
            return null;
        }
        for (XiaoFeiRsdDevice device : xiaoFeiRsdDevices) {
            if (TextUtils.equals(deviceId, device.rsdDevice.deviceId)) {
                if (xiaoFeiRsdDevices.remove(device)) {
                    if (device == selectedDevice) {
                        selectedDevice = null;
                        ensureSelectedDevice();
                    }
                    return device;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * On success the device is removed from the local lists before the caller's callback is
     * invoked.
     */
    public void deleteUserDevice(String deviceId, final ResponseCallback callback) {
        IFlyHome.INSTANCE.deleteUserDevice(deviceId, new IFlyHomeCallback(XiaoFeiDeleteDevice.class) {
            @Override
            public void onSuccess(Object response) {
                onDeviceDeleted((XiaoFeiDeleteDevice) response);
            }

            @Override
            public void onResponse(Response response) {
                // super runs first so the base class can decode the reply and call onSuccess.
                super.onResponse(response);
                if (callback != null) {
                    callback.onResponse(response);
                }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                super.onFailure(call, t);
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }

            @Override
            public void showDefToast(String errorMsg) {
            }

            // The home screen is notified only when the merged list actually held the device.
            private void onDeviceDeleted(XiaoFeiDeleteDevice response) {
                if (TextUtils.isEmpty(response.device_id)) {
                    return;
                }
                removeUserDevice(response.device_id);
                if (removeXiaoFeiDevice(response.device_id) != null) {
                    CenterActivity.notifyXiaofeiDeviceChanged(response.device_id);
                    CenterActivity.refreshXiaofei();
                }
            }
        });
    }

    /**
     * The local lists are edited in doOnNext on the main thread before the caller sees the
     * response.
     */
    public Observable<DeviceDisbindResponse> disbindDevice(final boolean isIRRemote, final String token, DeviceDisbindRequest param) {
        return getHttpService().deviceDisbind(token, param)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(response -> onDisbind(param, isIRRemote, response));
    }

    /**
     * Failed replies change nothing; a successful one removes the bind entry and, for IR remotes,
     * the merged device as well.
     */
    private void onDisbind(DeviceDisbindRequest param, boolean isIRRemote, DeviceDisbindResponse response) throws Exception {
        if (response.isSuccess()) {
            if (removeBindDevice(param.deviceId) != null) {
                CenterActivity.notifyHomeDeviceChanged(param.deviceId);
                CenterActivity.reloadDeviceList();
            }
            if (isIRRemote) {
                XiaoFeiRsdDevice device = removeRsdDevice(param.deviceId);
                if (device != null) {
                    CenterActivity.notifyXiaofeiDeviceChanged(device.xiaofeiDevice.device_id);
                    CenterActivity.refreshXiaofei();
                }
            }
        }
    }

    /**
     * Takes the second dot-separated part of the id, e.g. "x.5f3a.y" gives ATARWBA4.prefix +
     * "5f3a"; "x" or "x." gives null, since split drops trailing empty strings.
     */
    public String getUuidByXiaofeiDeviceId(String xiaofeiDeviceId) {
        Log.e("App", "getUUIDByXiaofeiDeviceId deviceId = " + xiaofeiDeviceId);
        if (TextUtils.isEmpty(xiaofeiDeviceId)) {
            return null;
        }
        // split takes a regular expression, so the dot is escaped to split on a literal dot.
        String[] split = xiaofeiDeviceId.split("\\.");
        if (split.length < 2 || TextUtils.isEmpty(split[1])) {
            Log.e("App", "getUUIDByXiaofeiDeviceId split.length < 2 || TextUtils.isEmpty(split[1])");
            return null;
        }
        return ProductModel.ATARWBA4.prefix + split[1];
    }

    /**
     * Null when the id has no usable second part or no bind entry carries that uuid.
     */
    public DeviceCustomerbindlistResponse.Result getRsdDeviceByXiaofeiDeviceId(String xiaofeiDeviceId) {
        String uuidByXiaofeiDeviceId = getUuidByXiaofeiDeviceId(xiaofeiDeviceId);
        Log.e("App", "getRsdDeviceByXiaofeiDeviceId uuid = " + uuidByXiaofeiDeviceId);
        if (TextUtils.isEmpty(uuidByXiaofeiDeviceId))
            return null;
        return findBindByUuid(uuidByXiaofeiDeviceId);
    }

    /**
     * First entry in the bind list with an exactly equal uuid.
     */
    public DeviceCustomerbindlistResponse.Result findBindByUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        if (bindList == null || bindList.isEmpty()) {
            return null;
        }
        for (DeviceCustomerbindlistResponse.Result result : bindList) {
            if (result == null) {
                continue;
            }
            if (TextUtils.equals(result.uuid, uuid)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Looks only in the raw IFlyHome list, not in the merged one.
     */
    public XiaofeiDevices.UserDevice findUserDevice(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        if (userDevices == null || userDevices.isEmpty()) {
            return null;
        }
        for (XiaofeiDevices.UserDevice device : userDevices) {
            if (device != null && TextUtils.equals(deviceId, device.device_id)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Online state is kept as stream "onLine" holding "1" or "0" with the default time and zone
     * constants.
     */
    public void setOnlineState(long feedId, boolean isOnline) {
        setStreamValue(feedId, "onLine",
                isOnline ? "1" : "0", ProductConstants.DEFAULT_TIME, ProductConstants.DEFAULT_TIME_ZONE);
    }

    /**
     * Feeds never seen give DEFAULT_ONLINE_VALUE instead of null.
     */
    public String getOnlineValue(long feedId) {
        StreamValue streamValue = getStreamValue(feedId, "onLine");
        return streamValue == null ? ProductConstants.DEFAULT_ONLINE_VALUE : streamValue.value;
    }

    public interface TransmissionListener {
        void call(TransmissionStateMessage message);
    }

    /**
     * Mutable cache entry; update overwrites every field so existing references see new values.
     */
    public static class StreamValue {

        public long feedId;
        public String key;
        public String value;
        public String time;
        public String timeZone;

        public StreamValue(long feedId, String key, String value, String time, String timeZone) {
            this.feedId = feedId;
            this.key = key;
            this.value = value;
            this.time = time;
            this.timeZone = timeZone;
        }

        public void update(long feedId, String key, String value, String time, String timeZone) {
            this.feedId = feedId;
            this.key = key;
            this.value = value;
            this.time = time;
            this.timeZone = timeZone;
        }
    }

    /**
     * Static faces of the device state that App holds, for the device screens.
     */
    public static class DeviceManager {
        /**
         * Static forwarders to instance for callers that do not hold the App object.
         */
        public static String getToken() {
            return instance.getToken();
        }

        public static DeviceCustomerbindlistResponse.Result findBindByUuid(String uuid) {
            return instance.findBindByUuid(uuid);
        }

        public static void addTransmissionListener(TransmissionListener listener) {
            instance.addTransmissionListener(listener);
        }

        public static void removeTransmissionListener(TransmissionListener listener) {
            instance.removeTransmissionListener(listener);
        }

        public static Observable<GetDeviceStreamResponse> getDeviceStream(String token, long feedId) {
            return instance.getDeviceStream(token, feedId);
        }

        public static Observable<DeviceDisbindResponse> disbindDevice(boolean isIRRemote, String token, DeviceDisbindRequest param) {
            return instance.disbindDevice(isIRRemote, token, param);
        }

        public static void setStreamValue(long feedId, String key, String value, String time, String timeZone) {
            instance.setStreamValue(feedId, key, value, time, timeZone);
        }

        public static StreamValue getStreamValue(long feedId, String key) {
            return instance.getStreamValue(feedId, key);
        }

        public static String getOnlineValue(long feedId) {
            return instance.getOnlineValue(feedId);
        }
    }

    /**
     * Read-only static view onto the same stream cache.
     */
    public static class DeviceStateCache {
        public static StreamValue getStreamValue(long feedId, String key) {
            return instance.getStreamValue(feedId, key);
        }

        public static String getOnlineValue(long feedId) {
            return instance.getOnlineValue(feedId);
        }
    }
}
