/*
 * Device-side endpoints returned as RxJava2 Observables through the proxy that ResponseCacheBase
 * builds with GsonConverterFactory and the shared cached client. Under
 * RxJava2CallAdapterFactory.create() a request is sent once for each subscription, so subscribing
 * twice sends it twice. Paths start with "/", so Retrofit resolves them against the host root of
 * the base URL, and any path segment in that URL is dropped. Most methods send the token as a
 * query parameter next to a JSON body. issueSoftversion and tertokenG are POSTs that carry only
 * query parameters.
 */
package com.brarevo.http.cache.api;

import io.reactivex.Observable;

import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.BindModifyRequest;
import com.brarevo.http.entity.CheckAppVersionRequest;
import com.brarevo.http.entity.CheckAppVersionResponse;
import com.brarevo.http.entity.DeviceActivatResponse;
import com.brarevo.http.entity.DeviceControlRequest;
import com.brarevo.http.entity.DeviceControlResponse;
import com.brarevo.http.entity.DeviceDisbindRequest;
import com.brarevo.http.entity.DeviceDisbindResponse;
import com.brarevo.http.entity.DeviceSoftversionIssueResponse;
import com.brarevo.http.entity.DeviceSoftversionQueryRequest;
import com.brarevo.http.entity.DeviceSoftversionQueryResponse;
import com.brarevo.http.entity.TertokenGResponse;
import com.brarevo.http.entity.TertokenSRequest;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * deviceActivat repeats the GET of DeviceQueryApi with the same query names but returns an
 * Observable instead of a Call.
 */
public interface DeviceApi {

    /**
     * 设备激活
     */
    @GET("/device/activat")
    Observable<DeviceActivatResponse> deviceActivat(@Query("uuid") String uuid, @Query("token") String token, @Query("brand") String brand,
                                             @Query("model") String model, @Query("device") String device, @Query("mac") String mac,
                                             @Query("secretpw") String secretpw);

    /**
     * 检查app更新
     */
    @POST("/app/version")
    Observable<CheckAppVersionResponse> checkAppVersion(@Body CheckAppVersionRequest checkAppVersionRequest);

    /**
     * 检查设备版本更新
     */
    @POST("/device/softversion/issue")
    Observable<DeviceSoftversionIssueResponse> issueSoftversion(@Query("token") String token, @Query("feedid") String feedid);

    /**
     * 获取tertoken
     */
    @POST("/tertoken/g")
    Observable<TertokenGResponse> tertokenG(@Query("token") String token);

    /**
     * The token goes into the query string and TertokenSRequest becomes the request body; the
     * server's reply is read as a plain BaseResponse.
     */
    @POST("/tertoken/s")
    Observable<BaseResponse> tertokenS(@Query("token") String token, @Body TertokenSRequest tertokenSRequest);

    /**
     * 设备解绑
     */
    @POST("/device/disbind")
    Observable<DeviceDisbindResponse> deviceDisbind(@Query("token") String token, @Body DeviceDisbindRequest deviceDisbindRequest);

    /**
     * 修改一个用户和设备的绑定关系
     */
    @POST("/device/bindmodify")
    Observable<BaseResponse> bindModify(@Query("token") String token, @Body BindModifyRequest bindModifyRequest);

    /**
     * 查询设备版本
     */
    @POST("/device/softversion/query")
    Observable<DeviceSoftversionQueryResponse> querySoftversion(@Query("token") String token, @Body DeviceSoftversionQueryRequest deviceSoftversionQueryRequest);

    /**
     * 设备控制
     */
    @POST("/device/control")
    Observable<DeviceControlResponse> deviceControl(@Query("token") String token, @Body DeviceControlRequest deviceControlRequest);

}
