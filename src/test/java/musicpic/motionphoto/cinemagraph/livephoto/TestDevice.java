/*
 * Sets up Robolectric's storage and codec shadows so export code sees mounted external storage
 * and, when asked, an H.264 encoder. setUp runs before an activity is built; addEncoder can also
 * be called later to append encoders in the order they should be found. Each encoder is registered
 * twice: once in the codec list for capability lookup, and once as a shadow codec that does the
 * actual buffer work.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Environment;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The host's part of the device: mounted storage and, when asked, one H.264 encoder. */
public class TestDevice {

    public static void setUp(boolean withEncoder) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This encoder advertises YUV 4:2:0 semi-planar input, the format whose frame sizes the
        // save tests compute.
        if (withEncoder) addEncoder("OMX.host.avc.encoder", CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }

    /** The encoder copies each input to its output, so the file holds the raw YUV frames. */
    public static void addEncoder(String name, int colorFormat) {
        // Advertises video/avc at up to 1920×1080 with the single given colour format, so encoder
        // selection sees exactly one input format per codec.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[]{colorFormat}).build())
                .build());
        // Input and output buffers are 1<<20 = 1048576 bytes, enough for a 64×48 frame of 4608
        // bytes but not a full 1920×1080 frame of 3110400.
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }
}
