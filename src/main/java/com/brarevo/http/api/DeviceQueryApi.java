package com.brarevo.http.api;

import com.brarevo.http.entity.DeviceActivatResponse;
import com.brarevo.http.entity.DeviceAdminResponse;
import com.brarevo.http.entity.DeviceBindResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * These methods return Call rather than Observable, so callers execute or enqueue them. deviceAdmin here
 * sends a GET with query parameters to the same path that CloudApi posts a body to.
 */
public interface DeviceQueryApi {
    //------通用APi---------------------
    @GET("/device/bind")
    public Call<DeviceBindResponse> deviceBind(@Query("token") String token, @Query("feed_id") int feed_id,
                                               @Query("device_id") String device_id, @Query("access_key") String access_key);

    /**
     * 获取设备Admin
     */
    @GET("/device/admin")
    public Call<DeviceAdminResponse> deviceAdmin(@Query("token") String token, @Query("deviceid") String deviceid, @Query("uuid") String uuid);

    /**
     * 设备激活
     */
    @GET("/device/activat")
    public Call<DeviceActivatResponse> deviceActivat(@Query("uuid") String uuid, @Query("token") String token, @Query("brand") String brand,
                                                     @Query("model") String model, @Query("device") String device, @Query("mac") String mac, @Query("secretpw") String secretpw);
}
