/*
 * Request body of the contact upload: a numeric type plus contacts as name and phone pairs, which
 * Gson serializes under these field names.
 */
package rsd.contact.entity;

import java.util.List;

public class ContactRequest {
    public int type;
    public List<Contact> contacts;

    public ContactRequest(int type, List<Contact> contacts) {
        this.type = type;
        this.contacts = contacts;
    }

    public static class Contact {
        public String name;
        public String phone;

        public Contact(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }
    }
}
