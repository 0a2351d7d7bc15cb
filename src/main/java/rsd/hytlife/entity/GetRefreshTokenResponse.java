package rsd.hytlife.entity;

public class GetRefreshTokenResponse {
    public String access_token;
    public String refresh_token;
}
