/*
 * Shows a list of saved video files in a RecyclerView, one row per path, and passes row taps back
 * to the caller through VideoActionListener. onCreateViewHolder inflates item_video rows, and
 * onBindViewHolder fills a recycled row with the file name and a Glide-loaded thumbnail. Each
 * VideoHolder listens to its own play, share and delete icons and reports the row's current
 * adapter position. The adapter keeps the caller's path list without copying it, so the caller
 * must notify the adapter after changing that list, or positions and counts drift apart.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import musicpic.motionphoto.cinemagraph.livephoto.R;

/**
 * One row a saved video: its first frame, its file name and the play, share and delete controls.
 * The list is the caller's own, so positions handed to the listener index straight into it.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    /**
     * Callbacks for the three row buttons, each given the row's position in the list passed to the
     * constructor.
     */
    public interface VideoActionListener {
        void playVideo(int position);

        void shareVideo(int position);

        void showDeleteDialog(int position);
    }

    /**
     * Used to inflate rows and as Glide's request scope.
     */
    private final Context context;
    private final VideoActionListener listener;
    private final ArrayList<String> videoPaths;

    public VideoAdapter(Context context, VideoActionListener listener, ArrayList<String> videoPaths) {
        this.context = context;
        this.listener = listener;
        this.videoPaths = videoPaths;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // Only the path is kept, so the name shown is the last path segment, for example
        // "clip.mp4" for "/x/clip.mp4".
        File file = new File(videoPaths.get(position));
        holder.name.setText(file.getName());
        // Glide reads a video file's frame off the main thread.
        Glide.with(context).load(file).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so removing a path must be followed by a notify call
        // before the next layout.
        return videoPaths.size();
    }

    /**
     * Inner (non-static) so onClick can reach the adapter's listener.
     */
    class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView name;

        VideoHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivThumb);
            name = itemView.findViewById(R.id.tvName);
            // All three icons share this holder as listener; onClick tells them apart by view id.
            itemView.findViewById(R.id.ivPlayVideo).setOnClickListener(this);
            itemView.findViewById(R.id.ivShare).setOnClickListener(this);
            itemView.findViewById(R.id.ivDelete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at click time rather than bind time, so a row that moved since it was bound
            // still reports where it is now.
            int position = getAdapterPosition();
            if (v.getId() == R.id.ivPlayVideo) {
                listener.playVideo(position);
            } else if (v.getId() == R.id.ivShare) {
                listener.shareVideo(position);
            } else {
                // Any id other than the play and share icons lands here; only the delete icon is
                // left among the registered views.
                listener.showDeleteDialog(position);
            }
        }
    }
}
