/*
 * Acts as a Guava predicate that tests one media metadata entry, with the kind chosen at
 * construction deciding which entry type the argument is cast to and which field must match. Kinds
 * 0 to 5 have their own checks and every other kind tests the auxiliary-tracks offset key; an
 * argument of the wrong type throws ClassCastException.
 */
package app.dispatch;

import com.google.common.base.Predicate;

public final class MetadataFilter implements Predicate {
    public MetadataFilter(int kind) {
        this.kind = kind;
    }
    // Selects which metadata check is applied.
    public final int kind;
    @Override public final boolean apply(Object v) {
        switch (kind) {
            case 0: {
                return !((androidx.media3.exoplayer.hls.HlsTrackMetadataEntry) v).variantInfos.isEmpty();
            }
            case 1: {
                // Calling equals on the literal returns false instead of throwing when the field
                // is null; case 2 needs both domain and description to match.
                return "iTunSMPB".equals(((androidx.media3.extractor.metadata.id3.CommentFrame) v).description);
            }
            case 2: {
                return "com.apple.iTunes".equals(((androidx.media3.extractor.metadata.id3.InternalFrame) v).domain) && "iTunSMPB".equals(((androidx.media3.extractor.metadata.id3.InternalFrame) v).description);
            }
            case 3: {
                return "TLEN".equals(((androidx.media3.extractor.metadata.id3.TextInformationFrame) v).id);
            }
            case 4: {
                return ((androidx.media3.container.MdtaMetadataEntry) v).key.equals(androidx.media3.container.MdtaMetadataEntry.KEY_AUXILIARY_TRACKS_MAP);
            }
            case 5: {
                return ((androidx.media3.container.MdtaMetadataEntry) v).key.equals(androidx.media3.container.MdtaMetadataEntry.KEY_AUXILIARY_TRACKS_INTERLEAVED);
            }
            default: {
                return ((androidx.media3.container.MdtaMetadataEntry) v).key.equals(androidx.media3.container.MdtaMetadataEntry.KEY_AUXILIARY_TRACKS_OFFSET);
            }
        }
    }
}
