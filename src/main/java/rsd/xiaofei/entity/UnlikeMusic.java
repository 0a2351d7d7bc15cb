/*
 * Response holder with one success flag, exposed both as a field and through isSuccess.
 */
package rsd.xiaofei.entity;

public class UnlikeMusic {

    public boolean success;

    public boolean isSuccess() {
        return success;
    }
}
