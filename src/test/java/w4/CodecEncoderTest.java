/*
 * Runs the encoder under Robolectric with fake encoders registered through TestDevice. One test
 * checks that listCodecs splits them by its flag, giving the vendor encoder for true and the
 * software one for false. The other test writes one red 4x2 frame, finishes, and compares the
 * output file byte for byte with the planar YUV of red.
 */
package w4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import musicpic.motionphoto.cinemagraph.livephoto.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class CodecEncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void vendorEncodersAreListedBeforeSoftwareOnes() {
        TestDevice.addEncoder("OMX.google.h264.encoder", CodecCapabilities.COLOR_FormatYUV420Planar);
        TestDevice.addEncoder("OMX.vendor.avc.encoder", CodecCapabilities.COLOR_FormatYUV420Planar);
        ArrayList<MediaCodecInfo> vendor = CodecEncoder.listCodecs(true), software = CodecEncoder.listCodecs(false);
        assertEquals(1, vendor.size());
        assertEquals("OMX.vendor.avc.encoder", vendor.get(0).getName());
        assertEquals(1, software.size());
        assertEquals("OMX.google.h264.encoder", software.get(0).getName());
    }

    @Test
    public void planarFramesHoldTheBt601YuvOfTheColour() throws Exception {
        TestDevice.addEncoder("OMX.vendor.avc.encoder", CodecCapabilities.COLOR_FormatYUV420Planar);
        File file = folder.newFile("out.mp4");
        CodecEncoder encoder = new CodecEncoder(file, 4, 2, 30f, 2000, CodecEncoder.listCodecs(true).get(0));
        Bitmap red = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        encoder.writeFrame(red);
        encoder.finish();
        // Eight Y samples, then the U plane and the V plane of the two 2x2 blocks.
        byte[] yuv = {82, 82, 82, 82, 82, 82, 82, 82, 90, 90, (byte) 240, (byte) 240};
        // Pure red (255,0,0) with BT.601 studio-range weights gives Y = 16 + 0.257·255 ≈ 82, U =
        // 128 − 0.148·255 ≈ 90 and V = 128 + 0.439·255 ≈ 240. Since 240 is above 127, it needs the
        // byte casts. The whole file is compared, so in this setup it holds only these raw
        // samples.
        assertArrayEquals(yuv, Files.readAllBytes(file.toPath()));
    }
}
