/*
 * Walks the user through candidate remote-code sets for one bound device, one set at a time, so
 * they can find the set the device responds to. The intent extras name the device and list the
 * candidate sets. The remote definitions for those sets are parsed from a bundled asset on a
 * background thread and kept for key lookup. currIndex (1-based) picks the candidate set: test
 * keys go through sendKey, which builds a code string, and then sendControl, which posts it to the
 * server. The confirmations are recorded as the selected states of the buttons on the front card
 * of a three-card stack, and that stack animates forward and back between sets. Once a set is
 * confirmed, the device-specific setup screen opens with request code 1, and an OK result from it
 * is passed back to this screen's caller.
 */
package rsd.ui.activity.kk;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirebex.smarthome.base.ui.widget.HasDrawableImageView;
import com.brirebex.smarthome.base.ui.widget.HasDrawableTextView;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.DeviceControlRequest;
import com.brarevo.http.entity.DeviceControlResponse;
import com.brarevo.http.entity.DeviceCustomerbindlistResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import infrared.CodeFormatter;
import infrared.RemoteParser;
import rsd.kk.entity.BrandRemoteRel;
import rsd.kk.entity.DeviceType;
import rsd.kk.entity.RemoteController;
import rsd.ui.App;
import rsd.ui.activity.BaseActivity;

/**
 * The Rx results are observed on the main thread, and the Handler is built on the main thread in
 * onCreate, so every callback that touches the counters, flags and pages below runs on the main
 * thread.
 */
public class KKDeviceMatchActivity extends BaseActivity {

    /**
     * With 1, confirming the first key alone finishes a set. With 2, the first key and then the
     * second key must both be confirmed. The field is static, so the value is shared by every
     * instance.
     */
    public static int matchType = 2;//1：全局确认，2：分步确认

    /**
     * Starts for a result, so the caller's onActivityResult sees RESULT_OK only after a set was
     * confirmed and the device screen returned OK. The order of brandRemoteRels decides the set
     * numbers shown as 1..n.
     */
    public static void start(Activity activity, String uuid, DeviceType devicetype, String cname, ArrayList<BrandRemoteRel> brandRemoteRels, int requestCode) {
        Intent intent = new Intent(activity, KKDeviceMatchActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("devicetype", devicetype);
        intent.putExtra("cname", cname);
        intent.putExtra("brandRemoteRels", brandRemoteRels);
        activity.startActivityForResult(intent, requestCode);
    }

    String uuid;
    long feedId;
    DeviceCustomerbindlistResponse.Result boundDevice;
    String deviceName;
    DeviceType deviceType;
    ArrayList<BrandRemoteRel> brandRemoteRels;

    /**
     * 读取intent参数。
     *
     * @return 读取成功
     */
    private boolean readIntentExtras() {
        // Every missing or empty value makes this return false, and onCreate then finishes the
        // activity before any view is built.
        Intent intent = getIntent();
        if (intent == null) return false;
        Bundle extras = intent.getExtras();
        if (extras == null) return false;

        uuid = extras.getString("uuid");
        // The device must already be bound in App, because its feedId is the target of every
        // control request sent from this screen.
        boundDevice = App.instance.findBindByUuid(uuid);
        if (TextUtils.isEmpty(uuid) || boundDevice == null) return false;
        feedId = boundDevice.feedId;

        deviceName = extras.getString("cname");
        if (TextUtils.isEmpty(deviceName)) return false;

        deviceType = extras.getParcelable("devicetype");
        if (deviceType == null) return false;

        // An empty list passes this check, and it then leaves totalCount and currIndex at 0, which
        // makes sendKey and onMatchSuccess return early.
        brandRemoteRels = extras.getParcelableArrayList("brandRemoteRels");
        if (brandRemoteRels == null) return false;

        return true;
    }


    /**
     * Carries only what 0, the auto-advance tick that is posted while the match button is held.
     */
    private Handler handler;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!readIntentExtras()) {
            finish();
            return;
        }

        setContentView(R.layout.rsd_kk_device_match);

        setTitle(deviceName);

        // The callback returns false, so the Handler's own handleMessage also runs after it.
        handler = new Handler(KKDeviceMatchActivity.this::onMatchMessage);
        initViews();

        //初始化红外SDK
        Log.e("KKDeviceActivity", "KookongSDK.init result1 = "
                + com.hzy.tvmao.KookongSDK.init(getApplicationContext(), "YOUR_KOOKONG_APP_KEY"));


        // Loading starts after the views exist, and it finishes later. Until then
        // remoteControllers is null, and sendKey and onMatchSuccess log and return.
        loadRemoteControllers(getApplicationContext(), brandRemoteRels);
    }

    /**
     * Forwards each message to onTimerTick. The return value of false leaves the message to the
     * Handler's default handling.
     */
    private boolean onMatchMessage(Message msg) {
        onTimerTick(msg);
        return false;
    }

    /**
     * Null until the parse of the asset succeeds. It stays null if the parse fails, because
     * ignoreError only logs.
     */
    private List<RemoteController> remoteControllers;

    @Override
    protected void onDestroy() {
        // Both requests are disposed before super, so no result arrives at a destroyed activity.
        releaseControlSubscription();
        releaseSubscription();
        super.onDestroy();
    }

    private io.reactivex.disposables.Disposable subscription;

    private void releaseSubscription() {
        // The field is cleared only when it held a live disposable. A field that is already
        // disposed is left as it is.
        if (null != subscription && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }


    /**
     * An empty or null list starts no load. Each remote_id is collected in list order, duplicates
     * included, and that list is what the parser filters on.
     */
    private void loadRemoteControllers(Context context, List<BrandRemoteRel> brandRemoteRels) {
        if (null == brandRemoteRels || brandRemoteRels.isEmpty()) return;

        List<Integer> remoteIdList = new ArrayList<>();
        for (BrandRemoteRel rel : brandRemoteRels) {
            remoteIdList.add(rel.remote_id);
        }

        // Any earlier load is disposed first, so only the latest result is assigned.
        releaseSubscription();
        // The parse runs on an IO thread, and the list is delivered on the main thread.
        subscription = Observable.create((ObservableOnSubscribe<List<RemoteController>>) e -> fetchRemoteControllers(context, remoteIdList, e))
                             .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                             .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                             .subscribe(this::onRemoteControllersLoaded, KKDeviceMatchActivity::ignoreError);
    }


    /**
     * Parses the bundled asset kk/IrRemoteController.xml, limited to the given remote ids. Any
     * failure, including a missing asset, is passed to e.onError(error) rather than thrown.
     */
    private static void fetchRemoteControllers(Context context, List remoteIdList, ObservableEmitter e) throws Exception {

        try {
            List<RemoteController> list = RemoteParser.parseRemoteControllers(context.getAssets()
                                                                                    .open("kk/IrRemoteController.xml"), remoteIdList);
            e.onNext(list);
            e.onComplete();
        } catch (Exception error) {
            e.onError(error);
        }
    }


    /**
     * Replaces the whole list. The raw List type means the element type is not checked here.
     */
    private void onRemoteControllersLoaded(List remoteControllers) throws Exception {
        Log.e("KKMain", "" + remoteControllers);
        this.remoteControllers = remoteControllers;
    }

    /**
     * Errors from the asset load end up here and are only logged, with no retry.
     */
    private static void ignoreError(Throwable e) throws Exception {
        Log.e("KKMain", "", e);
    }


    protected ImageView leftArrow;
    protected ImageView rightArrow;
    protected TextView currMatchText;
    protected HasDrawableTextView responseYes;
    protected HasDrawableTextView clickMatch;

    /**
     * Pages are built by setupContainer before initPages writes the progress text. The touch
     * listener is added last and sits beside the click listeners.
     */
    private void initViews() {

        leftArrow = findViewById(R.id.image_left);
        rightArrow = findViewById(R.id.image_right);
        responseYes = findViewById(R.id.response_yes);
        clickMatch = findViewById(R.id.click_match);
        currMatchText = findViewById(R.id.curr_match_text);

        // The four click handlers all route to onButtonClick with the view's own id, so the
        // branching lives in one place.
        leftArrow.setOnClickListener(KKDeviceMatchActivity.this::onLeftClick);
        rightArrow.setOnClickListener(KKDeviceMatchActivity.this::onRightClick);
        responseYes.setOnClickListener(KKDeviceMatchActivity.this::onYesClick);
        clickMatch.setOnClickListener(KKDeviceMatchActivity.this::onMatchClick);
        clickMatch.setOnLongClickListener(KKDeviceMatchActivity.this::onMatchLongClick);

        setupContainer();
        initPages();
        clickMatch.setOnTouchListener(KKDeviceMatchActivity.this::onMatchTouch);
    }

    private void onLeftClick(View v) {
        onButtonClick(v.getId(), v);
    }

    private void onRightClick(View v) {
        onButtonClick(v.getId(), v);
    }

    private void onYesClick(View v) {
        onButtonClick(v.getId(), v);
    }

    private void onMatchClick(View v) {
        onButtonClick(v.getId(), v);
    }

    /**
     * Starts the auto-run through onMatchAction. Returning true consumes the long press, so no
     * ordinary click follows it.
     */
    private boolean onMatchLongClick(View v) {
        onMatchAction(clickMatch.getId(), clickMatch);
        return true;
    }

    /**
     * Releasing or cancelling the touch ends the auto-run by clearing pressed and removing pending
     * ticks. Returning false lets click and long-click detection still see the event.
     */
    private boolean onMatchTouch(View v, MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                pressed = false;
                handler.removeMessages(0);
            }
            break;
        }
        return false;
    }

    private io.reactivex.disposables.Disposable controlSubscription;

    /**
     * Same disposal rule as releaseSubscription, applied to the latest control request.
     */
    private void releaseControlSubscription() {
        if (null != controlSubscription && !controlSubscription.isDisposed()) {
            controlSubscription.dispose();
            controlSubscription = null;
        }
    }


    /**
     * Sends one command named "sendcontrol1" that carries the code string for the bound feed.
     * Without a login token nothing is sent and nothing is shown.
     */
    private void sendControl(long feedId, String controlCode) {
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) return;

        DeviceControlRequest.Command command = new DeviceControlRequest.Command("sendcontrol1", controlCode);
        List<DeviceControlRequest.Command> commands = new ArrayList<>();
        commands.add(command);
        DeviceControlRequest request = new DeviceControlRequest(feedId, commands);
        Log.e("KKDeviceMatch", "request:" + request);
        // The request runs on an IO thread. The field holds only the latest request, which
        // onDestroy disposes.
        controlSubscription = getApiService().deviceControl(token, request)
                                             .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                             .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                             .subscribe(this::onControlResponse, this::onControlError);
    }

    // A key that did not reach the set is told, so the set is not judged on it.
    private void onControlResponse(DeviceControlResponse result) throws Exception {
        if (!result.isSuccess()) showShortToastRes(R.string.fail);
    }

    /**
     * A network or parse error shows the same fail toast as an unsuccessful response.
     */
    private void onControlError(Throwable e) throws Exception {
        showShortToastRes(R.string.fail);
    }

    /**
     * Handles only click_match, from a long press. At the last set it returns before sending or
     * scheduling, so the auto-run never goes past totalCount.
     */
    private void onMatchAction(int viewId, View view) {

        if (viewId == R.id.click_match) {
            pressed = true;
            if (currIndex == totalCount) {
                return;
            }

            // The first send on a page enables the first button, which bindPageLayout left
            // disabled, so its normal and selected images can show.
            if (matchStep == 0) {
                matchStep = 1;
                MatchHolder mh = getCurrentHolder();
                if (mh != null) {
                    mh.firstButton.setEnabled(true);
                }
            }
            // Sends at once, then advances every 1200 ms. For example, holding on set 1 of 10
            // sends set 1's first key now, set 2's at 1.2 s, set 3's at 2.4 s, and so on until
            // release or set 10.
            sendCurrentKey();
            Message message = handler.obtainMessage(0);
            handler.sendMessageDelayed(message, 1200);
        }
    }

    /**
     * A step of 0 or 1 sends the first logical key and a step of 2 sends the second. After
     * onTimerTick resets the step to 0, this sends the first key of the new set.
     */
    private void sendCurrentKey() {
        List<Integer> keyIds = getKeyIds();
        int keyId;
        if (matchStep == 0) {
            matchStep = 1;
        }

        if (matchStep == 1) {
            keyId = keyIds.get(0);
        } else if (matchStep == 2) {
            keyId = keyIds.get(1);
        } else {
            keyId = keyIds.get(0);
        }
        sendKey(keyId);
    }

    /**
     * Returns the two logical keys tested for each device type, 1 and 2 for the TV-like types and
     * 3 and 4 for AC. sendKey maps these to the controller's own key ids.
     */
    protected List<Integer> getKeyIds() {
        switch (deviceType.name) {
            case "TV":
            case "BOX":
            case "STB":
            case "Pro": {
                return Arrays.asList(1, 2);
            }
            case "AC": {
                return Arrays.asList(3, 4);
            }
        }
        return null;
    }

    public void onButtonClick(int viewId, View view) {
        MatchHolder mh = getCurrentHolder();
        if (viewId == R.id.image_left) {
            // currIndex 0 means there are no sets and 1 is the first set, so there is nothing
            // before either.
            if (currIndex == 0 || currIndex == 1) {
                return;
            }
            // Both idle flags must be set, so the stack is never shifted while a page animation is
            // still running.
            if (nextIdle && prevIdle) {
                currIndex--;
                currMatchText.setText(buildProgressText());
                // A new page starts unconfirmed, so the next press sends the first key again.
                matchStep = 0;
                showPreviousPage();
            }
        } else if (viewId == R.id.image_right) {
            if (currIndex == totalCount) {
                return;
            }
            if (nextIdle && prevIdle) {
                currIndex++;
                currMatchText.setText(buildProgressText());
                matchStep = 0;
                showNextPage();
            }
        } else if (viewId == R.id.click_match) {
            // First press sends the first key (step 1). Once the user has selected the first
            // button through the yes view, step becomes 2 and the press sends the second key.
            int keyId = 0;
            if (matchStep == 0) {
                matchStep = 1;
            }
            if (mh != null && mh.firstButton.isSelected()) {
                matchStep = 2;
            }
            List<Integer> keyIds = getKeyIds();
            if (matchStep == 1) {
                keyId = keyIds.get(0);
            } else if (matchStep == 2) {
                keyId = keyIds.get(1);
            } else {
                return;
            }
            sendKey(keyId);
        } else if (viewId == R.id.response_yes) {
            // In mode 2, yes at step 1 marks the first key as confirmed and yes at step 2 marks
            // the second. In mode 1 only the first key is marked.
            if (matchType == 2) {
                if (matchStep == 1) {
                    mh.firstButton.setEnabled(true);
                    mh.firstButton.setSelected(true);
                } else if (matchStep == 2) {
                    mh.nextButton.setSelected(true);
                }
            } else {
                if (matchStep == 1) {
                    mh.firstButton.setSelected(true);
                }
            }
            // Trace for mode 2: press (step 1), yes (first button selected, 1 != 2), press (step
            // 2, second key sent), yes (second button selected, step 2 == 2 and both buttons
            // selected), and then success. In mode 1, one press and one yes are enough.
            if (matchStep == matchType && (matchType == 2 ? (mh.nextButton.isSelected() && mh.firstButton.isSelected()) : (mh != null ? mh.firstButton.isSelected() : false))) {
                matchStep = 0;
                onMatchSuccess();
            }
        }
    }

    //匹配确认成功
    private void onMatchSuccess() {

        // Finds the controller for the current set with the same 1-based lookup as sendKey, then
        // opens the type-specific setup screen.
        if (currIndex == 0) return;

        int index = currIndex - 1;
        if (brandRemoteRels == null || brandRemoteRels.isEmpty() || index < 0 || index >= brandRemoteRels.size()) {
            Log.e("matchSuccess", "CollectionUtils.isEmpty(mBrandRemoteRels) || index < 0 || index >= mBrandRemoteRels.size()");
            return;
        }

        BrandRemoteRel brandRemoteRel = brandRemoteRels.get(index);
        if (brandRemoteRel == null || remoteControllers == null) {
            Log.e("matchSuccess", "brandRemoteRel == null || mRemoteControllers == null");
            return;
        }


        RemoteController controller = null;
        for (RemoteController rc : remoteControllers) {
            if (brandRemoteRel.remote_id == rc.id) {
                controller = rc;
                break;
            }
        }

        Log.e("matchSuccess", "controller = " + controller);
        if (null == controller) return;


        // Both screens get request code 1, which onActivityResult handles. Other type names open
        // nothing.
        switch (deviceType.name) {
            case "TV":
            case "BOX":
            case "STB":
            case "Pro": {
                KKCommonDeviceActivity.startAddDevice(this, uuid, deviceType, deviceName, controller.id, 1);
                break;
            }
            case "AC": {
                KKACActivity.startForRemote(this, uuid, deviceType, deviceName, controller.id, 1);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 1:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    //根据brandRemoteRel.remote_id来查询到control_id
    private void sendKey(int keyId) {

        Log.e("KKDeviceMatch", "key = " + keyId + ", curr = " + currIndex);

        // currIndex is 1-based, so set n is brandRemoteRels.get(n - 1). Index 0 means there is
        // nothing to send.
        if (currIndex == 0) return;

        int index = currIndex - 1;
        if (brandRemoteRels == null || brandRemoteRels.isEmpty() || index < 0 || index >= brandRemoteRels.size()) {
            Log.e("KKDeviceMatch", "CollectionUtils.isEmpty(mBrandRemoteRels) || index < 0 || index >= mBrandRemoteRels.size()");
            return;
        }

        BrandRemoteRel brandRemoteRel = brandRemoteRels.get(index);
        if (brandRemoteRel == null || remoteControllers == null) {
            Log.e("KKDeviceMatch", "brandRemoteRel == null || mRemoteControllers == null");
            return;
        }

        // Picks the first loaded controller whose id equals the set's remote_id. If there is none,
        // nothing is sent.
        RemoteController controller = null;
        for (RemoteController rc : remoteControllers) {
            if (brandRemoteRel.remote_id == rc.id) {
                controller = rc;
                break;
            }
        }

        Log.e("KKDeviceMatch", "controller = " + controller);
        if (null == controller) return;


        // For type 1, each logical key from getKeyIds is replaced by a fixed key id, and that id
        // is searched for in the controller's key list. Unknown logical ids send nothing.
        if (controller.type == 1) {
            //红外
            if (1 == keyId) {
                keyId = 1;
            } else if (2 == keyId) {
                keyId = 50;
            } else if (3 == keyId) {
                keyId = 9402;
            } else if (4 == keyId) {
                keyId = 5912;
            } else {
                return;
            }

            if (null == controller.keys || controller.keys.isEmpty()) return;

            // The first key with a matching id gives the pulse string. A missing key or an empty
            // pulse sends nothing.
            String pulse = null;
            for (RemoteController.Key k : controller.keys) {
                if (k.id != keyId) continue;

                pulse = k.pulse;
                break;
            }


            Log.e("KKDeviceMatch", brandRemoteRel + "," + pulse);
            if (TextUtils.isEmpty(pulse)) return;

            String controlCode;
            // The cache is indexed by controller id and then by key id. A new SparseIntArray is
            // passed to formatCodesWithCycle and stored only if the formatter put entries into it,
            // and later sends of that key pass the stored array back in.
            SparseArray<SparseIntArray> keyArrs = codeCache.get(controller.id);
            SparseIntArray keyArr = keyArrs == null ? null : keyArrs.get(keyId);
            if (null == keyArr) {
                keyArr = new SparseIntArray();
                controlCode = CodeFormatter.formatCodesWithCycle(controller.frequency, pulse, keyArr);
                if (keyArr.size() > 0) {
                    if (keyArrs == null) {
                        keyArrs = new SparseArray<>();
                        keyArrs.put(keyId, keyArr);
                        codeCache.put(controller.id, keyArrs);
                    } else {
                        keyArrs.put(keyId, keyArr);
                    }
                }
            } else {
                controlCode = CodeFormatter.formatCodesWithCycle(controller.frequency, pulse, keyArr);
            }

            sendControl(feedId, controlCode);
        } else if (controller.type == 2) {
            //空调
            if (TextUtils.equals(deviceType.name, "AC")) {
                // Builds a tag-to-value map from the controller's ext entries. With duplicate
                // tags, the last entry wins.
                HashMap<Integer, String> ext = new HashMap<>();
                for (RemoteController.Ext e : controller.exts) {
                    ext.put(e.tag, e.value);
                }

                // A fresh instance is built on every send. It is given the controller id and the
                // ext map, and then the string fetched under "AC_STATE", with an empty string
                // passed instead if that fetch throws.
                acController = new com.hzy.tvmao.b_2();
                acController.a(controller.id, ext, null);
                try {
                    String acState = com.hzy.tvmao.c.a_2.a().b("AC_STATE", "");
                    Log.e("KKDeviceMatch", "acState = " + acState);
                    acController.a(acState);
                } catch (Exception e) {
                    acController.a("");
                }

                // Logical key 3 calls e() and key 4 calls b(). The int array from n() is then
                // formatted with the controller's frequency and sent.
                if (3 == keyId) {
                    acController.e();
                } else if (4 == keyId) {
                    acController.b();
                }

                int[] array = acController.n();
                Log.e("KKDeviceMatch", brandRemoteRel + "," + Arrays.toString(array));

                String controlCode = CodeFormatter.formatCodes(controller.frequency, array);
                sendControl(feedId, controlCode);
            }
        }


    }

    /**
     * Ignores every message except what 0. Each tick moves to the next set, resets the step and
     * sends that set's first key, and posts the next tick only while the button is still held.
     */
    public void onTimerTick(Message msg) {
        if (msg.what == 0) {
            if (currIndex == totalCount) {
                return;
            }
            currIndex++;
            currMatchText.setText(buildProgressText());
            matchStep = 0;
            showNextPage();
            sendCurrentKey();
            if (pressed) {
                Message message = handler.obtainMessage(0);
                handler.sendMessageDelayed(message, 1200);
            }
        }
    }

    /**
     * totalCount is the number of candidate sets. currIndex is the 1-based set on screen, and 0
     * means there is none.
     */
    public int totalCount = 0;
    public int currIndex = 0;
    /**
     * 0 means no key sent on this page yet, 1 means the first key is in play and 2 means the
     * second.
     */
    protected int matchStep = 0;
    private boolean pressed = false;
    /**
     * Three stacked pages. Each step back in the stack lowers the page's background alpha by 60.
     */
    private int visibleCount = 3;
    private int alphaStep = 60;
    private com.hzy.tvmao.b_2 acController;

    /**
     * Per-controller, per-key arrays that are filled by CodeFormatter and reused on later sends.
     */
    private SparseArray<SparseArray<SparseIntArray>> codeCache = new SparseArray<>();

    /**
     * Cleared while a forward or backward page animation runs. Manual navigation checks both
     * flags.
     */
    protected boolean nextIdle = true;
    protected boolean prevIdle = true;
    private RelativeLayout matchContainer;


    /**
     * With candidates, the first set becomes current. Without them the text shows 0/0 and
     * navigation stays blocked.
     */
    private void initPages() {
        if (brandRemoteRels != null && !brandRemoteRels.isEmpty()) {
            totalCount = brandRemoteRels.size();
            currIndex = 1;
            currMatchText.setText(buildProgressText());
        } else {
            currMatchText.setText(buildProgressText());
        }
    }

    /**
     * For example, currIndex 3 with 10 sets gives a text showing 3/10.
     */
    private String buildProgressText() {
        return "正在匹配第" + currIndex + "/" + totalCount + "套";
    }

    /**
     * Alpha by stack position: index 0 gives 255 - 60*2 = 135, index 1 gives 195, and index 2 (the
     * front) gives 255.
     */
    private int alphaFor(int index) {
        return 255 - alphaStep * (visibleCount - 1 - index);
    }

    private int itemMargin;

    private void setupContainer() {


        matchContainer = findViewById(R.id.addMatchRel);

        // itemMargin is the step between stacked pages, both horizontal inset and vertical offset.
        // For example, 11.5 dp at density 2 is 23 px.
        itemMargin = dpToPx(this, 11.5f);
        addPages();
    }

    /**
     * Children are added back to front, so child 2 is drawn on top. Only that child is bound with
     * buttons, and getCurrentHolder reads it.
     */
    public void addPages() {
        int count = visibleCount;
        for (int i = 0; i < count; i++) {
            LinearLayout child = createPageLayout(itemMargin, i, count);
            matchContainer.addView(child);
        }
    }

    /**
     * Steps back one set. A new bound front page fades in on top while the two nearer pages slide
     * one step back and the rearmost page is dropped.
     */
    @RequiresApi(api = 14)
    public void showPreviousPage() {
        LinearLayout nextChild = createPageLayout(itemMargin, visibleCount - 1, visibleCount);
        nextChild.setAlpha(0f);
        // The new page goes in after the current front, at index 3, so it draws on top. Removing
        // index 0 at the end brings it back to index 2, where getCurrentHolder looks.
        matchContainer.addView(nextChild, visibleCount);
        int height = createContainerParams().height;

        ObjectAnimator translationY = ObjectAnimator.ofFloat(nextChild, View.TRANSLATION_Y, height * 1.2f, 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(nextChild, View.ALPHA, 0f, 1f);
        AnimatorSet addAnim = new AnimatorSet();
        addAnim.setDuration(650).setInterpolator(new LinearInterpolator());
        addAnim.play(translationY).with(alpha);
        addAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                prevIdle = false;
                // The rearmost page is hidden during the animation, so only three pages are
                // visible at any time.
                matchContainer.getChildAt(0).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                matchContainer.removeViewAt(0);
                // After the removal, the old front page sits at index 1. Its buttons are removed
                // so that only the front page shows controls.
                ViewGroup finalChild = (ViewGroup) matchContainer.getChildAt(visibleCount - 2);
                finalChild.removeAllViews();
                prevIdle = true;
            }
        });

        AnimatorSet itemShift = new AnimatorSet();
        AnimatorSet.Builder itemShiftBuilder = null;

        // Pages 1 and 2 shift by -itemMargin, so they move up, narrow and lose up to 60 alpha.
        // Page 2 is also the old front, so its buttons fade out.
        for (int i = 1; i <= visibleCount - 1; i++) {
            View child = matchContainer.getChildAt(i);
            ValueAnimator slide = createSlideAnimator(i, child, 0, -itemMargin);
            if (i == 1) itemShiftBuilder = itemShift.play(slide);
            else
                itemShiftBuilder.with(slide);
        }
        itemShift.setInterpolator(new LinearInterpolator());
        itemShift.setDuration(500);
        // The new page animates for 650 ms and the shift for 500 ms, and they run together.
        addAnim.start();
        itemShift.start();
    }

    /**
     * Runs when a forward step has put the new page in front. If a key of this set was already
     * sent (the auto-step tick sends it during the slide), its first button is enabled, as
     * onMatchAction does.
     */
    public void onNextPageShown() {
        // Without this, a page reached by the auto-run would keep its first button disabled even
        // though its key was sent.
        MatchHolder mh = getCurrentHolder();
        if (mh != null && matchStep != 0) {
            mh.firstButton.setEnabled(true);
        }
    }

    /**
     * Steps forward one set. The front page drops away while pages 0 and 1 move one step forward,
     * and a new back page is added.
     */
    @RequiresApi(api = 14)
    public void showNextPage() {
        View currChild = matchContainer.getChildAt(visibleCount - 1);
        int height = createContainerParams().height;
        // The page falls by 1.2 page heights while it fades. For example, 128 dp at density 2 is
        // 256 px, so it moves 307.2 px.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(currChild, View.TRANSLATION_Y, currChild.getTranslationY(), currChild.getTranslationY() + height * 1.2f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(currChild, View.ALPHA, 1f, 0f);
        AnimatorSet removeAnim = new AnimatorSet();
        removeAnim.setDuration(650).setInterpolator(new LinearInterpolator());
        removeAnim.play(translationY).with(alpha);
        removeAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                nextIdle = false;
                // The page that is about to become the front gets its buttons now, at zero alpha.
                // The slide animator fades them in.
                LinearLayout finalChild = (LinearLayout) matchContainer.getChildAt(visibleCount - 2);
                bindPageLayout(finalChild);
                int childCount = finalChild.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    finalChild.getChildAt(i).setAlpha(0f);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the old front and adding a back page at index 0 keeps three children,
                // with the newly bound page at index 2.
                matchContainer.removeViewAt(visibleCount - 1);
                LinearLayout newChild = createPageLayout(itemMargin, 0, visibleCount);
                matchContainer.addView(newChild, 0);
                nextIdle = true;
                onNextPageShown();
            }
        });

        AnimatorSet itemShift = new AnimatorSet();
        AnimatorSet.Builder itemShiftBuilder = null;

        // Pages 0 and 1 shift by +itemMargin, so they move down, widen and gain up to 60 alpha.
        for (int i = 0; i <= visibleCount - 2; i++) {
            View child = matchContainer.getChildAt(i);
            ValueAnimator slide = createSlideAnimator(i, child, 0, itemMargin);
            if (i == 0) itemShiftBuilder = itemShift.play(slide);
            else
                itemShiftBuilder.with(slide);
        }
        itemShift.setInterpolator(new LinearInterpolator());
        itemShift.setDuration(500);
        removeAnim.start();
        itemShift.start();
    }

    /**
     * Animates one page by an offset from startY to endy. The offset is applied to the page's
     * translation, to its tint alpha and to its equal left and right margins.
     */
    @RequiresApi(api = 11)
    private ValueAnimator createSlideAnimator(int itemIndex, final View child, float startY, float endy) {
        ValueAnimator valueAnimator = ObjectAnimator.ofObject(KKDeviceMatchActivity::interpolateFloat, startY, endy);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float baseTranslationY = 0f;
            int baseLeftMargin = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offset = (float) valueAnimator.getAnimatedValue();
                // Read on the first update while it is zero, then rounded down to a whole multiple
                // of itemMargin. For example, 25 px with a 23 px margin gives 23.
                if (baseTranslationY == 0) {
                    baseTranslationY = child.getTranslationY();
                    baseTranslationY -= baseTranslationY % itemMargin;
                }
                child.setTranslationY(baseTranslationY + offset);
                Drawable drawable = DrawableCompat.wrap(child.getBackground());
                // Alpha moves from the position's base by up to 60 over the animation. For
                // example, index 1 moving forward goes from 195 toward 255, and index 2 moving
                // back goes from 255 toward 195. The result is capped at 255.
                int alpha = (int) (alphaFor(itemIndex) + alphaStep * (offset <= 0 ? -1 : 1) * valueAnimator.getAnimatedFraction());
                int color = ColorUtils.setAlphaComponent(PAGE_COLOR, alpha > 0xFF ? 0xFF : alpha);
                if (itemIndex == visibleCount - 1 && offset <= 0f) {
                    ViewGroup finalChild = (ViewGroup) child;
                    int childCount = finalChild.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        float newAlpha = 1f - valueAnimator.getAnimatedFraction();
                        finalChild.getChildAt(i).setAlpha(newAlpha);
                    }
                }
                // Only the page moving into the front position fades its buttons in, starting from
                // the zero alpha set in showNextPage.
                if (itemIndex == visibleCount - 2 && offset > 0f) {
                    ViewGroup finalChild = (ViewGroup) child;
                    float newAlpha = valueAnimator.getAnimatedFraction();
                    int childCount = finalChild.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        finalChild.getChildAt(i).setAlpha(newAlpha);
                    }
                }
                //绑定颜色
                DrawableCompat.setTint(drawable, color);
                child.setBackground(drawable);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                if (baseLeftMargin == 0) baseLeftMargin = layoutParams.leftMargin;
                // The offset is subtracted from the margin. A forward shift of 23 px narrows both
                // side insets by 23 px, which matches the next position's layout in
                // createPageLayout.
                layoutParams.leftMargin = (int) (baseLeftMargin - offset);
                layoutParams.rightMargin = layoutParams.leftMargin;
                child.setLayoutParams(layoutParams);
            }
        });
        return valueAnimator;
    }


    /**
     * Plain linear evaluator. For example, start 0, end 23 and fraction 0.5 give 11.5.
     */
    private static Object interpolateFloat(float f, Object start, Object end) {
        // fraction表示一个0~1的进度值，估值其实就是根据fraction去计算在start和end区间类fraction所在的位置对应的值。
        float startFloat = ((Float) start).floatValue();
        float endFloat = ((Float) end).floatValue();
        return startFloat + f * (endFloat - startFloat);
    }


    /**
     * Position sets the inset and the depth. With 3 pages and a 23 px margin, index 0 gets 46 px
     * side margins, a 0 top margin and alpha 135, and index 2 gets 0 side margins, a 46 px top
     * margin, alpha 255 and its buttons.
     */
    private LinearLayout createPageLayout(int margin, int index, int totalCount) {
        RelativeLayout.LayoutParams containerLayoutParams = createContainerParams();
        containerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int inverseIndex = totalCount - 1 - index;
        containerLayoutParams.leftMargin = inverseIndex * margin;
        containerLayoutParams.rightMargin = containerLayoutParams.leftMargin;
        containerLayoutParams.topMargin = index * margin;
        LinearLayout container = createLayout(containerLayoutParams);
        // mutate() gives each page its own drawable state, so tinting one page does not recolour
        // the others.
        Drawable containerBg = ContextCompat.getDrawable(this, R.drawable.rsd_common_submit_btn_bg).mutate();
        containerBg = DrawableCompat.wrap(containerBg);
        int alpha = alphaFor(index);
        int color = ColorUtils.setAlphaComponent(PAGE_COLOR, alpha);
        DrawableCompat.setTint(containerBg, color);
        container.setBackground(containerBg);
        if (index + 1 == totalCount) bindPageLayout(container);
        return container;
    }

    /**
     * Rebuilds the page's content from the layout and stores the holder in the tag. The first
     * button starts disabled until a key is sent on this page.
     */
    private void bindPageLayout(LinearLayout container) {
        container.removeAllViews();
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(this).inflate(R.layout.include_likemi_matchbase, container, true);
        MatchHolder mh = new MatchHolder(container);
        mh.firstButton.setImageDrawable(getFirstIconDrawable());
        mh.firstButton.setEnabled(false);
        mh.nextButton.setImageDrawable(getSecondIconDrawable());
        mh.firstText.setText(getFirstLabel());
        mh.nextText.setText(getSecondLabel());

        container.setTag(mh);
    }


    /**
     * Child 2 is the front page while the stack holds three or more children. With fewer children
     * there is no holder.
     */
    protected MatchHolder getCurrentHolder() {
        int holderIndex = 2;
        if (matchContainer.getChildCount() > holderIndex) {
            View page = matchContainer.getChildAt(holderIndex);
            return (MatchHolder) page.getTag();
        } else {
            return null;
        }
    }

    class MatchHolder {
        HasDrawableImageView firstButton;
        HasDrawableImageView nextButton;
        TextView firstText;
        TextView nextText;

        MatchHolder(View convertView) {
            firstButton = convertView.findViewById(R.id.macthFirst);
            nextButton = convertView.findViewById(R.id.macthNext);
            firstText = convertView.findViewById(R.id.matchFirstText);
            nextText = convertView.findViewById(R.id.matchNextText);
        }
    }

    /**
     * Opaque base colour whose alpha is replaced for each page by alphaFor or by the slide
     * animator.
     */
    private static final int PAGE_COLOR = 0xFF00CBFF;

    /**
     * Icons and labels depend on the device type, matching the two logical keys in getKeyIds.
     * Other type names get null.
     */
    protected StateListDrawable getFirstIconDrawable() {
        switch (deviceType.name) {
            case "TV":
            case "BOX":
            case "STB":
            case "Pro": {
                return buildStateDrawable(R.drawable.device_kk_match_p0, R.drawable.device_kk_match_p1, R.drawable.device_kk_match_p2);
            }
            case "AC": {
                return buildStateDrawable(R.drawable.device_kk_match_c0, R.drawable.device_kk_match_c1, R.drawable.device_kk_match_c2);
            }
        }
        return null;
    }

    protected StateListDrawable getSecondIconDrawable() {
        switch (deviceType.name) {
            case "TV":
            case "BOX":
            case "STB":
            case "Pro": {
                // The same image serves as both the default and the disabled state, so only
                // selection changes the second button's look.
                return buildStateDrawable(R.drawable.device_kk_match_v0, R.drawable.device_kk_match_v0, R.drawable.device_kk_match_v1);
            }
            case "AC": {
                return buildStateDrawable(R.drawable.device_kk_match_p0, R.drawable.device_kk_match_p0, R.drawable.device_kk_match_p1);
            }
        }
        return null;
    }

    protected String getFirstLabel() {
        switch (deviceType.name) {
            case "TV":
            case "BOX":
            case "STB":
            case "Pro": {
                return "电源";
            }
            case "AC": {
                return "制冷";
            }
        }
        return null;
    }

    protected String getSecondLabel() {
        switch (deviceType.name) {
            case "TV":
            case "BOX":
            case "STB":
            case "Pro": {
                return "音量+";
            }
            case "AC": {
                return "电源关";
            }
        }
        return null;
    }

    /**
     * A disabled view shows disabledId, a selected view shows selectedId, and every other state
     * shows defaultId. StateListDrawable uses the first matching entry, so a disabled and
     * selected button shows the disabled image. The empty state set must stay last as the
     * fallback.
     */
    public StateListDrawable buildStateDrawable(int defaultId, int disabledId, int selectedId) {
        StateListDrawable bg = new StateListDrawable();
        Drawable disabled = ContextCompat.getDrawable(this, disabledId);
        Drawable normal = ContextCompat.getDrawable(this, defaultId);
        bg.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        bg.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(this, selectedId));
        bg.addState(new int[]{}, normal);

        return bg;
    }

    /**
     * A new params object is built for each call. The height is 128 dp, and it is used both for
     * page size and for the drop distance.
     */
    private RelativeLayout.LayoutParams createContainerParams() {
        int height = dpToPx(getApplicationContext(), 128f);
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Rounds to the nearest pixel. For example, 11.5 dp at density 3 is 34.5, plus 0.5, which
     * truncates to 35.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Builds an empty page with the given layout params. createPageLayout then adds the
     * background, and only the front page gets content.
     */
    private LinearLayout createLayout(ViewGroup.LayoutParams params) {
        LinearLayout container = new LinearLayout(this);
        container.setLayoutParams(params);
        return container;
    }
}
