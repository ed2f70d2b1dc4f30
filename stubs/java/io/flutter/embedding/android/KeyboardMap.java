// Stand-in for the Flutter engine's KeyboardMap (not served by any registry): only the members the glue calls.
package io.flutter.embedding.android;

public final class KeyboardMap {
    /** A physical key and the logical key it stands for. */
    public static final class KeyPair {
        public final long physicalKey;
        public final long logicalKey;

        public KeyPair(long physicalKey, long logicalKey) {
            this.physicalKey = physicalKey;
            this.logicalKey = logicalKey;
        }
    }
}
