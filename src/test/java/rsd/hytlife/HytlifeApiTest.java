package rsd.hytlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import retrofit2.HttpException;
import rsd.hytlife.entity.BindRequest;
import rsd.hytlife.entity.ControlRequest;
import rsd.hytlife.entity.DiscoveryRequest;
import rsd.hytlife.entity.DiscoveryResponse;
import rsd.hytlife.entity.GetRefreshTokenResponse;
import rsd.hytlife.entity.UnBindRequest;
import rsd.hytlife.http.ApiConfig;
import rsd.hytlife.http.HttpManager;
import rsd.hytlife.http.api.HytlifeApi;
import standin.StandIns;

/** J36: the HYT cloud client against the stand-in: code and refresh grants, bind, discovery, control, unbind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HytlifeApiTest {
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String REDIRECT = "http://www.baidu.com";

    @Before
    public void start() throws Exception {
        StandIns.start();
    }


    /** Signs in on the stand-in's authorize page and returns the code its redirect carries. */
    private static String signIn(String hytUrl) throws Exception {
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        Request post = new Request.Builder().url(hytUrl + "/oauth/authorize.php").post(new FormBody.Builder()
                .add("redirect_uri", REDIRECT).add("response_type", "code").add("state", "16")
                .add("username", "hyt-user").add("password", "secret").build()).build();
        try (Response response = browser.newCall(post).execute()) {
            HttpUrl location = HttpUrl.parse(response.header("Location"));
            assertEquals("www.baidu.com", location.host());
            assertEquals("16", location.queryParameter("state"));
            return location.queryParameter("code");
        }
    }

    @Test
    public void linksSwitchesAndUnlinksAnAccount() throws Exception {
        String hytUrl = System.getProperty("rsd.hyt.url");
        HytlifeApi api = new HttpManager(hytUrl, new Gson(), ApiConfig.connectTimeout, ApiConfig.readTimeout).api;
        String code = signIn(hytUrl);

        GetRefreshTokenResponse tokens = api.fetchToken(FORM, REDIRECT, "authorization_code", code,
                "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET").blockingFirst();
        String bearer = ApiConfig.toBearerToken(tokens.access_token);
        assertTrue(api.bindDevice(bearer, new BindRequest(7)).blockingFirst().isSuccess());

        DiscoveryResponse.Result outlet = api.discoverDevices(bearer, new DiscoveryRequest()).blockingFirst().result.get(0);
        assertEquals(DiscoveryResponse.deviceType_outlet, outlet.deviceType);
        assertEquals(DiscoveryResponse.switch_close, outlet.properties.switch1);
        assertTrue(api.controlDevice(bearer, new ControlRequest(outlet.deviceId, DiscoveryResponse.switch_open)).blockingFirst().isSuccess());
        assertEquals(DiscoveryResponse.switch_open,
                api.discoverDevices(bearer, new DiscoveryRequest()).blockingFirst().result.get(0).properties.switch1);

        // the refresh grant keeps the refresh token and gives a new access token
        GetRefreshTokenResponse refreshed = api.refreshToken(FORM, "refresh_token", "YOUR_HYT_CLIENT_ID",
                "YOUR_HYT_CLIENT_SECRET", tokens.refresh_token).blockingFirst();
        assertEquals(tokens.refresh_token, refreshed.refresh_token);
        assertNotEquals(tokens.access_token, refreshed.access_token);
        bearer = ApiConfig.toBearerToken(refreshed.access_token);

        assertTrue(api.unbindDevice(bearer, new UnBindRequest(7)).blockingFirst().isSuccess());
        assertFalse(api.unbindDevice(bearer, new UnBindRequest(7)).blockingFirst().isSuccess());

        // a code is good once
        try {
            api.fetchToken(FORM, REDIRECT, "authorization_code", code, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET").blockingFirst();
            fail("a used code was accepted");
        } catch (HttpException e) {
            assertEquals(400, e.code());
        }
    }
}
