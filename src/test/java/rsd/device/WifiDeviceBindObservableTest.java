package rsd.device;

import static org.junit.Assert.assertEquals;

import com.brarevo.http.api.DeviceQueryApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;

import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import rsd.device.bind.WifiDeviceUdpBindResponse;
import standin.SmartSocket;
import standin.StandIns;

/** J26 without the screen: the bind frames round-trip through FrameCodec with the stand-in socket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiDeviceBindObservableTest {
    private final OkHttpClient http = new OkHttpClient();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }


    @Test
    public void bindFramesRoundTripWithTheSocket() throws Exception {
        DeviceQueryApi api = new Retrofit.Builder().baseUrl(System.getProperty("rsd.cloud.url"))
                .addConverterFactory(GsonConverterFactory.create()).build().create(DeviceQueryApi.class);
        SmartSocket socket = StandIns.newSmartSocket();

        WifiDeviceUdpBindResponse bound = bind(api, signUp("13800060020"), socket);
        assertEquals(socket.uuid, bound.factoryInfo.uuid);
        assertEquals(socket.mac, bound.factoryInfo.mac);
        assertEquals("success", bound.udpBindSuccessData);
    }

    private WifiDeviceUdpBindResponse bind(DeviceQueryApi api, String token, SmartSocket socket) {
        return Observable.create(new WifiDeviceBindObservable(api, "127.0.0.1", Integer.getInteger("rsd.bind.port"),
                "ATARW1A2", socket.mac, token, 1)).blockingFirst();
    }

    private String signUp(String phone) throws Exception {
        post("/m/vcode", "{\"phone\":\"" + phone + "\",\"type\":\"1\"}");
        String code = StandIns.cloud().verifyCode(phone);
        post("/m/register", "{\"realname\":\"a\",\"password\":\"pw\",\"mobilephone\":\"" + phone + "\",\"vcode\":\"" + code
                + "\",\"check\":\"" + md5("apw" + phone + code) + "\"}");
        return post("/m/login", "{\"loginname\":\"" + phone + "\",\"password\":\"pw\",\"check\":\"" + md5(phone + "pw") + "\"}")
                .get("token").getAsString();
    }

    private JsonObject post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(System.getProperty("rsd.cloud.url") + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        return new JsonParser().parse(http.newCall(request).execute().body().string()).getAsJsonObject();
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }
}
