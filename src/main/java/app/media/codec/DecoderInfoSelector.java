/*
 * Acts as a MediaCodecSelector with two lookups chosen by kind. Kind 0 queries MediaCodecUtil
 * directly. Any other kind delegates to the PREFER_SOFTWARE selector.
 */
package app.media.codec;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

public final class DecoderInfoSelector implements MediaCodecSelector {
    // Selects which decoder lookup is used.
    public final int kind;

    public DecoderInfoSelector(int kind) {
        this.kind = kind;
    }

    /**
     * DecoderQueryException from either lookup propagates unchanged.
     */
    public final List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        switch (this.kind) {
            case 0:
                return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        }
        return MediaCodecSelector.PREFER_SOFTWARE.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    }
}
