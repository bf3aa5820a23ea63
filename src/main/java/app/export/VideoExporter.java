/*
 * Renders a MediaProject into a looping MP4 on a background AsyncTask and registers the file with
 * MediaStore. The constructor fixes the video size and a timestamped output path. onPreExecute
 * derives the frame count and shows a progress dialog, and doInBackground tries each listed codec
 * in turn until one encoding attempt succeeds. Each frame blends two samples of the layer stack
 * taken half a loop apart, so the clip repeats without a visible seam. Progress goes to the dialog
 * and the listener, and onPostExecute or onCancelled closes the dialog and clears isRunning.
 */
package app.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import musicpic.motionphoto.cinemagraph.livephoto.R;
import v4.LayerStack;
import w4.CodecEncoder;
import model.MediaProject;
import overlay.OverlayLayer;

/**
 * Params is Object so the second execute argument can carry an optional preview Bitmap; progress
 * values are a pair of current frame index and total frame count.
 */
public class VideoExporter extends AsyncTask<Object, Integer, Object> {
    private Activity activity;
    /**
     * Read only by encodeLegacy, where it allows the preview thumbnail band to be drawn on every
     * frame.
     */
    private boolean showOverlay = true;
    private ExportListener listener;
    /**
     * Set true in onPreExecute and false again in onPostExecute or onCancelled, so it covers the
     * whole run including the dialog.
     */
    private boolean isRunning = false;
    private ProgressDialog progressDialog;

    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    public boolean isRunning(){
        return isRunning;
    }

    /**
     * onError is called from the encode methods on the background thread as well as from
     * doInBackground, so implementations must not assume they run on the UI thread; onFrame
     * receives a 1-based frame number.
     */
    public interface ExportListener {
        void onStart(int cycleFrameCount);

        void onFrame(int frameIndex);

        void onComplete(File output);

        void onError(String message);
    }

    /**
     * Assigned inside each encode attempt and handed to onComplete, so it refers to the last file
     * attempted.
     */
    private File outputFile;
    private String outputPath;
    private MediaProject project;

    /**
     * Starts as the project's longer side; only encodeLegacy reads it, and setMaxSize must be
     * called before execute to take effect.
     */
    private int maxSize;
    private int videoWidth;
    private int videoHeight;

    /**
     * Computed in onPreExecute from bitrate; the encode loops and the progress percentage both
     * depend on it.
     */
    private int frameCount;

    /**
     * Besides being passed to the encoders, this value is the loop period in milliseconds for
     * frame sampling and the base of frameCount; the default 2000 gives a 2-second loop of 60
     * frames.
     */
    private int bitrate = 2000;


    public VideoExporter(Activity activity, MediaProject project) {
        this.activity = activity;
        this.project  = project;
        videoWidth = project.getWidth();
        videoHeight  = project.getHeight();
        // The longer side of the project, e.g. a 1920x1080 project gives 1920.
        maxSize=project.getWidth()>project.getHeight()?project.getWidth():project.getHeight();
        String fileName = buildFileName();

        File outputDir = new File(
                Environment.getExternalStorageDirectory() + "/" +
                        activity.getResources().getString(R.string.folder_name) + "/video");

        // The path is fixed once here, so every retry in doInBackground overwrites the same file.
        outputPath = new File(outputDir.getAbsolutePath(), fileName).getAbsolutePath();
    }

    private String buildFileName() {
        String datePart = new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.ENGLISH)
                .format(new Date());

        return "video_" + datePart + ".mp4";
    }

    /**
     * Encodes frameCount frames at 30 fps into outputPath with the given codec, at the video size.
     * Returns true after the file is registered with MediaStore; on failure it reports onError,
     * frees the encoder and returns false.
     */
    private boolean encodeWithCodec(Bitmap previewBitmap, MediaCodecInfo codecInfo) {
        // Any earlier file at the path, including one left by a failed codec attempt, is removed
        // so the encoder starts on an empty file.
        if ((outputFile = new File(outputPath)).exists()) {
            outputFile.delete();
        }
        CodecEncoder encoder = null;
        try {
            final Rect crop = project.getCropRect();
            encoder = new CodecEncoder(outputFile, videoWidth, videoHeight, 30f, bitrate, codecInfo);
            // With no preview bitmap the ratio is 0, so the gradient and thumbnail sizes collapse
            // to zero height.
            float frameThumbRatio = previewBitmap == null ? 0 : (float) previewBitmap.getHeight() / previewBitmap.getWidth();
            float longestSide = videoWidth > videoHeight ? videoWidth : videoHeight;
            float frameThumbWidth = longestSide * 0.15f;
            // The thumbnail width is 15% of the longest video side with a floor of 80; a 400-pixel
            // side gives 60, which is raised to 80.
            if (frameThumbWidth < 80) {
                frameThumbWidth = 80;
            }
            Bitmap frameThumb = previewBitmap == null ? null : Bitmap.createScaledBitmap(previewBitmap, Math.round(frameThumbWidth), Math.round(frameThumbWidth * frameThumbRatio), true);
            Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            framePaint.setFilterBitmap(true);
            Paint gradientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            gradientPaint.setFilterBitmap(true);
            gradientPaint.setStyle(Paint.Style.FILL);
            gradientPaint.setColor(Color.WHITE);
            gradientPaint.setShader(new android.graphics.LinearGradient(0, frameThumbWidth * frameThumbRatio,
                    videoWidth / 2, frameThumbWidth * frameThumbRatio,
                    Color.WHITE, Color.argb(0, 255, 255, 255),
                    android.graphics.Shader.TileMode.CLAMP));
            float scale = 1.0f;
            // Scale only ever shrinks, and only when the crop's longer side exceeds the matching
            // video dimension; a 2000x1500 crop with videoWidth 1000 gives 0.5, while a square
            // crop keeps 1.0.
            if (crop.width() > crop.height() && videoWidth < crop.width()) {
                scale = (float) videoWidth / crop.width();
            } else if (crop.height() > crop.width() && videoHeight < crop.height()) {
                scale = (float) videoHeight / crop.height();
            }
            // Background and overlay are scaled by the same factor, so layer coordinates, which
            // are scaled below, stay aligned with them.
            Bitmap background = Bitmap.createScaledBitmap(project.getBitmap(),
                    (int)(project.getWidth() * scale),
                    (int)(project.getHeight() * scale),true);
            Bitmap overlay=null;
            if(project.getOverlayBitmap()!=null) overlay=Bitmap.createScaledBitmap(project.getOverlayBitmap(),
                    (int)(project.getOverlayBitmap().getWidth()  * scale),
                    (int)(project.getOverlayBitmap().getHeight() * scale),
                    true);
            LayerStack layerStack = new LayerStack(AppUtils.composeBackground(background, overlay, Bitmap.Config.ARGB_8888));
            for (OverlayLayer layer : project.getLayers()) {
                layerStack.addLayer(layer.scale(scale));
            }
            Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // The layer stack's render is copied into a mutable bitmap and the foreground
            // composition is drawn over it once; this static top layer is then stamped at full
            // alpha on every frame.
            Bitmap overlayLayer = Bitmap.createBitmap(layerStack.render(Bitmap.Config.ARGB_8888));
            Canvas overlayCanvas = new Canvas(overlayLayer);
            Bitmap frameOverlay = AppUtils.composeForeground(background, overlay, Bitmap.Config.ARGB_8888);
            overlayCanvas.drawBitmap(frameOverlay, 0, 0, overlayPaint);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            Bitmap frame = Bitmap.createBitmap((int) (project.getWidth() * scale), (int) (project.getHeight() * scale),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            // The background is painted only once: frame is never cleared, so each iteration's
            // partly transparent samples are drawn over whatever the previous frame left.
            canvas.drawBitmap(background, 0, 0, overlayPaint);
            for (int i = 0; i < frameCount; i++) {
                // Both samples come from the same period; frame i sits at i*1000/30 ms and its
                // partner half a period later, wrapped by modulo. With period 2000, frame 45 is at
                // 1500 ms and its partner at (1500+1000)%2000 = 500 ms.
                Bitmap firstSample = FrameRenderer.instance().renderFrame(layerStack, bitrate, 30f, i * 1000f / 30f, Bitmap.Config.ARGB_8888);
                float thisTimeMs = i * 1000f / 30f;
                float secondTimeMs = (thisTimeMs + bitrate / 2f) % bitrate;
                Bitmap secondSample = FrameRenderer.instance().renderFrame(layerStack, bitrate, 30f, secondTimeMs, Bitmap.Config.ARGB_8888);
                // Each sample's alpha comes from its own time in the period, so as one sample
                // fades out near the wrap point the other, half a period away, carries the image.
                paint.setAlpha(FrameRenderer.instance().alphaAt(bitrate, thisTimeMs));
                canvas.drawBitmap(firstSample, 0, 0, paint);
                paint.setAlpha(FrameRenderer.instance().alphaAt(bitrate, secondTimeMs));
                canvas.drawBitmap(secondSample, 0, 0, paint);
                canvas.drawBitmap(overlayLayer, 0, 0, overlayPaint);
                // Cropping and scaling work on a copy, leaving frame intact as the accumulating
                // surface for the next iteration.
                Bitmap frameRs = frame.copy(Bitmap.Config.ARGB_8888, true);
                // The crop rectangle is in project coordinates, so it is scaled by the same factor
                // as the bitmaps; a left edge of 200 at scale 0.5 becomes x 100.
                if(crop != null) frameRs = Bitmap.createBitmap(frameRs,
                        (int) (crop.left   * scale),
                        (int) (crop.top    * scale),
                        (int) (crop.width()  * scale),
                        (int) (crop.height() * scale));
                // Every encoded frame is resized to exactly videoWidth by videoHeight, the size
                // the encoder was opened with.
                frameRs  = Bitmap.createScaledBitmap(frameRs, videoWidth, videoHeight, true);
                encoder.writeFrame(frameRs);
                // Delivers the index and total to onProgressUpdate on the UI thread.
                publishProgress(i, frameCount);
            }
            // The encoder is finished before the MediaStore row is inserted, so the file is
            // complete when it is indexed.
            encoder.finish();
            layerStack.release();
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, project.getTitle());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, outputFile.getAbsolutePath());
            // The row points at the file by its DATA path, which lets media browsers find the
            // clip.
            activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if(listener != null) listener.onError(activity.getString(R.string.error_outOfMemory));
        } catch (Exception e) {
            e.printStackTrace();
            if(listener != null) listener.onError(e.getMessage());
        }
        // Every failed attempt reports onError and frees its encoder. doInBackground goes on to try
        // further codecs and cancels the task only when none succeeds.
        if (encoder != null) encoder.release();
        return false;
    }

    private boolean encodeLegacy(Bitmap previewBitmap) {
        if ((outputFile = new File(outputPath)).exists()) {
            outputFile.delete();
        }
        FrameMuxer encoder = null;
        try {
            final Rect crop = project.getCropRect();

            // The crop's aspect ratio decides the saved size, with the longer side set to maxSize.
            // With maxSize 1080, an 800x600 crop gives 1080x810 and a 600x800 crop gives 810x1080;
            // a square crop takes neither branch and gives 1080x1080.
            int saveWidth = crop.width() > crop.height() ? maxSize : Math.round((float) maxSize * ((float) crop.width() / (float) crop.height()));
            // Odd sizes are bumped up by one, e.g. 811 becomes 812, keeping both dimensions even
            // as 4:2:0 video frames need.
            if (saveWidth % 2 != 0) saveWidth += 1;
            int saveHeight = crop.width() < crop.height() ? maxSize  : Math.round((float)maxSize * ((float) crop.height() / (float) crop.width()));
            if (saveHeight % 2 != 0) saveHeight += 1;

            encoder = new FrameMuxer(outputFile, saveWidth, saveHeight, 30f, bitrate);

            float frameThumbRatio = previewBitmap == null ? 0 : (float) previewBitmap.getHeight() / previewBitmap.getWidth();
            float longestSide = saveWidth > saveHeight ? saveWidth : saveHeight;
            float frameThumbWidth = longestSide * 0.15f;
            if (frameThumbWidth < 80) {
                frameThumbWidth = 80;
            }
            Bitmap frameThumb = previewBitmap == null ? null : Bitmap.createScaledBitmap(previewBitmap,
                    Math.round(frameThumbWidth),
                    Math.round(frameThumbWidth * frameThumbRatio),
                    true);
            Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            framePaint.setFilterBitmap(true);
            Paint gradientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            gradientPaint.setFilterBitmap(true);
            gradientPaint.setStyle(Paint.Style.FILL);
            gradientPaint.setColor(Color.WHITE);
            gradientPaint.setShader(new android.graphics.LinearGradient(0, frameThumbWidth * frameThumbRatio,
                    saveWidth/2, frameThumbWidth * frameThumbRatio,
                    Color.WHITE, Color.argb(0, 255, 255, 255),
                    android.graphics.Shader.TileMode.CLAMP));
            float scale = 1.0f;
            // Same shrink-only rule as encodeWithCodec, but against maxSize rather than the video
            // dimensions.
            if (crop.width() > crop.height() && maxSize < crop.width()) {
                scale = (float) maxSize / crop.width();
            } else if (crop.height() > crop.width() && maxSize < crop.height()) {
                scale = (float) maxSize / crop.height();
            }
            Bitmap background = Bitmap.createScaledBitmap(project.getBitmap(),
                    (int)(project.getWidth() * scale),
                    (int)(project.getHeight() * scale),true);
            Bitmap overlay=null;
            if(project.getOverlayBitmap()!=null) overlay=Bitmap.createScaledBitmap(project.getOverlayBitmap(),
                    Math.round(project.getOverlayBitmap().getWidth()  * scale),
                    Math.round(project.getOverlayBitmap().getHeight() * scale),
                    true);
            LayerStack layerStack = new LayerStack(AppUtils.composeBackground(background, overlay, Bitmap.Config.ARGB_8888));
            for (OverlayLayer layer : project.getLayers()) {
                layerStack.addLayer(layer.scale(scale));
            }
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Bitmap overlayLayer = Bitmap.createBitmap(layerStack.render(Bitmap.Config.ARGB_8888));
            Canvas overlayCanvas = new Canvas(overlayLayer);
            Bitmap frameOverlay = AppUtils.composeForeground(background, overlay, Bitmap.Config.ARGB_8888);
            overlayCanvas.drawBitmap(frameOverlay, 0, 0, paint);
            // A fresh Paint replaces the one used to build overlayLayer, so the alpha changes
            // below do not touch that paint.
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            Bitmap frame = Bitmap.createBitmap((int) (project.getWidth() * scale), (int) (project.getHeight() * scale),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawBitmap(background, 0, 0, paint);
            for (int i = 0; i < frameCount; i++) {
                Bitmap firstSample = FrameRenderer.instance().renderFrame(layerStack, bitrate, 30f, i * 1000f / 30f, Bitmap.Config.ARGB_8888);
                float thisTimeMs = i * 1000f / 30f;
                float secondTimeMs = (thisTimeMs + bitrate / 2f) % bitrate;
                Bitmap secondSample = FrameRenderer.instance().renderFrame(layerStack, bitrate, 30f, secondTimeMs, Bitmap.Config.ARGB_8888);
                paint.setAlpha(FrameRenderer.instance().alphaAt(bitrate, thisTimeMs));
                canvas.drawBitmap(firstSample, 0, 0, paint);
                paint.setAlpha(FrameRenderer.instance().alphaAt(bitrate, secondTimeMs));
                canvas.drawBitmap(secondSample, 0, 0, paint);
                // Alpha is reset because this path shares one Paint between the samples, the
                // overlay and the thumbnail.
                paint.setAlpha(255);
                canvas.drawBitmap(overlayLayer, 0, 0, paint);
                Bitmap frameRs = frame.copy(Bitmap.Config.ARGB_8888, true);
                if(crop != null) frameRs = Bitmap.createBitmap(frameRs,
                        (int) (crop.left   * scale),
                        (int) (crop.top    * scale),
                        (int) (crop.width()  * scale),
                        (int) (crop.height() * scale));
                // The scaled copy is written out; frame stays the drawing surface for the next frame.
                frameRs = Bitmap.createScaledBitmap(frameRs, saveWidth, saveHeight, true);
                Canvas frameCanvas = new Canvas(frameRs);
                // The thumbnail is drawn after scaling, in output pixels, so its size is
                // independent of the project scale. The margin is 10% of the thumbnail width, e.g.
                // a 1080-pixel side gives width 162 and margin 16.2, and the white band is padded
                // 5 pixels above and below it, fading to transparent at half the frame width.
                if (showOverlay && frameThumb != null) {
                    float thumbMargin = 0.1f * frameThumbWidth;
                    frameCanvas.drawRect(0, thumbMargin - 5, saveWidth, frameThumb.getHeight() + thumbMargin + 5, gradientPaint);
                    frameCanvas.drawBitmap(frameThumb, thumbMargin, thumbMargin, paint);
                }
                encoder.writeFrame(frameRs);
                publishProgress(i, frameCount);
            }
            encoder.finish();
            layerStack.release();
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, project.getTitle());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, outputFile.getAbsolutePath());
            activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if(listener != null) listener.onError(activity.getString(R.string.error_outOfMemory));
        } catch (Exception e) {
            // Unlike the OutOfMemoryError branch, this one does not print the stack trace; the
            // listener gets only the exception message.
            if(listener != null) listener.onError(e.getMessage());
        }
        if (encoder != null) encoder.release();
        return false;
    }

    @Override
    protected Object doInBackground(Object... params) {
        Bitmap previewBitmap=null;
        // Only the second execute argument is read; the first is ignored by this code.
        if(params.length>1) previewBitmap = (Bitmap) params[1];
        boolean success=false;
        // Codecs from listCodecs(true) come first in the list, followed by those from
        // listCodecs(false), which sets the order of attempts.
        ArrayList<MediaCodecInfo> list = CodecEncoder.listCodecs(true);
        list.addAll(CodecEncoder.listCodecs(false));
        for (MediaCodecInfo codecInfo : list) {
            // Below API 23 the legacy muxer is used, and it is still called once per listed codec
            // until one call succeeds, ignoring codecInfo. An empty codec list means no attempt is
            // made at all.
            if(Build.VERSION.SDK_INT < 23) {
                success=encodeLegacy(previewBitmap);
            } else {
                success=encodeWithCodec(previewBitmap, codecInfo);
            }
            if(success) break;
        }
        if(!success) {
            // Cancelling routes AsyncTask to onCancelled instead of onPostExecute, so onComplete
            // is not called after this error.
            if(listener != null) listener.onError(activity.getString(R.string.error_video));
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // The percentage uses the 1-based frame number; frame index 29 of 60 gives (30/60)*100 =
        // 50.
        if (progressDialog != null) progressDialog.setProgress(Math.round((((float) values[0] + 1f) / frameCount) * 100f));

        if(listener != null) {
            listener.onFrame(values[0] + 1);
            Log.i("INFO", "SALVANDO FRAME " + (values[0]+1) + " DE " + values[1]);
        }
    }

    /**
     * The activity supplies resources, the content resolver and the dialog's context, so it must
     * be valid before execute.
     */
    public void setActivity(Activity activity){
        this.activity = activity;
    }

    public void setOverlayEnabled(boolean enabled){
        showOverlay = enabled;
    }

    public void setMaxSize(int maxSize){
        this.maxSize = maxSize;
    }

    public void setListener(ExportListener listener){
        this.listener = listener;
    }

    public void setBitrate(int bitrate){

        this.bitrate = bitrate;
    }

    /**
     * The dialog is built once and reused on later calls; a non-cancelable, non-modal window with
     * the screen kept on stays up for the whole export.
     */
    public void showProgressDialog(){
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setTitle(activity.getResources().getString(R.string.save_msg_gerando));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressDialog.show();
    }



    @Override
    protected void onCancelled() {
        super.onCancelled();
        isRunning = false;
        dismissDialog();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The dismiss is skipped once the activity is destroyed; the reference is cleared either
        // way, so the next showProgressDialog builds a new dialog.
        if (activity!=null && !activity.isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
        progressDialog=null;
        isRunning = false;
        if(listener != null) listener.onComplete(outputFile);
    }

    /**
     * This runs on the UI thread before doInBackground, so bitrate must be set before execute for
     * frameCount to match the loop period; 2000 ms at 30 fps gives 60 frames.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        frameCount = Math.round(((bitrate * 30f)/1000f));
        if(listener != null) listener.onStart(frameCount);
        showProgressDialog();
        isRunning = true;
    }
}
