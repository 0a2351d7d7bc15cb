/*
 * Retrofit declarations of two GET endpoints that each take the raw Authorization header value:
 * one returns an authorization URL response, the other a list of IotsResponse items.
 */
package rsd.auth.http.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

import java.util.List;

import rsd.auth.entity.IotsAuthUrlResponse;
import rsd.auth.entity.IotsResponse;

public interface AuthApi {


    @GET("/web/smart_home/iots/144/auth_url")
    public Call<IotsAuthUrlResponse> getIotsAuthUrl(@Header("Authorization")String authorization);


    @GET("/web/smart_home/user/iots")
    public Call<List<IotsResponse.Item>> getIots(@Header("Authorization")String authorization);



}
