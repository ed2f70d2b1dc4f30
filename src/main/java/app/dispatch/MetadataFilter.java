package app.dispatch;

import com.google.common.base.Predicate;

/**
 * Guava predicate whose check is picked by kind; the argument type must match the kind's cast.
 */
public final class MetadataFilter implements Predicate {
    public MetadataFilter(int kind) {
        this.kind = kind;
    }
    // Selects which metadata check is applied.
    public final int kind;
    @Override public final boolean apply(Object v) {
        // Kinds 4 and 5 and the default all take an MdtaMetadataEntry but call different checks,
        // so renumbering changes which filter applies.
        switch (kind) {
            // Kind 0 needs an HlsTrackMetadataEntry.
            case 0: {
                return androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory.a((androidx.media3.exoplayer.hls.HlsTrackMetadataEntry) v);
            }
            // Kinds 1 and 2 take different id3 frame types; passing the wrong one throws
            // ClassCastException.
            case 1: {
                return androidx.media3.extractor.GaplessInfoHolder.a((androidx.media3.extractor.metadata.id3.CommentFrame) v);
            }
            case 2: {
                return androidx.media3.extractor.GaplessInfoHolder.b((androidx.media3.extractor.metadata.id3.InternalFrame) v);
            }
            case 3: {
                return androidx.media3.extractor.mp3.Mp3Extractor.a((androidx.media3.extractor.metadata.id3.TextInformationFrame) v);
            }
            case 4: {
                return androidx.media3.extractor.mp4.Mp4Extractor.e((androidx.media3.container.MdtaMetadataEntry) v);
            }
            case 5: {
                return androidx.media3.extractor.mp4.Mp4Extractor.b((androidx.media3.container.MdtaMetadataEntry) v);
            }
            default: {
                return androidx.media3.extractor.mp4.Mp4Extractor.d((androidx.media3.container.MdtaMetadataEntry) v);
            }
        }
    }
}
