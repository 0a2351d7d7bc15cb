/*
 * A plain name and phone pair, filled from one provider row by ContactUtils.readContacts.
 */
package rsd.contact.entity;

public class ContactBean {
    public String name;
    public String phoneNumber;

    public ContactBean(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }
}
