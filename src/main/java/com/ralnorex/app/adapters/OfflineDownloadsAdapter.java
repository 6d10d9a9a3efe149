/*
 * Shows one progress row per DownloadState for offline downloads. setDownloads replaces the
 * backing list and refreshes. getView reuses rows through a ViewHolder stored in the view's tag,
 * fills in the title and progress, and picks the status message and delete-button visibility from
 * the download state. The delete button carries the download URL in its tag, and the shared
 * onClickDelete listener passes it to the download service's delete.
 */
package com.ralnorex.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnorex.app.R;
import com.ralnorex.app.models.Movie;
import com.ralnorex.app.services.Film2HomeDownloadService;
import com.ralnorex.app.services.download.pojos.DownloadState;

import java.util.ArrayList;
import java.util.List;

public class OfflineDownloadsAdapter extends BaseAdapter {
    private List<DownloadState> downloads = new ArrayList<DownloadState>();
    private Activity activity;

    public OfflineDownloadsAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null list becomes an empty one, so getCount and getView never see null. A non-null list is
     * kept as given, so later changes to it show only after another notifyDataSetChanged. Returns
     * this so calls can be chained.
     */
    public OfflineDownloadsAdapter setDownloads(List<DownloadState> downloads) {
        if (downloads != null) {
            this.downloads = downloads;
        } else {
            this.downloads = new ArrayList<>();
        }
        notifyDataSetChanged();
        return this;
    }

    @Override
    public int getCount() {
        return downloads.size();
    }

    @Override
    public DownloadState getItem(int i) {
        return downloads.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewholder;
        // A null view means no recycled row is available. The row is inflated, its children are
        // looked up once and stored in a ViewHolder tag. The single onClickDelete listener can be
        // attached here because it reads the URL from the button tag rather than from the
        // position.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.listitem_offline, null);
            viewholder = new ViewHolder();
            viewholder.textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            viewholder.textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
            viewholder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            viewholder.imageButtonDelete = (ImageButton) view.findViewById(R.id.imageButtonDelete);
            viewholder.imageButtonDelete.setOnClickListener(onClickDelete);
            view.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) view.getTag();
        }
        DownloadState current = getItem(position);
        viewholder.textViewTitle.setText((String) current.getTag("title"));
        // Max and progress share one scale, so a state with total 200 and progress 50 shows the
        // bar a quarter full.
        viewholder.progressBar.setMax((int) current.getTotal());
        viewholder.progressBar.setProgress((int) current.getProgress());
        // Only paused and downloaded rows have a message; a recycled row drops its old one.
        viewholder.textViewMessage.setText("");
        // Set up delete image button
        if (current != null && !DownloadState.State.nop.equals(current.getState())) {
            if (current != null) {
                // The tag is overwritten on every bind, so a recycled button deletes the URL of
                // the row now shown, not the one it was first created for.
                viewholder.imageButtonDelete.setTag(current.getUrl());
                // Set up the download message
                switch (current.getState()) {
                    case paused:
                        viewholder.textViewMessage.setText("Download paused");
                        viewholder.imageButtonDelete.setVisibility(View.VISIBLE);
                        break;
                    case downloading:
                        viewholder.imageButtonDelete.setVisibility(View.GONE);
                        break;
                    case downloaded:
                        viewholder.textViewMessage.setText("Downloaded");
                        viewholder.imageButtonDelete.setVisibility(View.VISIBLE);
                        break;
                    case resumed:
                        viewholder.imageButtonDelete.setVisibility(View.GONE);
                        break;
                    case deleted:
                        viewholder.imageButtonDelete.setVisibility(View.GONE);
                        break;
                    case nop:
                        viewholder.imageButtonDelete.setVisibility(View.GONE);
                        break;
                }
            }
        } else {
            // States equal to nop land here, so they never show the delete button.
            viewholder.imageButtonDelete.setVisibility(View.GONE);
        }
        // Add listener to the item
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadState currentstate = getItem(position);
                Movie tag = (Movie) currentstate.getTag("movie");
            }
        });
        return view;
    }

    public class ViewHolder {
        public TextView textViewTitle;
        public TextView textViewMessage;
        public ProgressBar progressBar;
        public ImageButton imageButtonDelete;
    }

    /**
     * One listener serves every position because the URL comes from the clicked button's tag set
     * in getView.
     */
    private View.OnClickListener onClickDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            Film2HomeDownloadService.getInstance(activity).delete(url);
        }
    };
}
