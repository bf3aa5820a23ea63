/*
 * Lists the app's saved MP4 videos from its storage folder and lets the user play, share or delete
 * them. onCreate clears the shared static videoPaths list, fills it by scanning the folder, then
 * hands the same list to VideoAdapter, which calls back into shareVideo, playVideo and
 * showDeleteDialog with a list position. Because adapter and activity share one list, removing an
 * entry from videoPaths and notifying the adapter is what keeps the screen in sync. The play
 * button at the top closes the screen with RESULT_OK.
 */
package musicpic.motionphoto.cinemagraph.livephoto.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import musicpic.motionphoto.cinemagraph.livephoto.R;
import musicpic.motionphoto.cinemagraph.livephoto.splashnative.MyApplication;
import musicpic.motionphoto.cinemagraph.livephoto.splashnative.StartActivity;

import adapters.VideoAdapter;

import app.export.AppUtils;

public class MyCreationActivity extends Activity implements VideoAdapter.VideoActionListener {
    /**
     * Static, so it outlives this activity and is visible to other classes; onCreate clears it
     * before each scan so entries are not duplicated.
     */
    public static ArrayList<String> videoPaths = new ArrayList<>();
    File savedFolder;
    /**
     * Stays null when external storage is not mounted; scanVideos then finds no files.
     */
    File savedFolderPath;
    VideoAdapter adapter;
    RecyclerView recyclerView;
    private ImageView playButton;
    private TextView titleText;

    /**
     * Appends every file over 1024 bytes whose path contains ".mp4" anywhere, walking listFiles()
     * from last to first; a null folder, or one for which listFiles() returns null, only prints a
     * message.
     */
    private void scanVideos(final File file) {
        final File[] listFile = file != null ? file.listFiles() : null;
        if (listFile != null) {
            for (int i = listFile.length - 1; i >= 0; i--) {
                final String fullPath = listFile[i].toString();
                File video = new File(listFile[i].toString());
                Log.d("" + video.length(), "" + video.length());
                // Files of 1 KB or less are treated as invalid.
                if (video.length() <= 1024) {
                    Log.e("Invalid Image", "Delete Image");
                } else if (video.toString().contains(".mp4")) {
                    videoPaths.add(fullPath);
                }
                System.out.println(fullPath);
            }
        } else {
            System.out.println("Empty Folder");
        }
    }

    @Override
    public void shareVideo(int position) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) +" Create By :" + "https://play.google.com/store/apps/details?id=" + this.getPackageName());
        // On API 23 and up the file is exposed through a FileProvider whose authority is the
        // package name plus ".provider", which must match the manifest entry; older versions send
        // a plain file URI.
        intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= 23 ? FileProvider.getUriForFile(MyCreationActivity.this, this.getApplicationContext().getPackageName()
                + ".provider", new File(videoPaths.get(position))) : Uri.fromFile(new File(videoPaths.get(position))));
        startActivity(Intent.createChooser(intent, "Share Image using"));
    }

    @Override
    public void playVideo(int position) {
        if (Build.VERSION.SDK_INT >= 24) {
            // Allows passing a file:// URI to the video player.
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(videoPaths.get(position))), "video/*");
        startActivity(intent);
    }

    @Override
    public void showDeleteDialog(final int position) {
        final Dialog dialog = new Dialog(MyCreationActivity.this);
        dialog.setContentView(R.layout.dialog_delete);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.findViewById(R.id.btnyes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry is removed from the list even if the file was missing or delete()
                // returned false; position is the one captured when the dialog opened.
                File file = new File(videoPaths.get(position));
                if (file.exists()) {
                    file.delete();
                }
                videoPaths.remove(position);
                adapter.notifyDataSetChanged();

                if (videoPaths.size() == 0) {
                    Toast.makeText(MyCreationActivity.this, "No Video Found..", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnno).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_creation);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout adView = (FrameLayout) findViewById(R.id.adMobView);
        // The banner is loaded only when the remote config exists and its banner status is exactly
        // 1.
        if (StartActivity.appConfig != null && StartActivity.appConfig.getBannerStatus() == 1) {
            MyApplication.loadBannerAd(this, 1, adView, StartActivity.appConfig.getBannerId());
        }

        playButton = (ImageView) findViewById(R.id.ivPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCreationActivity.this.setResult(RESULT_OK);
                finish();
            }
        });

        // Must run before scanVideos, otherwise a reopened screen would list each video twice.
        videoPaths.clear();
        this.savedFolder = new File(AppUtils.getStorageDir(getResources().getString(R.string.saved_folder)).getPath());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            this.savedFolderPath = new File(this.savedFolder + File.separator);
            Log.e("file location", this.savedFolderPath.toString());
        } else {
            Toast.makeText(this, "Error! No SDCARD Found!", Toast.LENGTH_SHORT).show();
        }
        scanVideos(this.savedFolderPath);

        this.recyclerView = (RecyclerView) findViewById(R.id.rv_mycreation);
        this.recyclerView.setHasFixedSize(true);
        // A span count of 1 gives a single-column list.
        this.recyclerView.setLayoutManager(new GridLayoutManager(MyCreationActivity.this, 1));
        this.adapter = new VideoAdapter(MyCreationActivity.this, MyCreationActivity.this, videoPaths);
        this.recyclerView.setAdapter(this.adapter);

        titleText = findViewById(R.id.txt);
        titleText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts.ttf"));
    }

}
