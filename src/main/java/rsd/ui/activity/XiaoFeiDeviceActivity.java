/*
 * Shows one paired device in two tabs, infrared and alarm, and handles its options menu and
 * removal. The launch extra is resolved in onCreate to both a user device and an rsd device, and
 * if either is missing the screen closes at once. Delete starts a disbind whose subscription is
 * kept in disposable and released in onDestroy. After a successful disbind the IFlyHome user
 * device is also removed before the screen finishes. Results with request codes 1 and 2 refresh
 * the infrared tab.
 */
package rsd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.DeviceDisbindRequest;
import com.brarevo.http.entity.DeviceDisbindResponse;

import retrofit2.Response;

import java.util.ArrayList;

import rsd.ui.App;
import rsd.ui.xiaoda.ClockFragment;
import rsd.ui.xiaoda.InfraredFragment;
import rsd.ui.activity.device.RsdDeviceActivity;
import rsd.xiaofei.entity.XiaofeiDevices;

public class XiaoFeiDeviceActivity extends RsdDeviceActivity {

    /**
     * Callers must pass an id that App.instance.findUserDevice knows, because resolveDevice reads
     * this extra back and the screen finishes right after opening if the lookup fails.
     */
    public static void start(Context context, String xiaofeiDeviceId) {
        Intent i = new Intent(context, XiaoFeiDeviceActivity.class);
        i.putExtra("xiaofei_deviceid", xiaofeiDeviceId);
        context.startActivity(i);
    }

    /**
     * Also read by onKeyDown and onActivityResult, which null-check them because they stay null
     * when resolveDevice fails.
     */
    InfraredFragment infraredFragment;
    ClockFragment alarmFragment;

    private XiaofeiDevices.UserDevice xiaofeiDevice;

    /**
     * Resolves the "xiaofei_deviceid" extra to xiaofeiDevice, then looks up the rsd device by
     * xiaofeiDevice.device_id rather than by the raw extra. It copies feedId, uuid and deviceId from
     * that device. Returns false on a missing intent, missing extras, an empty id or a null result
     * from either lookup, and then none of these fields may be used.
     */
    private boolean resolveDevice() {
        Intent intent = getIntent();
        if(intent == null) return false;
        Bundle bundle = intent.getExtras();
        if(bundle == null) return false;

        String xiaofeiDeviceId = bundle.getString("xiaofei_deviceid");
        if (TextUtils.isEmpty(xiaofeiDeviceId)) {
            return false;
        }
        xiaofeiDevice = App.instance.findUserDevice(xiaofeiDeviceId);
        if (xiaofeiDevice == null) return false;
        device = App.instance.getRsdDeviceByXiaofeiDeviceId(xiaofeiDevice.device_id);
        if (device == null) return false;

        feedId = device.feedId;
        uuid = device.uuid;
        deviceId = device.deviceId;

        return true;
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing before setContentView means no view, title or stream is set up for an unknown
        // device, and the early return keeps the rest of onCreate from dereferencing a null
        // device.
        if (!resolveDevice()) {
            finish();
            return;
        }

        setTitle(device.deviceName);
        setContentView(R.layout.rsd_xiaofei_device_act);

        setupViewPager();

        loadStreams();
    }

    @Override protected void onDestroy() {
        // Drops any disbind still in flight, so its callbacks cannot toast or call finish on a
        // destroyed activity.
        disposeDisbind();

        super.onDestroy();
    }

    @Override public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof InfraredFragment) infraredFragment = (InfraredFragment) fragment;
        if (fragment instanceof ClockFragment) alarmFragment = (ClockFragment) fragment;
    }

    ViewPager viewPager;

    private void setupViewPager() {
        // MODE_FIXED spreads the two tabs over the full width instead of letting them scroll.
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        viewPager = findViewById(R.id.viewPager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Fragment> fragments = new ArrayList<>();

        titles.add("红外");
        // The order here fixes the page positions: 0 is infrared and 1 is alarm. onKeyDown depends
        // on the alarm page being index 1.
        // After a restore the pager shows the pages it saved, which onAttachFragment keeps here.
        if (infraredFragment == null) infraredFragment = InfraredFragment.newInstance(feedId, uuid, deviceId);
        fragments.add(infraredFragment);

        titles.add("闹钟");
        if (alarmFragment == null) alarmFragment = ClockFragment.newInstance();
        fragments.add(alarmFragment);

        adapter.titles = titles;
        adapter.fragments = fragments;
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps both pages attached at all times, so the fragment references held
        // above stay live when the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        // Passing true makes the tabs rebuild whenever the adapter's data changes. The tab titles
        // come from TabPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager, true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {

            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override public void finish() {
        // Without a window this returns without finishing at all, so the activity stays open.
        if (getWindow() == null) {
            return;
        }
        // This also runs from onCreate when resolveDevice fails, before any content view has been
        // set.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.removeAllViews();
        super.finish();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the alarm page, back navigates inside its web view first
        if (keyCode == KeyEvent.KEYCODE_BACK && viewPager != null && viewPager.getCurrentItem() == 1 && alarmFragment != null
                && alarmFragment.webView != null) {
            // When the web view has no history, the key falls through to the default handling
            // below.
            if (alarmFragment.webView.canGoBack()) {
                alarmFragment.webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only one set of actions survives. Either master is removed, or rename and delete are
     * removed, depending on isMainSubType().
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_xiaofei_device, menu);
        if (isMainSubType()) {
            menu.removeItem(R.id.master);
        } else {
            menu.removeItem(R.id.rename);
            menu.removeItem(R.id.delete);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Delete goes through deleteDevice, which starts the disbind.
        if (id == R.id.delete) {
            deleteDevice();
            return true;
        }
        if (id == R.id.rename) {
            showRenameDialog();
            return true;
        }
        if (id == R.id.master) {
            queryMaster();
            return true;
        }
        if (id == R.id.detail) {
            showDeviceInfo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the value returned by the disbind call. disposeDisbind releases it in onDestroy.
     */
    io.reactivex.disposables.Disposable disposable;

    private void disposeDisbind() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    private void requestDisbind() {
        // Returns silently, with no toast, when there is no device id or no token, so the delete
        // menu item then appears to do nothing.
        if (device == null || TextUtils.isEmpty(device.deviceId)) {
            return;
        }
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // The new subscription replaces whatever disposable held. Success goes to
        // onDisbindResponse and errors go to onDisbindError.
        disposable = App.instance.disbindDevice(true, token, new DeviceDisbindRequest(device.deviceId))
                .subscribe(response -> onDisbindResponse(response), e -> onDisbindError(e));
    }

    /**
     * Reached only after the rsd disbind returns. The IFlyHome user device is also deleted, but
     * only when xiaofeiDevice has an id and IFlyHome is logged in. Either outcome of that delete shows
     * success and finishes, because the disbind itself already succeeded.
     */
    private void onDisbindResponse(DeviceDisbindResponse response) throws Exception {
        if (response.isSuccess()) {
            if (xiaofeiDevice != null && !TextUtils.isEmpty(xiaofeiDevice.device_id) && IFlyHome.INSTANCE.isLogin()) {
                App.instance.deleteUserDevice(xiaofeiDevice.device_id, new ResponseCallback() {
                    @Override public void onResponse(Response<String> response) {
                        Log.e("XiaoFeiDeviceActivity", "body : " + response.body());
                        Log.e("XiaoFeiDeviceActivity", "body : " + response.errorBody());
                        showShortToast("删除设备成功");
                        finish();
                    }

                    @Override public void onFailure(retrofit2.Call<String> call, Throwable t) {
                        Log.e("XiaoFeiDeviceActivity", "", t);
                        showShortToast("删除设备成功");
                        finish();
                    }
                });
            } else {
                showShortToast("删除设备成功");
                finish();
            }
        } else {
            // A response that reports failure only shows a toast; the screen stays open, so the
            // user can try again.
            showShortToast("删除设备失败");
        }
    }

    /**
     * Serves prebuilt pages from two lists that setupViewPager assigns after construction. The
     * titles list must be at least as long as fragments, because getPageTitle indexes it with the
     * same positions.
     */
    private static class TabPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<String> titles;
        private ArrayList<Fragment> fragments;

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Nullable @Override public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override public Fragment getItem(int position) {
            // Returns the held instance instead of creating one, so each position maps to the same
            // fragment object that the activity fields point to.
            return fragments.get(position);
        }

        @Override public int getCount() {
            // Reports zero pages until fragments is assigned, so the pager shows nothing if it is
            // attached first.
            return fragments == null ? 0 : fragments.size();
        }
    }

    private void onDisbindError(Throwable e) throws Exception {
        // Any error from the disbind call only shows a failure toast, and the screen stays open.
        showShortToast("删除设备失败");
    }

    @Override protected void deleteDevice() {
        requestDisbind();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled. Request codes 1 and 2 reload the infrared device
        // list, and any other code is ignored.
        if (resultCode != RESULT_OK) return;

        if (requestCode == 1 || requestCode == 2) {
            if (infraredFragment != null) {
                infraredFragment.loadDevices();
            }
        }
    }
}
