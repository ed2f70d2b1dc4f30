// Stand-in for Places' zzacx (not served by any registry; minified protobuf output helper): only the member
// unnamed.TextFormatHelpers calls, the size of an unsigned 32-bit varint.
package com.google.android.libraries.places.internal;

public final class zzacx {
    /** Bytes a value takes as an unsigned varint: 7 bits a byte, 1 to 5 bytes. */
    public static int zzA(int value) {
        return value == 0 ? 1 : (38 - Integer.numberOfLeadingZeros(value)) / 7;
    }
}
