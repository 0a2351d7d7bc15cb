/*
 * Retrofit declaration for uploading the contact list as a JSON body, with the token as a query
 * parameter.
 */
package rsd.contact.http.api;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rsd.contact.entity.ContactRequest;
import rsd.contact.entity.ContactResponse;

/**
 * The leading slash in the path resolves against the base URL's host, so any path in baseUrl is
 * dropped.
 */
public interface ContactApi {
    /**
     * 上传通讯录; the token is the session token sealed with EncryptUtil.encrypt.
     */
    @POST("/contact/upload")
    Observable<ContactResponse> uploadContacts(@Query("token") String encryptedToken, @Body ContactRequest request);
}
