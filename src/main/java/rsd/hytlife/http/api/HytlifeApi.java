package rsd.hytlife.http.api;

import a.a.i_2;

import d.c.i;
import d.c.o;
import d.c.t;

import rsd.hytlife.entity.BaseResponse;
import rsd.hytlife.entity.BindRequest;
import rsd.hytlife.entity.ControlRequest;
import rsd.hytlife.entity.DiscoveryRequest;
import rsd.hytlife.entity.DiscoveryResponse;
import rsd.hytlife.entity.GetRefreshTokenResponse;
import rsd.hytlife.entity.UnBindRequest;

/**
 * The two token calls share one path and differ only in their parameters. The Authorization
 * parameter takes the whole header value, such as the string ApiConfig.toBearerToken returns.
 */
public interface HytlifeApi {
    @o(a = "/oauth/token.php")
    i_2<GetRefreshTokenResponse> refreshToken(@i(a = "Content-Type") String contentType,
                                              @t(a = "grant_type") String grantType,
                                              @t(a = "client_id") String clientId,
                                              @t(a = "client_secret") String clientSecret,
                                              @t(a = "refresh_token") String refreshToken);

    @o(a = "/oauth/token.php")
    i_2<GetRefreshTokenResponse> fetchToken(@i(a = "Content-Type") String contentType,
                                            @t(a = "redirect_uri") String redirectUri,
                                            @t(a = "grant_type") String grantType,
                                            @t(a = "code") String code,
                                            @t(a = "client_id") String clientId,
                                            @t(a = "client_secret") String clientSecret);

    /**
     * All four device calls use this same path, so the type field in the request body ("control",
     * "bind", "unbind", ...) is what tells them apart.
     */
    @o(a = "/thirdplat/ifly")
    i_2<DiscoveryResponse> discoverDevices(@i(a = "Authorization") String bearerAccessToken, @d.c.a_2 DiscoveryRequest request);

    @o(a = "/thirdplat/ifly")
    i_2<BaseResponse> controlDevice(@i(a = "Authorization") String bearerAccessToken, @d.c.a_2 ControlRequest request);

    @o(a = "/thirdplat/ifly")
    i_2<BaseResponse> unbindDevice(@i(a = "Authorization") String bearerAccessToken, @d.c.a_2 UnBindRequest request);

    @o(a = "/thirdplat/ifly")
    i_2<BaseResponse> bindDevice(@i(a = "Authorization") String bearerAccessToken, @d.c.a_2 BindRequest request);
}
