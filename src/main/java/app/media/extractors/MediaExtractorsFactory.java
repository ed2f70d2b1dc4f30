package app.media.extractors;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.amr.AmrExtractor;
import androidx.media3.extractor.flac.FlacExtractor;
import androidx.media3.extractor.flv.FlvExtractor;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

/**
 * Supplies the extractor array for one container format, selected by kind. Kind 0 takes the
 * ExtractorsFactory.a() result; 1 to 13 each map to one format.
 */
public final class MediaExtractorsFactory implements ExtractorsFactory {
    public final int kind;

    public MediaExtractorsFactory(int i) {
        this.kind = i;
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public final Extractor[] createExtractors() {
        // Values 14 and above, and negative values, all yield the WAV extractors, so a bad kind
        // silently picks WAV instead of failing.
        switch (this.kind) {
            case 0:
                return ExtractorsFactory.a();
            case 1:
                return AmrExtractor.a();
            case 2:
                return FlacExtractor.a();
            case 3:
                return FlvExtractor.a();
            case 4:
                return MatroskaExtractor.a();
            case 5:
                // Mp3Extractor and Mp4Extractor are reached through b() and c() rather than a();
                // keep those exact calls when editing.
                return Mp3Extractor.b();
            case 6:
                return FragmentedMp4Extractor.a();
            case 7:
                return Mp4Extractor.c();
            case 8:
                return OggExtractor.a();
            case 9:
                return Ac3Extractor.a();
            case 10:
                return Ac4Extractor.a();
            case 11:
                return AdtsExtractor.a();
            case 12:
                return PsExtractor.a();
            case 13:
                return TsExtractor.a();
            default:
                return WavExtractor.a();
        }
    }
}
