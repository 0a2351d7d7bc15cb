/*
 * Upload reply: status plus the fileurl of the stored file.
 */
package com.brarevo.http.entity;

public class UploadFileResponse extends BaseResponse {
    public String fileurl;
}
