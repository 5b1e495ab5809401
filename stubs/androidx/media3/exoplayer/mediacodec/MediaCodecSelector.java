// Stand-in for media3's MediaCodecSelector: lists the decoders to try for a MIME type. DEFAULT asks
// the platform's MediaCodecList for its decoders of that type.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

public interface MediaCodecSelector {
  MediaCodecSelector DEFAULT =
      (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
        List<MediaCodecInfo> decoders = new ArrayList<>();
        for (android.media.MediaCodecInfo info :
            new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
          if (info.isEncoder()) continue;
          for (String type : info.getSupportedTypes()) {
            if (!type.equalsIgnoreCase(mimeType)) continue;
            android.media.MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
            boolean secure = capabilities.isFeatureSupported(
                android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
            boolean tunneling = capabilities.isFeatureSupported(
                android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
            if ((!requiresSecureDecoder || secure) && (!requiresTunnelingDecoder || tunneling)) {
              decoders.add(new MediaCodecInfo(info.getName()));
            }
          }
        }
        return decoders;
      };

  /**
   * Declares no exception here, whereas media3's getDecoderInfos throws
   * MediaCodecUtil.DecoderQueryException.
   */
  List<MediaCodecInfo> getDecoderInfos(
      String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder);
}
