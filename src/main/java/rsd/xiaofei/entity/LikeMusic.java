/*
 * Response holder with a single success flag, readable directly or through isSuccess.
 */
package rsd.xiaofei.entity;

public class LikeMusic {

    public boolean success;

    public boolean isSuccess() {
        return success;
    }
}
