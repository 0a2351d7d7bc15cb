/*
 * Retrofit description of the remote service: two token calls pass every parameter in the query
 * string, and four device calls post a JSON body to one shared path, where the bind, unbind and
 * control bodies set a type field that tells them apart. Device calls take the Authorization
 * header as given, so callers pass ApiConfig.toBearerToken output; Retrofit omits a header whose
 * value is null.
 */
package rsd.hytlife.http.api;

import io.reactivex.Observable;

import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rsd.hytlife.entity.BaseResponse;
import rsd.hytlife.entity.BindRequest;
import rsd.hytlife.entity.ControlRequest;
import rsd.hytlife.entity.DiscoveryRequest;
import rsd.hytlife.entity.DiscoveryResponse;
import rsd.hytlife.entity.GetRefreshTokenResponse;
import rsd.hytlife.entity.UnBindRequest;

public interface HytlifeApi {
    /**
     * Exchanges a refresh token for new tokens; Content-Type is caller-supplied, and no body is
     * declared since all fields travel as query parameters.
     */
    @POST("/oauth/token.php")
    Observable<GetRefreshTokenResponse> refreshToken(@Header("Content-Type") String contentType,
                                              @Query("grant_type") String grantType,
                                              @Query("client_id") String clientId,
                                              @Query("client_secret") String clientSecret,
                                              @Query("refresh_token") String refreshToken);

    /**
     * Shares the token endpoint with refreshToken, sending redirect_uri and code in place of
     * refresh_token.
     */
    @POST("/oauth/token.php")
    Observable<GetRefreshTokenResponse> fetchToken(@Header("Content-Type") String contentType,
                                            @Query("redirect_uri") String redirectUri,
                                            @Query("grant_type") String grantType,
                                            @Query("code") String code,
                                            @Query("client_id") String clientId,
                                            @Query("client_secret") String clientSecret);

    @POST("/thirdplat/ifly")
    Observable<DiscoveryResponse> discoverDevices(@Header("Authorization") String bearerAccessToken, @retrofit2.http.Body DiscoveryRequest request);

    @POST("/thirdplat/ifly")
    Observable<BaseResponse> controlDevice(@Header("Authorization") String bearerAccessToken, @retrofit2.http.Body ControlRequest request);

    @POST("/thirdplat/ifly")
    Observable<BaseResponse> unbindDevice(@Header("Authorization") String bearerAccessToken, @retrofit2.http.Body UnBindRequest request);

    @POST("/thirdplat/ifly")
    Observable<BaseResponse> bindDevice(@Header("Authorization") String bearerAccessToken, @retrofit2.http.Body BindRequest request);
}
