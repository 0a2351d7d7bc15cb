/*
 * Holds one public auth_url string; nothing here sets or checks it.
 */
package rsd.auth.entity;

public class IotsAuthUrlResponse {
    public String auth_url;
}
