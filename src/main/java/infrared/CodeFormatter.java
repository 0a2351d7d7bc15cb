/*
 * Builds comma-separated lowercase hex strings from decimal codes, cycle first; "&"-joined
 * alternatives are rotated through with a map the caller keeps between calls.
 */
package infrared;

import android.util.SparseIntArray;

public class CodeFormatter {
    /**
     * Non-numeric fields throw NumberFormatException. For "10&20&30" at position i, codesCycle
     * stores the last index used: none gives 0 ("a"), then 1 ("14"), 2, and back to 0; a null map
     * always picks the first.
     */
    public static String formatCodesWithCycle(int cycle, String codesString, SparseIntArray codesCycle) {
        String[] codes = codesString.split(",");
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toHexString(cycle));
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            if (code.contains("&")) {
                int index = 0;
                String[] items = code.split("&");
                if (codesCycle == null) {
                    code = items[index];
                } else {
                    int lastIndex = codesCycle.get(i, -1);
                    if (lastIndex > -1 && lastIndex < items.length - 1) {
                        index = lastIndex + 1;
                    }
                    code = items[index];
                    codesCycle.put(i, index);
                }
            }
            code = code.trim();
            sb.append(",").append(Integer.toHexString(Integer.parseInt(code)));
        }
        return sb.toString();
    }

    public static String formatCodes(int cycle, int[] codes) {
        // Null or empty input yields null rather than the cycle alone.
        if (codes == null || codes.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toHexString(cycle));
        for (int code : codes) {
            sb.append(",").append(Integer.toHexString(code));
        }
        return sb.toString();
    }
}
