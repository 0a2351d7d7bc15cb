/*
 * Decides whether one dotted version string is newer than another by comparing the segments as
 * numbers, left to right, with toNumber reducing each segment to its digits.
 */
package rsd.version;

public class VersionUtils {

    /**
     * 按"."分段逐段比较数字（段内的非数字字符忽略），如 "1.10" 比 "1.9" 新
     */
    public static boolean isNewerVersion(String newVersion, String oldVersion) {
        // A null or empty new version is never newer, while any non-empty new version counts as
        // newer than a null or empty old one.
        if (newVersion == null || newVersion.isEmpty()) {
            return false;
        }
        if (oldVersion == null || oldVersion.isEmpty()) {
            return true;
        }
        String[] newParts = newVersion.split("\\.");
        String[] oldParts = oldVersion.split("\\.");
        // A missing segment counts as 0, so "1.0" against "1" is equal and returns false, while
        // "1.0.1" against "1" returns true.
        for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
            long n = i < newParts.length ? toNumber(newParts[i]) : 0;
            long o = i < oldParts.length ? toNumber(oldParts[i]) : 0;
            if (n != o) {
                return n > o;
            }
        }
        return false;
    }

    private static long toNumber(String part) {
        // Only digits are kept, so "2b" reads as 2 and "rc1" as 1; too many digits for a long make
        // parseLong throw, which reads as 0.
        String digits = part.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
