/*
 * Screen where a loaded project's duration and output resolution are chosen with two seek bars and
 * the result is exported to an MP4. onCreate reloads the project by the id in the launching
 * Intent. It wires each bar so that moving it rewrites the project value and its label, saves the
 * project when a drag ends, and seeds both bars from stored values. The save button runs
 * startExport, which configures a VideoExporter; on completion the file is scanned, the screen
 * finishes and MyCreationActivity opens. The exporter is carried across configuration changes
 * through the retained non-configuration instance and reattached in onCreate.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.NumberFormat;

import model.MediaProject;
import storage.ProjectManager;
import app.export.AdHelper;
import app.export.AppUtils;
import app.export.VideoExporter;
import musicpic.motionphoto.cinemagraph.livephoto.activity.MyCreationActivity;

public class SaveActivity extends AppCompatActivity {

    /**
     * Intent extra key for the project; onCreate uses only its id before reloading it through the
     * manager.
     */
    public static String EXTRA_PROJECT = "PROJETO";
    /**
     * Evaluates to 880, the midpoint of the 480 to 1280 slider range, and onCreate compares the
     * stored resolution against it.
     */
    public static int DEFAULT_RESOLUTION = (480 + 1280) / 2;
    /**
     * Output sizes are snapped to multiples of this, e.g. 800 stays 800 while a 450 width becomes
     * 448.
     */
    public static int RESOLUTION_STEP = 16;
    private MediaProject project;
    private ProjectManager presenter;
    private SeekBar tempoSeekBar, resolutionSeekBar;
    private TextView tempoText, resolutionText;
    private Button saveButton;
    /**
     * Resolution the ideal-size label jumps to, derived in onCreate from the project bounds before
     * the resolution bar is first positioned.
     */
    private float idealSize;

    /**
     * Static, so it outlives the activity; each export sets it to the saved folder path plus the
     * project name and ".mp4".
     */
    public static File outputFile;
    private NumberFormat numberFormat;

    /**
     * Slider bounds in pixels; the resolution bar's max is their difference, 800, so progress p
     * means 480 + p.
     */
    public static int MAX_RESOLUTION = 1280, MIN_RESOLUTION = 480;


    private VideoExporter exporter;

    public SaveActivity() {
        // The same manager reloads the project in onCreate and receives every save made when a
        // drag ends.
        presenter = ProjectManager.getInstance(this);
    }

    /**
     * The label is highlighted only when the size matches idealSize exactly.
     */
    private void updateIdealSizeColor(int size) {
        ((TextView) findViewById(R.id.txTamanhoIdeal)).setTextColor(
                AppUtils.getColor(this,
                        size == (int) idealSize ? R.color.colorAzulPadrao : R.color.corTextoCinzaDesativado));
    }


    /**
     * Builds a new VideoExporter from the project's duration and resolution and starts it writing
     * to outputFile with the logo bitmap. For the run it blocks finishing on outside touch and
     * locks orientation. onComplete and onError both restore sensor orientation, and onError also
     * re-allows finishing on outside touch.
     */
    private void startExport(final boolean overlay) {
        setFinishOnTouchOutside(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        exporter = new VideoExporter(this, project);
        exporter.setBitrate(project.getDuration());
        exporter.setMaxSize(project.getResolution());
        exporter.setOverlayEnabled(overlay);
        // Getting the folder creates it for the exporter, which names its own file and hands it
        // to onComplete for the media scanner.
        outputFile = new File(AppUtils.getFolder(getResources().getString(R.string.saved_folder)).getPath() + "/" + project.getName() + ".mp4");
        exporter.setListener(new VideoExporter.ExportListener() {

            @Override
            public void onStart(int frames) {
                if(overlay)
                    AdHelper.getInstance();

                Log.i("PROGRESSO", "INICIOU");
            }
            @Override
            public void onFrame(int frame) {

            }

            @Override
            public void onComplete(File file) {
                // Cleared so that onRetainCustomNonConfigurationInstance no longer hands back a
                // finished export.
                exporter = null;
                Log.i("PROGRESSO", "SALVOU");
                Toast.makeText(SaveActivity.this, getResources().getString(R.string.save_msg_salvo),
                        Toast.LENGTH_LONG).show();
                SaveActivity.this.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                AppUtils.scanMediaFile(
                        SaveActivity.this, file);
                // finish runs before startActivity, so pressing back from the creations screen
                // does not return here.
                finish();
                startActivity(
                        new Intent(SaveActivity.this, MyCreationActivity.class));
            }

            @Override
            public void onError(String s) {
                // Posted to the main thread so the Toast is shown there, whichever thread reports
                // the error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(SaveActivity.this,
                                s, Toast.LENGTH_LONG).show();
                    }
                });
                setFinishOnTouchOutside(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nome_logo, null);
        exporter.execute(outputFile.getPath(), bitmap);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (exporter != null)
            exporter.dismissDialog();
        return exporter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getResources().getString(R.string.salvar_video_titulo));

        // Window features must be requested before setContentView; Android throws if they are
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_save);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Initialised only when no instance exists yet, so reopening this screen does not set it
        // up again.
        if(AdHelper.getInstance() == null)
            AdHelper.init(this);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // A missing extra yields null here, and the getId call below then throws a
        // NullPointerException. The parcelled copy only supplies the id; the stored project
        // replaces it before load runs with the manager.
        project = getIntent().getParcelableExtra(EXTRA_PROJECT);
        project = presenter.loadProject(project.getId());
        project.load(this, presenter);


        tempoSeekBar = findViewById(R.id.seekTempoSave);
        // Progress 0 to 8000 maps to a duration of 10000 - progress ms, so the right end is 2 s
        // and the left end 10 s; e.g. progress 3000 gives 7000 ms.
        tempoSeekBar.setMax(8000);
        tempoText = findViewById(R.id.txTempoSave);
        tempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                project.setDuration(10000 - Math.round(progress / ((float) seekBar.getMax()) * 8000));
                // Shows seconds with at most one decimal in the device locale, e.g. 7500 ms reads
                // 7.5 where the decimal separator is a dot.
                tempoText.setText(numberFormat.format(project.getDuration() / 1000F) + " " + getResources().getString(R.string.salvar_tempo_segundos));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                    // Persisting only when the drag ends avoids a save on every intermediate
                    // progress step.
                    project.save(presenter);
            }
        });
        // Must be created before the setProgress calls below, since they fire onProgressChanged,
        // which formats with it.
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);

            int duration = project.getDuration();
            // A duration under the bar's 2 s minimum starts at 2 s, progress 8000. Values over 10 s
            // give a negative progress, which the SeekBar clamps to 0.
            if (duration < 2000)
                duration = 2000;
            // Move the bar first so the listener fires even when the final value is unchanged
            tempoSeekBar.setProgress(1);
            tempoSeekBar.setProgress(2);
            tempoSeekBar.setProgress(10000 - duration);

        resolutionSeekBar = findViewById(R.id.seekResolucaoSave);
        // Max 800, so progress maps one-to-one onto 480 to 1280 in onProgressChanged.
        resolutionSeekBar.setMax(MAX_RESOLUTION - MIN_RESOLUTION);
        resolutionText = findViewById(R.id.txResolucaoSave);
        resolutionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Works out to MIN_RESOLUTION + progress, e.g. progress 320 gives 800.
                int relevantDimension = MIN_RESOLUTION + Math.round((progress / ((float) seekBar.getMax())) * (MAX_RESOLUTION - MIN_RESOLUTION));
                String resolutionString;

                // Odd values are bumped up, e.g. progress 1 gives 481, which becomes 482.
                if (relevantDimension % 2 != 0)
                    relevantDimension++;

                // Snap the width to a multiple of RESOLUTION_STEP and keep both dimensions even
                if (project.getBounds().width() > project.getBounds().height()) {
                    // Landscape: relevantDimension is the width. E.g. progress 320 on 1920x1080
                    // gives width 800 and height (int)(800*0.5625)=450, shown as 800x450.
                    relevantDimension = RESOLUTION_STEP * ((int) Math.round(relevantDimension / (double) RESOLUTION_STEP));
                    float ratio = ((float) project.getBounds().height()) / project.getBounds().width();
                    int i = (int) (relevantDimension * ratio);
                    if (i % 2 != 0)
                        i++;
                    resolutionString = relevantDimension + "x" + i ;
                } else {
                    // Portrait or square: relevantDimension is the height and i is the width. E.g.
                    // 1080x1920 at progress 320 gives height 800 and width 450; the width snaps to
                    // 448 and the height is recomputed as (int)(448*1.7778)=796, shown as 448 x
                    // 796.
                    int i = (int) (relevantDimension * (((float) project.getBounds().width()) / project.getBounds().height()));
                    if (i % 2 != 0)
                        i++;
                    if(i % RESOLUTION_STEP != 0){
                        i = RESOLUTION_STEP * ((int) Math.round(i / (double) RESOLUTION_STEP));
                        relevantDimension = (int) (i * (((float) project.getBounds().height()) / project.getBounds().width()));
                        if (relevantDimension % 2 != 0)
                            relevantDimension++;
                    }
                    resolutionString = i + " x " + relevantDimension;

                }
                resolutionText.setText(resolutionString);
                // In the portrait case the highlight and the stored value use the recomputed
                // height, not the raw slider value.
                updateIdealSizeColor(relevantDimension);

                // Only this one dimension is stored, and startExport passes it to setMaxSize.
                project.setResolution(relevantDimension);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                    project.save(presenter);
            }
        });

        // Ideal size is the larger source side capped at 1280. For portrait, 1080x1920 gives 1280
        // with a matching width of 720, already a multiple of 16, so 1280 stays.
        if (project.getBounds().height() > project.getBounds().width())
        {
            idealSize = Math.min(project.getBounds().height(), MAX_RESOLUTION);
            if(idealSize * (((float) project.getBounds().width()) / project.getBounds().height()) % RESOLUTION_STEP != 0){
                // Snaps the derived width to 16 and converts back to a height; e.g. 1000x1500
                // gives height 1280 and width 853.33, snapped to 848, giving height
                // (int)(848*1.5)=1272.
                idealSize = ((int) Math.round((idealSize * (((float) project.getBounds().width()) / project.getBounds().height())) / (double) RESOLUTION_STEP))*RESOLUTION_STEP;
                idealSize = ((int) (idealSize * (((float) project.getBounds().height()) / project.getBounds().width())));

            }
        }
        else {
            idealSize = (int) Math.min(project.getBounds().width(), MAX_RESOLUTION);
            // idealSize is a float, so the division keeps its fraction before rounding: width 1000
            // gives 62.5, which rounds to 63, so 1008.
            idealSize = RESOLUTION_STEP * ((int) Math.round((double) (idealSize / RESOLUTION_STEP)));

        }


        // Sources under 480 still get 480, and an odd result is bumped to even, like the values
        // the resolution listener produces.
        idealSize = Math.max(idealSize, MIN_RESOLUTION);
        idealSize = idealSize % 2 != 0 ? idealSize + 1 : idealSize;

        int resolution = project.getResolution();

        if (resolution > DEFAULT_RESOLUTION) {
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            // E.g. a stored 720 gives progress 240; values below 480 go negative and the SeekBar
            // clamps them to 0.
            resolutionSeekBar.setProgress(resolution - MIN_RESOLUTION);
            TextView buttonIdealSize = findViewById(R.id.txTamanhoIdeal);
            buttonIdealSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving the bar re-runs onProgressChanged, which updates the label, highlight
                    // and project resolution; e.g. ideal 1280 gives progress 800. Nothing is
                    // saved, since only a drag end saves.
                    resolutionSeekBar.setProgress((int) idealSize - MIN_RESOLUTION);
                }
            });
            saveButton = findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startExport(false);
                }
            });
        } else {
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            resolutionSeekBar.setProgress(resolution - MIN_RESOLUTION);
            TextView buttonIdealSize = findViewById(R.id.txTamanhoIdeal);
            buttonIdealSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resolutionSeekBar.setProgress((int) idealSize - MIN_RESOLUTION);
                }
            });
            saveButton = findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startExport(false);
                }
            });
        }



        // Outside touches may finish the screen until an export starts.
        setFinishOnTouchOutside(true);
        // Reattach an export that survived a configuration change
        exporter = (VideoExporter) getLastCustomNonConfigurationInstance();
        if (exporter != null) {
            exporter.setActivity(this);
            // A running export keeps the screen open and gets back the progress dialog that was
            // closed before the configuration change.
            if (exporter.isRunning()) {
                setFinishOnTouchOutside(false);
                exporter.showProgressDialog();
            }
        }
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow, enabled in onCreate, behaves as back, and returning true
        // consumes the event.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
