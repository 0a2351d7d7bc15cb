/*
 * Reads every phone-number row from the contacts provider and maps each row to a ContactBean.
 */
package rsd.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import rsd.contact.entity.ContactBean;

/**
 * 读取手机通讯录(需 READ_CONTACTS 权限)
 */
public class ContactUtils {

    /**
     * One entry per phone number, ordered by name; an empty list when the provider has none.
     */
    public static List<ContactBean> readContacts(Context context) {
        List<ContactBean> contacts = new ArrayList<>();
        // Projection index 0 is the display name and index 1 the number, matching the getString
        // calls; the null selection takes every phone row.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // query can return null; an empty list spares callers a null check.
        if (cursor == null) {
            return contacts;
        }
        // The finally closes the cursor even when reading a row throws.
        try {
            while (cursor.moveToNext()) {
                // A contact with several numbers yields one bean per number; either column may be
                // null for a row that lacks it.
                contacts.add(new ContactBean(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }
}
