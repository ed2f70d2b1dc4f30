/*
 * Acts as one Guava Function whose mapping is picked by kind. Kinds 0 to 8 cover extractor names,
 * track types, cue bundle conversion, labels, parameter quoting, multisets and cue z-index. Any
 * other kind treats the input as a Clock and returns a new DefaultAnalyticsCollector. Each call is
 * independent and keeps no state.
 */
package app.analytics.events;

import android.os.Bundle;

import androidx.media3.common.Label;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.mp4.Track;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMultiset;

import java.util.Collection;

public final class MappingFunction implements Function {
    // Selects which mapping this instance applies.
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    public final Object apply(Object input) {
        switch (this.kind) {
            case 0:
                return ((Extractor)input).getUnderlyingImplementation().getClass().getSimpleName();
            case 1:
                return Integer.valueOf(((TrackGroup)input).type);
            case 2:
                // Identity apart from the cast, so a non-Track input fails here rather than later.
                return (Track)input;
            case 3:
                // Kinds 3 and 4 are inverse directions: Bundle to Cue and Cue to Bundle.
                return Cue.fromBundle((Bundle)input);
            case 4:
                return ((Cue)input).toSerializableBundle();
            case 5:
                // For language "en" and value "English" this yields "en: English".
                return ((Label)input).language + ": " + ((Label)input).value;
            case 6:
                // A MediaType parameter value: kept when it is a token, else quoted.
                final String value = (String)input;
                // A value that is non-empty, all printable ASCII and free of the listed separators
                // stays bare, so "utf-8" is returned as is. Otherwise it is quoted, so "a b"
                // becomes "\"a b\"". Backslashes are escaped before quotes so the added escapes
                // are not doubled.
                return !value.isEmpty() && CharMatcher.ascii().and(CharMatcher.javaIsoControl().negate()).and(CharMatcher.noneOf(" ()<>@,;:\\\"/[]?=")).matchesAllOf(value)
                        ? value : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            case 7:
                return ImmutableMultiset.copyOf((Collection)input);
            case 8:
                return Integer.valueOf(((Cue)input).zIndex);
        }
        return new DefaultAnalyticsCollector((Clock)input);
    }
}
