/*
 * Defines seven static int constants with consecutive values, grouped in a nested class for lookup
 * by name.
 */
package com.google.android.gms.ads.a;

public final class a {
    public static final class a_2 {
        /**
         * Each following constant is one higher, ending at s7.
         */
        public static final int s1 = 2131558689;
        public static final int s2 = 2131558690;
        public static final int s3 = 2131558691;
        public static final int s4 = 2131558692;
        public static final int s5 = 2131558693;
        public static final int s6 = 2131558694;
        public static final int s7 = 2131558695;
    }
}
