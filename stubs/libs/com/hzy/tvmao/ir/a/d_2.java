// Stand-in for the Kookong infrared SDK's air-conditioner state class (obfuscated name kept); the
// app uses only its up/down wind direction capability enum.
package com.hzy.tvmao.ir.a;

public class d_2 {
    public enum a_2 {
        UDDIRECT_ONLY_SWING,
        UDDIRECT_FULL,
        UDDIRECT_ONLY_FIX
    }
}
