// Stand-in for the Kookong infrared SDK's preferences singleton (obfuscated name kept): string
// values kept for the life of the process. The SDK's air-conditioner manager saves its state here.
package com.hzy.tvmao.c;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private final Map<String, String> values = new HashMap<>();

    /** The singleton. */
    public static a_2 a() {
        return INSTANCE;
    }

    /** Saves a string. */
    public synchronized void a(String key, String value) {
        values.put(key, value);
    }

    /** The saved string, or def. */
    public synchronized String b(String key, String def) {
        String value = values.get(key);
        return value == null ? def : value;
    }
}
