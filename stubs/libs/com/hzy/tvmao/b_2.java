// Stand-in for the Kookong infrared SDK's air-conditioner manager (obfuscated names kept): holds
// one AC's state (power, mode, temperature, wind speed and up/down direction), saves it under
// "AC_STATE" in the SDK preferences on every change, and encodes it as an IR pulse pattern.
//
// Pattern: header 9000/4500 us, then the bytes [remote id low, remote id high, power on, mode,
// temperature, wind speed, wind direction, low byte of their sum], each bit LSB first as a 560 us mark
// and a 560 (0) or 1690 (1) us space, then a final 560 us mark.
package com.hzy.tvmao;

import com.hzy.tvmao.ir.a.d_2;

import java.util.HashMap;
import java.util.List;

public class b_2 {
    private static final String STATE_KEY = "AC_STATE";

    private int remoteId;
    private boolean loaded;
    /** 1 off, 0 on. */
    private int power = 1;
    /** 0 cool, 1 heat, 2 auto, 3 fan, 4 dry. */
    private int mode = 0;
    private int temperature = 26;
    /** 0..3 */
    private int windSpeed = 0;
    /** 0..3 */
    private int windDirection = 0;

    /** Loads the IR data of one remote. The ext values are the vendor's data; only the id is used. */
    public void a(int remoteId, HashMap<Integer, String> exts, List<?> keys) {
        this.remoteId = remoteId;
        this.loaded = true;
    }

    /** True while no IR data is loaded: nothing can be sent. */
    public boolean a() {
        return !loaded;
    }

    /** Restores a state saved by this class; an empty string gives the default state (off, cool, 26). */
    public void a(String state) {
        int[] v = {1, 0, 26, 0, 0};
        if (state != null && !state.isEmpty()) {
            String[] parts = state.split(",");
            for (int i = 0; i < v.length; i++) {
                v[i] = Integer.parseInt(parts[i]);
            }
        }
        power = v[0];
        mode = v[1];
        temperature = v[2];
        windSpeed = v[3];
        windDirection = v[4];
    }

    public int c() {
        return power;
    }

    /** Toggles power. */
    public void b() {
        power = power == 1 ? 0 : 1;
        save();
    }

    public int d() {
        return mode;
    }

    /** Next mode: cool, heat, auto, fan, dry, cool... */
    public void e() {
        mode = (mode + 1) % 5;
        save();
    }

    public void a(int mode) {
        if (mode >= 0 && mode <= 4) {
            this.mode = mode;
            save();
        }
    }

    public d_2.a_2 f() {
        return d_2.a_2.UDDIRECT_FULL;
    }

    public int g() {
        return windDirection;
    }

    public void b(int direction) {
        if (direction >= 0 && direction <= 3) {
            windDirection = direction;
            save();
        }
    }

    /** No temperature in fan mode. */
    public boolean h() {
        return mode != 3;
    }

    public int i() {
        return temperature;
    }

    /** 16..30 degrees. */
    public void c(int temperature) {
        if (temperature >= 16 && temperature <= 30) {
            this.temperature = temperature;
            save();
        }
    }

    /** No wind speed in dry mode. */
    public boolean j() {
        return mode != 4;
    }

    public int k() {
        return windSpeed;
    }

    public void d(int speed) {
        if (speed >= 0 && speed <= 3) {
            windSpeed = speed;
            save();
        }
    }

    /** The IR pulse pattern of the current state, or null while no IR data is loaded. */
    public int[] n() {
        if (!loaded) {
            return null;
        }
        int[] bytes = {remoteId & 0xff, (remoteId >> 8) & 0xff, power == 0 ? 1 : 0, mode, temperature, windSpeed, windDirection, 0};
        for (int i = 0; i < 7; i++) {
            bytes[7] += bytes[i];
        }
        int[] pattern = new int[2 + bytes.length * 16 + 1];
        int p = 0;
        pattern[p++] = 9000;
        pattern[p++] = 4500;
        for (int b : bytes) {
            for (int bit = 0; bit < 8; bit++) {
                pattern[p++] = 560;
                pattern[p++] = ((b >> bit) & 1) == 1 ? 1690 : 560;
            }
        }
        pattern[p] = 560;
        return pattern;
    }

    private void save() {
        com.hzy.tvmao.c.a_2.a().a(STATE_KEY, power + "," + mode + "," + temperature + "," + windSpeed + "," + windDirection);
    }
}
