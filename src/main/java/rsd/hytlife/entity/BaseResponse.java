package rsd.hytlife.entity;

public class BaseResponse {
    public int code;
    public String msg;

    // 0表示成功
    public boolean isSuccess() {
        return code == 0;
    }
}
