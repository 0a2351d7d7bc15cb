/*
 * Null-tolerant text checks: isEmpty treats null and zero length alike, and equals compares
 * CharSequences by content.
 */
package com.brarevo.http.entity;

public class TextUtils {

    public static boolean isEmpty(CharSequence str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        // Same reference, including both null, is equal; one null is not.
        if (a == b)
            return true;
        int length;
        if (a != null && b != null && (length = a.length()) == b.length()) {
            if (a instanceof String && b instanceof String) {
                return a.equals(b);
            } else {
                // Lets a String equal a StringBuilder with the same characters.
                for (int i = 0; i < length; i++) {
                    if (a.charAt(i) != b.charAt(i))
                        return false;
                }
                return true;
            }
        }
        return false;
    }


}
