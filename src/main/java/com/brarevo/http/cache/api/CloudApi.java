package com.brarevo.http.cache.api;

import io.reactivex.Observable;

import com.brarevo.http.entity.AddVirtualDevRequest;
import com.brarevo.http.entity.AddVirtualDevResponse;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.BindDeviceRequest;
import com.brarevo.http.entity.BindOpenidRequest;
import com.brarevo.http.entity.DelVirtualDevRequest;
import com.brarevo.http.entity.DeviceAdminRequest;
import com.brarevo.http.entity.DeviceAdminResponse;
import com.brarevo.http.entity.DeviceCustomerbindlistRequest;
import com.brarevo.http.entity.DeviceCustomerbindlistResponse;
import com.brarevo.http.entity.GetDeviceStreamResponse;
import com.brarevo.http.entity.GetVirtualDevListRequest;
import com.brarevo.http.entity.GetVirtualDevListResponse;
import com.brarevo.http.entity.LoginRequest;
import com.brarevo.http.entity.LoginResponse;
import com.brarevo.http.entity.ModifyPwdRequest;
import com.brarevo.http.entity.PadDeviceBindResponse;
import com.brarevo.http.entity.RegisterRequest;
import com.brarevo.http.entity.SendVerifyCodeRequest;
import com.brarevo.http.entity.SendVerifyCodeResponse;
import com.brarevo.http.entity.UpdateUserInfoRequest;
import com.brarevo.http.entity.UploadFileResponse;
import com.brarevo.http.entity.UserIsExistsResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * /vd/save
 * /vd/del
 * /vd/list
 */
public interface CloudApi {

    /**
     * 登录
     */
    @POST("/m/login")
    Observable<LoginResponse> login(@Body LoginRequest loginRequest);

    /**
     * 注册
     */
    @POST("/m/register")
    Observable<BaseResponse> register(@Body RegisterRequest registerRequest);

    /**
     * 获取验证码
     */
    @POST("/m/vcode")
    Observable<SendVerifyCodeResponse> sendVerifyCode(@Body SendVerifyCodeRequest sendVerifyCodeRequest);

    /**
     * 检查用户是否存在
     */
    @GET("/m/exists")
    Observable<UserIsExistsResponse> userIsExists(@Query("mobilephone") String mobilephone);

    /**
     * 修改密码
     */
    @POST("/m/updatep")
    Observable<BaseResponse> modifyPwd(@Body ModifyPwdRequest modifyPwdPadRequest);

    /**
     * 更新用户信息
     */
    @POST("/m/update")
    Observable<BaseResponse> updateUserInfo(@Body UpdateUserInfoRequest updateUserInfoRequest);

    /**
     * 添加虚拟设备
     */
    @POST("/vd/save")
    Observable<AddVirtualDevResponse> addVirtualDev(@Body AddVirtualDevRequest request);

    /**
     * 删除虚拟设备
     */
    @POST("/vd/del")
    Observable<BaseResponse> delVirtualDev(@Body DelVirtualDevRequest request);

    /**
     * 获取虚拟设备列表
     */
    @POST("/vd/list")
    Observable<GetVirtualDevListResponse> getVirtualDevList(@Body GetVirtualDevListRequest request);

    /**
     * 获取设备Admin
     */
    @POST("/device/admin")
    Observable<DeviceAdminResponse> deviceAdmin(@Body DeviceAdminRequest deviceAdminRequest);

    /**
     * 获取用户绑定设备列表
     */
    @POST("/device/customerbindlist")
    Observable<DeviceCustomerbindlistResponse> deviceCustomerbindlist(@Body DeviceCustomerbindlistRequest deviceCustomerbindlistRequest);

    /**
     * 绑定openid
     */
    @POST("/m/bind")
    Observable<BaseResponse> bindOpenid(@Body BindOpenidRequest bindOpenidRequest);

    /**
     * 设备绑定
     */
    @POST("/device/bind")
    Observable<PadDeviceBindResponse> bindDevice(@Body BindDeviceRequest bindDeviceRequest);

    /**
     * 上传文件到服务器
     */
    @Multipart
    @POST("/file/upload")
    Observable<UploadFileResponse> uploadFile(@PartMap Map<String, RequestBody> params);


    /**
     * 获取设备数据流
     */
    @POST("/device/stream/get")
    Observable<GetDeviceStreamResponse> getDeviceStream(@Query("feedid") String feedid, @Query("token") String token);


}
