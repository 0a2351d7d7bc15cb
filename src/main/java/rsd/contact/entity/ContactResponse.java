/*
 * Reply of the contact upload, parsed from the JSON fields code and message.
 */
package rsd.contact.entity;

public class ContactResponse {
    public int code;
    public String message;

    // 0表示成功
    public boolean isSuccess() {
        return code == 0;
    }
}
