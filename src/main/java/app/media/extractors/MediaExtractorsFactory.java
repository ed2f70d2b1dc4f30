/*
 * Lets one class stand in for many Media3 extractor factories. The kind fixed at construction
 * decides which library factory each createExtractors call delegates to. The returned array comes
 * straight from that factory, and nothing is cached, so every call asks the delegate again.
 */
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
 * ExtractorsFactory.EMPTY result; 1 to 13 each map to one format.
 */
public final class MediaExtractorsFactory implements ExtractorsFactory {
    /**
     * Values outside 0 to 13, negatives included, reach the WAV default rather than failing.
     */
    public final int kind;

    public MediaExtractorsFactory(int kind) {
        this.kind = kind;
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public final Extractor[] createExtractors() {
        switch (this.kind) {
            case 0:
                // EMPTY yields an empty array, so kind 0 offers no extractor for any format.
                return ExtractorsFactory.EMPTY.createExtractors();
            case 1:
                return AmrExtractor.FACTORY.createExtractors();
            case 2:
                return FlacExtractor.FACTORY.createExtractors();
            case 3:
                return FlvExtractor.FACTORY.createExtractors();
            case 4:
                return MatroskaExtractor.FACTORY.createExtractors();
            case 5:
                return Mp3Extractor.FACTORY.createExtractors();
            case 6:
                // Kinds 6 and 7 both cover MP4 containers but use different extractor classes, so
                // swapping them changes which MP4 layout is parsed.
                return FragmentedMp4Extractor.FACTORY.createExtractors();
            case 7:
                return Mp4Extractor.FACTORY.createExtractors();
            case 8:
                return OggExtractor.FACTORY.createExtractors();
            case 9:
                // Kinds 9 to 13 use extractors from the ts package: AC-3, AC-4, ADTS, program
                // streams and transport streams.
                return Ac3Extractor.FACTORY.createExtractors();
            case 10:
                return Ac4Extractor.FACTORY.createExtractors();
            case 11:
                return AdtsExtractor.FACTORY.createExtractors();
            case 12:
                return PsExtractor.FACTORY.createExtractors();
            case 13:
                return TsExtractor.FACTORY.createExtractors();
            default:
                // WAV has no case number of its own; it is reached by 14 and by every other value
                // outside 0 to 13.
                return WavExtractor.FACTORY.createExtractors();
        }
    }
}
