/*
 * Offers a test screen with three buttons that call the IFlyHome SDK for user devices, music
 * groups and songs. Each call logs the raw response body and parses it with one shared Gson
 * instance. Only the parsed device list is kept. getFirstDeviceId uses it to choose the device for
 * the music-group request, so fetching devices first changes which device is queried. start sends
 * the user to the web login instead when the SDK is not logged in.
 */
package rsd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.ResponseCallback;
import com.brirebex.smarthome.iflyzte.R;

import retrofit2.Call;
import retrofit2.Response;

import rsd.xiaofei.entity.MusicGroups;
import rsd.xiaofei.entity.Songs;
import rsd.xiaofei.entity.XiaofeiDevices;

public class XiaoFeiApiTestActivity extends BaseActivity {
    Gson gson;

    public static void start(Context context) {
        // When the SDK is not logged in, the web login opens with this screen's tag and the test
        // screen itself is not started.
        if (!IFlyHome.INSTANCE.isLogin()) {
            XiaoFeiWebLoginActivity.start(context, "XiaoFeiApiTest");
            return;
        }

        Intent intent = new Intent(context, XiaoFeiApiTestActivity.class);
        context.startActivity(intent);
    }

    /**
     * Creates one Gson instance on first use and reuses it for every response.
     */
    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsd_xiaofei_apitest_act);

        findViewById(R.id.getUserDevices).setOnClickListener(v -> {
            onGetDevicesClick(v);
        });

        findViewById(R.id.getMusicGroups).setOnClickListener(v -> {
            onGetMusicGroupsClick(v);
        });

        findViewById(R.id.getSongs).setOnClickListener(v -> {
            onGetSongsClick(v);
        });

        // Creates the Gson instance up front, so the response handlers reuse it.
        getGson();
    }

    private void onGetDevicesClick(View v) {
        fetchUserDevices();
    }

    private void onGetMusicGroupsClick(View v) {
        String deviceId = getFirstDeviceId();
        fetchMusicGroups(deviceId);
    }

    private void onGetSongsClick(View v) {
        // Always asks for group "1", page 1, with 5 songs per page.
        fetchSongs("1", 1, 5);
    }


    /**
     * Falls back to a fixed test id when devices haven't been fetched, the list is empty or its
     * first entry is null. Otherwise it returns the first device's id, which may itself be null.
     */
    public String getFirstDeviceId() {
        if (devices == null || devices.user_devices == null || devices.user_devices.isEmpty()) {
            return "06977d67-84ad-4717-93ca-d99dafa24740.test01";
        }

        XiaofeiDevices.UserDevice device = devices.user_devices.get(0);
        if (device == null) {
            return "06977d67-84ad-4717-93ca-d99dafa24740.test01";
        }

        Log.e("XiaoFeiApiTest", "user_devices.device_id = " + device.device_id);
        return device.device_id;
    }

    /**
     * Set only by fetchUserDevices; null until a device response has been parsed.
     */
    XiaofeiDevices devices;

    // 获取讯飞设备列表
    private void fetchUserDevices() {
        IFlyHome.INSTANCE.getUserDevices(new ResponseCallback() {
            @Override
            public void onResponse(Response<String> response) {
                Log.e("getUserDevices", "response = " + response.body());
                try {
                    // A parse failure is logged and leaves devices at its earlier value.
                    XiaoFeiApiTestActivity.this.devices =
                            XiaoFeiApiTestActivity.this.getGson()
                                    .fromJson(response.body(), XiaofeiDevices.class);
                } catch (Exception e) {
                    Log.e("XiaoFeiApiTest", "", e);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("getUserDevices", "", t);
            }
        });
    }

    private void fetchMusicGroups(String deviceId) {
        IFlyHome.INSTANCE.getMusicGroups(deviceId, new ResponseCallback() {
            @Override
            public void onResponse(Response<String> response) {
                Log.e("getMusicGroups", "response = " + response.body());
                try {
                    // A body that does not parse as MusicGroups is logged with its exception.
                    getGson().fromJson(response.body(), MusicGroups.class);
                } catch (Exception e) {
                    Log.e("XiaoFeiApiTest", "", e);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("getMusicGroups", "", t);
            }
        });
    }

    private void fetchSongs(String groupId, int page, int pageSize) {
        IFlyHome.INSTANCE.getSongs(groupId, page, pageSize, new ResponseCallback() {
            @Override
            public void onResponse(Response<String> response) {
                Log.e("getSongs", "response = " + response.body());
                try {
                    // A body that does not parse as Songs is logged the same way.
                    getGson().fromJson(response.body(), Songs.class);
                } catch (Exception e) {
                    Log.e("XiaoFeiApiTest", "", e);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("getSongs", "", t);
            }
        });
    }

}
