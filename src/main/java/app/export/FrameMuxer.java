/*
 * Subclasses CodecEncoder only to pick the codec; writing frames to the file is left wholly to
 * CodecEncoder.
 */
package app.export;

import android.media.MediaCodecInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import w4.CodecEncoder;

/**
 * The encoder of the path for old devices: a CodecEncoder on the first H.264 encoder listed.
 */
public class FrameMuxer extends CodecEncoder {

    public FrameMuxer(File file, int width, int height, float fps, int bitrate) throws IOException {
        super(file, width, height, fps, bitrate, firstCodec());
    }

    private static MediaCodecInfo firstCodec() {
        // Entries from listCodecs(true) come first, so the false list is used only when the true
        // list is empty; both empty throws IndexOutOfBoundsException.
        ArrayList<MediaCodecInfo> list = CodecEncoder.listCodecs(true);
        list.addAll(CodecEncoder.listCodecs(false));
        return list.get(0);
    }
}
