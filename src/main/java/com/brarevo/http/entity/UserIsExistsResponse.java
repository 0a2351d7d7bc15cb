/*
 * Reply telling whether a user exists.
 */
package com.brarevo.http.entity;

public class UserIsExistsResponse extends BaseResponse {
    public boolean exist;

    public boolean isExist() {
        return isSuccess() && exist;
    }

    /**
     * Both checks need success, so on a failed reply isExist and unExist are both false.
     */
    public boolean unExist() {
        return isSuccess() && !exist;
    }
}
