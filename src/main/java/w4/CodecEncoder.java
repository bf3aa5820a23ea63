/*
 * Turns a sequence of bitmaps into an MP4 file. Pick an encoder with listCodecs, construct, call
 * writeFrame once per frame, then call finish; call release instead if encoding fails. Each frame
 * goes from ARGB ints to YUV bytes and into a codec input buffer. drain then moves the encoded
 * output to the muxer. The muxer gets its track and starts only when the codec reports its output
 * format, and the track index is shared between those two steps. frameIndex times every queued
 * buffer, including the final end-of-stream marker.
 */
package w4;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Encodes ARGB frames to H.264 with one MediaCodec, in synchronous mode, into an MP4 file.
 */
public class CodecEncoder {

    private static final String MIME = "video/avc";
    private static final long TIMEOUT_US = 10000;

    private final int width, height, colorFormat;
    private final float fps;
    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the output format arrives; encoded samples only come after that, so
     * writeSampleData never sees -1.
     */
    private int track = -1;
    private int frameIndex;

    /**
     * The device's H.264 encoders: with true the vendor (hardware) ones, with false the platform's
     * software ones, whose names start with "OMX.google." or "c2.android.".
     */
    public static ArrayList<MediaCodecInfo> listCodecs(boolean hardware) {
        ArrayList<MediaCodecInfo> list = new ArrayList<>();
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            String name = codecInfo.getName();
            boolean software = name.startsWith("OMX.google.") || name.startsWith("c2.android.");
            // software == hardware drops software encoders when hardware ones are wanted, and
            // vendor ones when software ones are wanted.
            if (!codecInfo.isEncoder() || software == hardware) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME)) {
                    list.add(codecInfo);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Starts the codec for width x height frames at fps; bitrate is in kbit/s.
     */
    public CodecEncoder(File file, int width, int height, float fps, int bitrate, MediaCodecInfo codecInfo) throws IOException {
        this.width = width;
        this.height = height;
        this.fps = fps;
        colorFormat = chooseColorFormat(codecInfo);
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // 4000 kbit/s becomes 4,000,000 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
        // Older encoders read the frame rate as an integer only.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(fps));
        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createByCodecName(codecInfo.getName());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Created but not started: drain starts it once the codec's output format is known.
        muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * The first 4:2:0 format the codec lists that toYuv can write.
     */
    private static int chooseColorFormat(MediaCodecInfo codecInfo) {
        for (int format : codecInfo.getCapabilitiesForType(MIME).colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return format;
            }
        }
        throw new IllegalArgumentException(codecInfo.getName() + " takes no YUV 4:2:0 input");
    }

    /**
     * Queues the next frame (width x height), timed by its index at fps.
     */
    public void writeFrame(Bitmap frame) {
        int[] argb = new int[width * height];
        // The frame must be at least width x height, or getPixels throws.
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = toYuv(argb);
        int index = nextInput();
        ByteBuffer buffer = codec.getInputBuffer(index);
        // clear() resets the position so put writes from the start of the buffer.
        buffer.clear();
        buffer.put(yuv);
        // At 30 fps the fourth frame (index 3) is stamped 100,000 µs.
        codec.queueInputBuffer(index, 0, yuv.length, presentationTimeUs(frameIndex++), 0);
        // A non-blocking drain after every frame keeps the codec's output from filling up while
        // input is queued.
        drain(false);
    }

    /**
     * Ends the stream, writes what is left and closes the file.
     */
    public void finish() {
        // The empty end marker carries the time just after the last frame.
        codec.queueInputBuffer(nextInput(), 0, 0, presentationTimeUs(frameIndex),
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        codec.stop();
        codec.release();
        muxer.stop();
        muxer.release();
    }

    /**
     * Frees the codec and the muxer after a failed encode; the file is left unfinished.
     */
    public void release() {
        codec.release();
        try {
            muxer.release();
        } catch (IllegalStateException e) {
            // A started muxer that holds no sample can't be stopped; the file is dropped anyway.
        }
    }

    private long presentationTimeUs(int index) {
        // The long product is divided by a float and then truncated: at 29.97 fps, index 1 gives
        // 33,366 µs.
        return (long) (index * 1000000L / fps);
    }

    /** An input buffer index, draining output while the codec has none free. */
    private int nextInput() {
        int index;
        // Each try waits up to 10 ms; pending output is drained so the codec can free an input
        // buffer.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        return index;
    }

    /**
     * Moves the encoded output into the muxer, which starts with the codec's output format. Without
     * endOfStream it returns once no output is ready; with it, once the last buffer is through.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            // A timeout of 0 returns at once between frames. At end of stream it waits 10 ms per
            // try and keeps looping until the buffer with the end flag comes out.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                // This runs once, before the first encoded buffer, so the muxer is started before
                // any writeSampleData call.
                muxer.start();
            } else if (index >= 0) {
                // Codec config data already went to the muxer with the output format.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track, data, info);
                }
                // Every dequeued buffer is released, including skipped config and empty ones, so
                // the codec can reuse it.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * BT.601 limited-range Y plane, then the chroma of each 2x2 block: interleaved U,V for the
     * semi-planar format, a U plane then a V plane for the planar one.
     */
    private byte[] toYuv(int[] argb) {
        // Odd sizes round up: a 101-pixel-wide frame has 51 chroma columns.
        int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
        int chromaSize = chromaWidth * chromaHeight;
        // A 4 x 2 frame needs 8 Y bytes plus 2 * 2 chroma bytes, 12 in total.
        byte[] yuv = new byte[width * height + 2 * chromaSize];
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                // Alpha is dropped; only red, green and blue are converted.
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // White (255, 255, 255) gives (56228 >> 8) + 16 = 235, and black gives 16, the
                // limits of limited range.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is sampled from the top-left pixel of each 2 x 2 block, not averaged over
                // it.
                if (x % 2 == 0 && y % 2 == 0) {
                    int i = (y / 2) * chromaWidth + x / 2;
                    // For any grey the three weights sum to 0, so U and V come out at the neutral
                    // 128.
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int base = width * height;
                    if (planar) {
                        yuv[base + i] = u;
                        yuv[base + chromaSize + i] = v;
                    } else {
                        // In the semi-planar layout the i-th U,V pair sits at bytes base + 2i and
                        // base + 2i + 1.
                        yuv[base + 2 * i] = u;
                        yuv[base + 2 * i + 1] = v;
                    }
                }
            }
        }
        return yuv;
    }
}
