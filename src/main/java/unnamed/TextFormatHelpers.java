/*
 * Static helpers that build strings through StringBuilder chains, write or log values, and read
 * Tink serialization type URLs. Most of them take a caller's StringBuilder or a prefix, append the
 * arguments in signature order and return the text; the newBuilder variants return the builder
 * itself so that more can be appended.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.internal.zzacx;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;

import io.sentry.ILogger;
import io.sentry.ObjectWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class TextFormatHelpers {
    /**
     * Looks the value up before writing the field name. A missing key gives null, and that null is
     * still written under name.
     */
    public static void writeMapValue(Map map, String key, ObjectWriter writer, String name, ILogger logger) throws IOException {
        Object value = map.get(key);
        writer.name(name);
        writer.value(logger, value);
    }

    /**
     * Compares the type URL of the serialization's key template with expectedUrl using equals, so
     * case and whitespace must match exactly.
     */
    public static boolean hasKeyTypeUrl(ProtoParametersSerialization serialization, String expectedUrl) {
        return serialization.getKeyTemplate().getTypeUrl().equals(expectedUrl);
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    /**
     * Shifts x by a, scales by b, then offsets by c; for x=5, a=1, b=2, c=3 the result is
     * (5-1)*2+3 = 11.
     */
    public static float linearScale(float x, float a, float b, float c) {
        return (x - a) * b + c;
    }

    /**
     * The first term is whatever zzacx.zzA returns for prefix, not prefix itself; the ints are
     * added with Java's wrapping arithmetic, so a large sum overflows without error.
     */
    public static int sumThreeInts(int prefix, int part, int suffix) {
        return zzacx.zzA(prefix) + part + suffix;
    }

    public static int sumFourInts(int prefix, int part1, int part2, int suffix) {
        return zzacx.zzA(prefix) + part1 + part2 + suffix;
    }

    /**
     * Changes the caller's builder and returns all of its content, not just the appended part; a
     * null adapter or layout manager appears as the text null.
     */
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder builder) {
        builder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:"
                + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return builder.toString();
    }

    /**
     * Appends the key's runtime class, which prints as the word class followed by the fully
     * qualified name.
     */
    public static String appendKeyClassName(Key key, StringBuilder builder) {
        builder.append(key.getClass());
        return builder.toString();
    }

    public static String appendSerializationTypeUrl(ProtoKeySerialization serialization, StringBuilder builder) {
        builder.append(serialization.getTypeUrl());
        return builder.toString();
    }

    public static String appendKeyTemplateTypeUrl(ProtoParametersSerialization serialization, StringBuilder builder) {
        builder.append(serialization.getKeyTemplate().getTypeUrl());
        return builder.toString();
    }

    public static String appendInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String appendIntAndString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String appendIntStringInt(String prefix, int value1, String separator, int value2) {
        return new StringBuilder(prefix).append(value1).append(separator).append(value2).toString();
    }

    public static String appendFragment(String s, Fragment fragment, String tag) {
        return new StringBuilder(s).append(fragment).append(tag).toString();
    }

    public static String appendString(String prefix, String text) {
        return new StringBuilder(prefix).append(text).toString();
    }

    public static String joinThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * These appenders write into the caller's builder, so repeated calls build up and each return
     * holds the full text so far; sb "n=", value 4 and suffix "px" give "n=4px".
     */
    public static String appendIntString(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendLongString(StringBuilder sb, long value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendThreeStrings(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    /**
     * Returns the builder instead of a String so callers can keep appending.
     */
    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }

    public static StringBuilder newBuilderIntString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderIntStringIntString(String prefix, int value1, String middle, int value2, String suffix) {
        return new StringBuilder(prefix).append(value1).append(middle).append(value2).append(suffix);
    }

    public static StringBuilder newBuilderTwoStrings(String prefix, String a, String b) {
        return new StringBuilder(prefix).append(a).append(b);
    }

    /**
     * value1 and value2 are autoboxed to Integer; if key1 equals key2, the second put overwrites
     * the first and only value2 remains.
     */
    public static void putIntEntries(int value1, HashMap map, String key1, int value2, String key2) {
        map.put(key1, value1);
        map.put(key2, value2);
    }

    /**
     * Throws ClassCastException for any non-null argument and does nothing for null.
     */
    public static void throwIfNotNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Logs at warning level through media3's Log with tag as the tag and prefix plus value as the
     * message; for example, prefix "size=" with 3 logs size=3.
     */
    public static void logWarnInt(String prefix, int value, String tag) {
        Log.w(tag, new StringBuilder(prefix).append(value).toString());
    }

    public static void logWarnString(String base, String contextId, String tag) {
        Log.w(tag, new StringBuilder(base).append(contextId).toString());
    }

    /**
     * Returns nothing; callers read the result from sb afterwards.
     */
    public static void appendFourStrings(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }
}
