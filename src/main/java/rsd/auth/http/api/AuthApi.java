package rsd.auth.http.api;

import d.b_2;
import d.c.f;
import d.c.i;

import java.util.List;

import rsd.auth.entity.IotsAuthUrlResponse;
import rsd.auth.entity.IotsResponse;

public interface AuthApi {


    @f(a = "/web/smart_home/iots/144/auth_url")
    public b_2<IotsAuthUrlResponse> getIotsAuthUrl(@i(a = "Authorization")String authorization);


    @f(a = "/web/smart_home/user/iots")
    public b_2<List<IotsResponse.Item>> getIots(@i(a = "Authorization")String authorization);



}
