/*
 * A phonebook row for the adapter's list. It pairs a contact with a checked flag that changes in
 * place, and every instance reports the same row type.
 */
package rsd.ui.adapter.phonebook;

import rsd.contact.entity.ContactBean;
import rsd.ui.adapter.AdapterItem;

public class PhonebookItem implements AdapterItem {
    public static final int PHONEBOOK_ITEM = 18121901;

    public ContactBean contact;
    public boolean checked;

    public PhonebookItem(ContactBean contact, boolean checked) {
        this.contact = contact;
        this.checked = checked;
    }

    @Override
    public int getItemType() {
        return PHONEBOOK_ITEM;
    }
}
