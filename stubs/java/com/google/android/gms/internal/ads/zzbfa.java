// Stand-in for the ad SDK's obfuscated protobuf size helper com.google.android.gms.internal.ads.zzbfa: encoded sizes of int32/int64 fields.
package com.google.android.gms.internal.ads;

public class zzbfa {

    /** Bytes taken by an int32 field: its tag and its varint (a negative value takes ten). */
    public static int c(int fieldNumber, int value) {
        return tagSize(fieldNumber) + (value >= 0 ? varint32Size(value) : 10);
    }

    /** Bytes taken by an int64 field: its tag and its varint. */
    public static int b(int fieldNumber, long value) {
        return tagSize(fieldNumber) + varint64Size(value);
    }

    private static int tagSize(int fieldNumber) {
        return varint32Size(fieldNumber << 3);
    }

    private static int varint32Size(int value) {
        if ((value & (~0 << 7)) == 0) return 1;
        if ((value & (~0 << 14)) == 0) return 2;
        if ((value & (~0 << 21)) == 0) return 3;
        if ((value & (~0 << 28)) == 0) return 4;
        return 5;
    }

    private static int varint64Size(long value) {
        if ((value & (~0L << 7)) == 0) return 1;
        if (value < 0) return 10;
        int n = 2;
        value >>>= 14;
        while (value != 0) {
            n++;
            value >>>= 7;
        }
        return Math.min(n, 10);
    }
}
