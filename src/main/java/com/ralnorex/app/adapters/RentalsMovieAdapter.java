/*
 * Backs a list of rented and bought movies, or, when that list is empty, a list of saved
 * downloads, and drives each row's drop-down for saving a movie offline. getView binds a row
 * either from a RentalsMovie or from the tags of a DownloadState. The offline button opens a
 * drop-down of quality radio buttons and language rows, built from a fetched Playback or rebuilt
 * from a saved download's tags. Tapping a language runs a speed-test task and then a dialog;
 * confirming it starts the download with the service, requests DRM rights and saves subtitles.
 * Progress broadcasts reach broadcastReceiverNotifications, which finds the language rows by asset
 * id and language index in mDownloadViewHolderHashMap and redraws them. They arrive only between
 * bindBroadcastListener and unbindDownloadListener.
 */
package com.ralnorex.app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.drm.DrmInfoRequest;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnorex.app.App;
import com.ralnorex.app.R;
import com.ralnorex.app.callback.DownloadMovieTaskListener;
import com.ralnorex.app.callback.UpdateMoviesCallback;
import com.ralnorex.app.fragments.PlayClickListener;
import com.ralnorex.app.models.Movie;
import com.ralnorex.app.models.PlayUrl;
import com.ralnorex.app.models.Playback;
import com.ralnorex.app.models.RentalsMovie;
import com.ralnorex.app.models.SavedSubtitleRows;
import com.ralnorex.app.models.Subtitle;
import com.ralnorex.app.models.SubtitleRow;
import com.ralnorex.app.models.Video;
import com.ralnorex.app.services.Film2HomeDownloadService;
import com.ralnorex.app.services.download.ObjectToFile;
import com.ralnorex.app.services.download.pojos.DownloadState;
import com.ralnorex.app.utils.Configuration;
import com.ralnorex.app.utils.CustomTransformAnimation;
import com.ralnorex.app.utils.DownloadImage;
import com.ralnorex.app.utils.Drm;
import com.ralnorex.app.utils.L;
import com.ralnorex.app.utils.SimpleDiskCache;
import com.ralnorex.app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * mRentalMovies supplies the row count and content whenever it has entries, and downloadStates
 * supplies them otherwise, so one adapter serves both the online list and the saved-downloads
 * list. Drop-down views built for a row are kept in the two hash maps so that broadcasts and color
 * updates can reach them after getView has returned.
 */
public class RentalsMovieAdapter extends BaseAdapter {
    private static final long KILOBYTE = 1024;
    private static final long MEGABYTE = KILOBYTE * KILOBYTE;
    /**
     * Bit rates in bits per second that bound the three Quality tiers. A URL's bitrate falls into
     * the lowest tier whose limit it does not exceed.
     */
    public final static int BIT_RATE_HD = 7700000;
    public final static int BIT_RATE_SD = 2900000;
    public final static int BIT_RATE_MOBILE = 600000;
    /**
     * Millisecond lengths of a second, minute and hour. They turn valid-to hours and minutes into
     * a time and split a remaining-time estimate into hours, minutes and seconds.
     */
    static final long SECONDS_IN_MILLIES = 1000;
    static final long MINUTES_IN_MILLIES = SECONDS_IN_MILLIES * 60;
    static final long HOURS_IN_MILLIES = MINUTES_IN_MILLIES * 60;

    // a valid to hour at or above this value means the movie is valid for an unlimited time.
    static final int UNLIMITED_TIME = 768;

    private final static String TAG = "RentalsMovieAdapter";
    /**
     * Asset id of the latest download broadcast. broadcastReceiverNotifications keeps the previous
     * value when a broadcast has no assetId tag, and uses it to pick the rows to redraw.
     */
    Integer chosenAssetId = 0;
    /**
     * Asked to reload the movie list on an update broadcast and after a delete in a saved-download
     * drop-down. It may be null, and each use checks for that.
     */
    private UpdateMoviesCallback mUpdateMoviesCallback;

    /**
     * Quality tiers in ascending bit rate. Declaration order matters because findByBitrate returns
     * the first tier that fits.
     */
    public enum Quality {

        Mobile(BIT_RATE_MOBILE, R.string.quality_mobile),
        SD(BIT_RATE_SD, R.string.quality_sd),
        HD(BIT_RATE_HD, R.string.quality_hd);

        /**
         * Bit rate in bits/sec.
         */
        private int bitRate;

        private int resourceString;

        private Quality(int bitRate, int res) {
            this.bitRate = bitRate;
            this.resourceString = res;
        }

        /**
         * Find the lowest quality whose bit rate covers the given bitrate.
         */
        public static Quality findByBitrate(int bitrate) {
            // values() follows declaration order: Mobile, SD, HD. Example: 2,000,000 bps exceeds
            // Mobile's 600,000 but not SD's 2,900,000, so the result is SD. Exactly 600,000 gives
            // Mobile because the test is <=.
            for (Quality q : values()) {
                if (bitrate <= q.bitRate) {
                    return q;
                }
            }
            // Reached only for a bitrate above 7,700,000, which no tier covers.
            return null;
        }

        public int getBitRate() {
            return bitRate;
        }

        /**
         * String resource id of the tier's display name. prepareQualitySelections uses it as the
         * start of a quality button's label.
         */
        public int getResourceString() {
            return resourceString;
        }
    }

    /**
     * Rented and bought movies in display order. addAllItems keeps the list sorted by valid-to
     * hour and minute, and getView's section headers rely on that order.
     */
    private ArrayList<RentalsMovie> mRentalMovies;

    private RentalsMovieAdapter mRentalsMovieAdapter;
    private long timeStamp;
    private LayoutInflater mLayoutInflater;

    private Activity activity;

    /**
     * Saved downloads. They are shown only while mRentalMovies is null or empty, and
     * getDownloadForAssetId searches them to mark online rows that have a download.
     */
    private List<DownloadState> downloadStates;
    /**
     * Maps an asset id to the drop-down rows built for it, indexed by language index. Both
     * language-building methods fill it and the broadcast receiver reads it. Entries are only
     * overwritten, never removed.
     */
    HashMap<Integer, ArrayList<QualityDownloadHolder>> mDownloadViewHolderHashMap;
    /**
     * Keys are the asset id followed directly by a language name; values are that language's title
     * view. prepareLanguageSelections fills the map, and prepareLanguageItemColor recolors every
     * view of one asset through it.
     */
    HashMap<String, TextView> mLanguageViewHashMap;

    /**
     * Reads the service's downloads once here; setDownloads can replace that list later.
     */
    public RentalsMovieAdapter(Activity activity, ArrayList<RentalsMovie> rentalMovies) {
        this.activity = activity;
        this.mRentalMovies = rentalMovies;
        timeStamp = System.currentTimeMillis();
        downloadStates = Film2HomeDownloadService.getInstance(activity).getDownloads();
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRentalsMovieAdapter = this;
        mDownloadViewHolderHashMap = new HashMap<Integer, ArrayList<QualityDownloadHolder>>();
        mLanguageViewHashMap = new HashMap<String, TextView>();
    }

    /**
     * Registers the one receiver for both actions. A single unbindDownloadListener call removes it
     * for both, so pair each bind with an unbind.
     */
    public void bindBroadcastListener() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiverNotifications,
                new IntentFilter("broadcast_download"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiverNotifications,
                new IntentFilter("update_rentals_movie"));
    }

    public void unbindDownloadListener() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiverNotifications);
    }

    /**
     * Online rows take priority whenever mRentalMovies has an entry. The downloads list counts
     * only when that list is empty or null, and the result is 0 when both are missing.
     */
    @Override
    public int getCount() {
        if (mRentalMovies != null && mRentalMovies.size() > 0) {
            return mRentalMovies.size();
        } else if (downloadStates != null) {
            return downloadStates.size();
        }
        return 0;
    }

    /**
     * No item object is exposed; getView reads mRentalMovies or downloadStates by position itself.
     */
    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    /**
     * Binds a row in one of two modes that match getCount: from mRentalMovies when it has entries,
     * else from downloadStates. Both modes clear a recycled drop-down that belonged to another
     * asset, reset the offline design before applying it, start a packshot image load, and wire
     * the play and offline buttons.
     */
    @Override
    public View getView(final int position, View reuseView, ViewGroup parent) {
        // ViewHolder pattern
        ViewHolder holder = null;
        // A new row looks up every view once and keeps them in the tag, so recycled rows skip
        // findViewById.
        if (reuseView == null) {
            reuseView = View.inflate(activity, R.layout.listitem_active_horizontal, null);
            holder = new ViewHolder();

            holder.movieSectionHeaderFrame = (RelativeLayout) reuseView.findViewById(R.id.movie_section_header_frame);
            holder.movieSectionHeaderTitle = (TextView) reuseView.findViewById(R.id.movie_section_header_title);
            holder.movieItemFrame = (LinearLayout) reuseView.findViewById(R.id.movie_item_frame);
            holder.image = (ImageView) reuseView.findViewById(R.id.image);
            holder.progressBar = (ProgressBar) reuseView.findViewById(R.id.progressBarImage);
            holder.imagePlay = (ImageView) reuseView.findViewById(R.id.imagePlay);
            holder.movieTitle = (TextView) reuseView.findViewById(R.id.movie_title);
            holder.movieDate = (TextView) reuseView.findViewById(R.id.movie_date);

            holder.offlineButton = (RelativeLayout) reuseView.findViewById(R.id.movie_save_offline_button);
            holder.offlineButtonText = (TextView) reuseView.findViewById(R.id.movie_save_offline_button_text);
            holder.offlineButton.setVisibility(View.VISIBLE);
            holder.offlineButtonProgressBar = (ProgressBar) reuseView.findViewById(R.id.offline_button_progressbar);
            holder.offlineButtonImage = (ImageView) reuseView.findViewById(R.id.movie_save_offline_button_image);
            holder.movieSavedOffline = (TextView) reuseView.findViewById(R.id.movie_saved_offline);


            holder.dropDownFrame = (LinearLayout) reuseView.findViewById(R.id.movie_dropdown_frame);

            holder.qualityGroup = (RadioGroup) reuseView.findViewById(R.id.movie_dropdown_quality_frame);
            holder.languageFrame = (LinearLayout) reuseView.findViewById(R.id.movie_dropdown_language_frame);
            holder.downloadFrame = (LinearLayout) reuseView.findViewById(R.id.movie_dropdown_download_frame);

            holder.saveOfflineInfoText = (TextView) reuseView.findViewById(R.id.movie_dropdown_save_offline_info_text);

            reuseView.setTag(holder);
        } else {
            holder = (ViewHolder) reuseView.getTag();
            // A recycled row may still have an image load running for its previous movie.
            // Cancelling it keeps that result from landing in this row's image view.
            if (null != holder.downloadImage) {
                holder.downloadImage.cancel(true);
            }
        }

        // find if there are any downloads for this asset id

        if (mRentalMovies != null && mRentalMovies.size() > 0) {
            // A row's download, if any, is found by matching the movie id against the assetId tag
            // of the saved downloads.
            final RentalsMovie rentalsMoviesForHolder = mRentalMovies.get(position);
            final DownloadState downloadState = getDownloadForAssetId(String.valueOf(rentalsMoviesForHolder.getId()));
            // Must run before assetIdForHolder is overwritten, because it compares the holder's
            // previous asset with this one.
            clearDropDownOfOtherAsset(holder, rentalsMoviesForHolder.getId());
            holder.assetIdForHolder = rentalsMoviesForHolder.getId();

            // only movies with a valid to value get a date line
            if (Utils.nullify(rentalsMoviesForHolder.getValidTo()) != null) {
                // Times use a Swedish locale: hours and minutes as HH:mm, and days further out as
                // dd/MM.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("sv", "SE"));
                Calendar cal = Calendar.getInstance();
                // Valid-to is an offset from now. Example: validToHour 5 and validToMinute 30 give
                // now + 18,000,000 + 1,800,000 = now + 19,800,000 ms.
                long validToTime = rentalsMoviesForHolder.getValidToHour() * HOURS_IN_MILLIES; // valid
                // to hour in millis
                validToTime = validToTime + rentalsMoviesForHolder.getValidToMinute() * MINUTES_IN_MILLIES; // valid
                // to minute in millis
                validToTime = validToTime + System.currentTimeMillis(); // right
                // now
                // in millis
                cal.setTimeInMillis(validToTime);

                // Below UNLIMITED_TIME (768 hours, or 32 days) the movie counts as rented;
                // otherwise it counts as bought and falls under the bought header.
                if (rentalsMoviesForHolder.getValidToHour() < UNLIMITED_TIME) {
                    holder.movieSectionHeaderTitle.setText(activity.getString(R.string.home_rented_movies_title));
                    // Rented rows sort first, so only position 0 can start the rented section.
                    if (position == 0) {
                        holder.movieSectionHeaderFrame.setVisibility(View.VISIBLE);
                    } else {
                        holder.movieSectionHeaderFrame.setVisibility(View.GONE);
                    }

                    // Subtracting DAY_IN_MILLIS and testing isToday catches a time that falls on
                    // tomorrow's date.
                    boolean dateIsToday = DateUtils.isToday(validToTime);
                    boolean dateIsTomorrow = DateUtils.isToday(validToTime - DateUtils.DAY_IN_MILLIS);
                    String validtoDay = "";
                    if (dateIsToday) {
                        validtoDay = activity.getString(R.string.home_active_movie_validto_today);
                    } else {
                        if (dateIsTomorrow) {
                            validtoDay = activity.getString(R.string.home_active_movie_validto_tomorrow);
                        } else {
                            SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM", new Locale("sv", "SE"));
                            validtoDay = sdfDate.format(validToTime);
                        }
                    }
                    // The text is the first resource, then the day word or dd/MM date, then the
                    // second resource, then the time as HH:mm.
                    String validToText = activity.getString(R.string.home_active_movie_validto_one) + " " + validtoDay + " "
                            + activity.getString(R.string.home_active_movie_validto_two) + " "
                            + sdf.format(cal.getTimeInMillis());
                    holder.movieDate.setText(validToText);
                    holder.movieDate.setVisibility(View.VISIBLE);
                } else {
                    holder.movieSectionHeaderTitle.setText(activity.getString(R.string.home_bought_movies_title));
                    // The bought header shows on the first bought row: at position 0, or where the
                    // row before is still a rented one.
                    if (position != 0 && mRentalMovies.get(position - 1).getValidToHour() >= UNLIMITED_TIME) {
                        holder.movieSectionHeaderFrame.setVisibility(View.GONE);
                    } else {
                        holder.movieSectionHeaderFrame.setVisibility(View.VISIBLE);
                    }

                    // show nothing for tvod/evod movies
                    String validToText = activity.getString(R.string.home_active_movie_validto_one) + ": "
                            + activity.getString(R.string.home_active_motive_validto_unlimited);
                    holder.movieDate.setText(validToText);
                    // For bought movies the unlimited text is set, but the date line is hidden.
                    holder.movieDate.setVisibility(View.GONE);
                }
            }

            // load the packshot and, if there is a saved download for this asset id, set the offline design
            holder.downloadImage = new DownloadImage(activity, rentalsMoviesForHolder.getPackshotUrl()).setImageView(holder.image)
                    .setExtraViewToShow(holder.imagePlay).setProgressBar(holder.progressBar);
            // The DownloadImage is kept in the holder so that the next recycling of this row can
            // cancel it.
            holder.downloadImage.execute();
            // updateOfflineDesignForDownloadedItem only alters the row in the downloaded state, so
            // a recycled row is first given back the normal design.
            restoreDesignForDownloadedItem(holder);
            // Only the downloaded state changes the design; other states leave the normal design
            // restored just before.
            if (downloadState != null) {
                updateOfflineDesignForDownloadedItem(holder, downloadState);
            }
            holder.imagePlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // For any state other than nop, play goes to the offline handler with the
                    // Movie saved in the download's tags. With nop or no download, it goes to the
                    // online click handler with the rental.
                    if (downloadState != null) {
                        if (!downloadState.getState().equals(DownloadState.State.nop)) {
                            Movie currentMovie = (Movie) downloadState.getTag("movie");
                            PlayClickListener.clickOffline(currentMovie, activity);
                        } else {
                            PlayClickListener.click(rentalsMoviesForHolder, activity);
                        }
                    } else {
                        PlayClickListener.click(rentalsMoviesForHolder, activity);

                    }
                }
            });
            holder.movieTitle.setText(rentalsMoviesForHolder.getTitle());

            holder.offlineButton.setClickable(true);
            // A final copy of the holder for the listener. The listener passes the RentalsMovie so
            // the drop-down can fetch playback data when no download exists.
            final ViewHolder holder1 = holder;
            holder.offlineButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    handleOfflineClickAction(holder1, rentalsMoviesForHolder);
                }
            });

            // special formatting code for items that are downloads
            if (downloadState != null) {
                // Downloaded, paused or downloading rows label the offline button as change. Other
                // states keep whatever label the view already has.
                if (downloadState.getState().equals(DownloadState.State.downloaded)
                        || downloadState.getState().equals(DownloadState.State.paused)
                        || downloadState.getState().equals(DownloadState.State.downloading)) {
                    holder.offlineButtonText.setText(activity.getString(R.string.home_movie_item_change));
                }
            }

            // Shows the free space in the cache directory in the save-offline info text, refreshed
            // on every bind.
            holder.saveOfflineInfoText.setText(String.format(activity.getResources().getString(R.string.home_movie_item_save_offline_info_text),
                    Utils.readableFileSize(SimpleDiskCache.getFreeSpaceInBytes(activity.getCacheDir().getAbsolutePath()))));

        } else if (downloadStates != null) {
            // Offline rows take everything from the download's tags. assetId is stored as a String
            // and parsed here, so a missing or non-numeric tag throws NumberFormatException.
            final DownloadState current = downloadStates.get(position);
            final Long savedValidTimeInMillis = (Long) current.getTag("validTimeInMillis");
            clearDropDownOfOtherAsset(holder, Integer.parseInt((String) current.getTag("assetId")));
            holder.assetIdForHolder = Integer.parseInt((String) current.getTag("assetId"));

            // A missing validTimeInMillis tag leaves the date line as it is. The value 0 means
            // unlimited, as stored by AsyncPrepareBeforeDownloadHandler; any other value is an
            // absolute time in millis.
            if (savedValidTimeInMillis != null) {
                if (savedValidTimeInMillis != 0) { // 0 means unlimited
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("sv", "SE"));
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(savedValidTimeInMillis);
                    boolean dateIsToday = DateUtils.isToday(savedValidTimeInMillis);
                    String validDay = null;

                    // As for online rows: today, tomorrow, or the day and month further out.
                    if (dateIsToday) {
                        validDay = activity.getString(R.string.home_active_movie_validto_today);
                    } else if (DateUtils.isToday(savedValidTimeInMillis - DateUtils.DAY_IN_MILLIS)) {
                        validDay = activity.getString(R.string.home_active_movie_validto_tomorrow);
                    } else {
                        validDay = new SimpleDateFormat("dd/MM", new Locale("sv", "SE")).format(savedValidTimeInMillis);
                    }

                    String validToText = activity.getString(R.string.home_active_movie_validto_one) + " " + validDay + " "
                            + activity.getString(R.string.home_active_movie_validto_two) + " "
                            + sdf.format(cal.getTimeInMillis());
                    holder.movieDate.setText(validToText);
                } else {
                    String validToText = activity.getString(R.string.home_active_movie_validto_one) + ": "
                            + activity.getString(R.string.home_active_motive_validto_unlimited);
                    holder.movieDate.setText(validToText);
                }
            }
            // Restore first and then apply, so a recycled row shows the offline border only when
            // this download is in the downloaded state.
            restoreDesignForDownloadedItem(holder);
            updateOfflineDesignForDownloadedItem(holder, current);
            holder.progressBar.setVisibility(View.GONE);
            final String packshotUrl = (String) current.getTag("packshotUrl");
            if (current.getState().equals(DownloadState.State.downloaded)) {
                holder.offlineButtonText.setText(activity.getString(R.string.home_movie_item_change));
            }
            holder.downloadImage = new DownloadImage(activity, packshotUrl).setImageView(holder.image)
                    .setExtraViewToShow(holder.imagePlay).setProgressBar(holder.progressBar);
            holder.downloadImage.execute();

            // Offline rows always play through the offline handler with the saved Movie, whatever
            // the download's state.
            holder.imagePlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Movie currentMovie = (Movie) current.getTag("movie");
                    PlayClickListener.clickOffline(currentMovie, activity);
                }
            });

            holder.movieTitle.setText((String) current.getTag("title"));

            holder.offlineButton.setClickable(true);
            final ViewHolder holder1 = holder;
            holder.offlineButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Passing null makes handleOfflineClickAction skip its fetch branch, so this
                    // drop-down can open only from the saved download's tags.
                    handleOfflineClickAction(holder1, null);
                }
            });

            holder.saveOfflineInfoText.setText(String.format(activity.getResources().getString(R.string.home_movie_item_save_offline_info_text),
                    Utils.readableFileSize(SimpleDiskCache.getFreeSpaceInBytes(activity.getCacheDir().getAbsolutePath()))));
        }

        return reuseView;
    }

    /**
     * Applies the saved-offline look only for the downloaded state: the saved label, the offline
     * play icon, the border drawable and 5 dp padding. restoreDesignForDownloadedItem sets each of
     * these back.
     */
    private void updateOfflineDesignForDownloadedItem(ViewHolder holder, DownloadState downloadState){
        if(downloadState.getState().equals(DownloadState.State.downloaded)){
            holder.movieSavedOffline.setVisibility(View.VISIBLE);
            int dpsize = 5;
            holder.imagePlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.offline_play_movie));
            holder.movieItemFrame.setBackgroundDrawable(App.getInstance().getResources().getDrawable(R.drawable.offline_border));
            holder.movieItemFrame.setPadding(Utils.dp2px(dpsize),Utils.dp2px(dpsize),Utils.dp2px(dpsize),Utils.dp2px(dpsize));
        }
    }
    /**
     * A recycled row drops the drop-down's language rows and quality buttons built for another
     * asset, so the prepare methods build them again for this one.
     */
    private void clearDropDownOfOtherAsset(ViewHolder holder, Integer assetId) {
        // A holder's first bind has a null assetIdForHolder, which never equals an id, so a fresh
        // row is cleared as well.
        if (!assetId.equals(holder.assetIdForHolder)) {
            holder.languageFrame.removeAllViews();
            holder.qualityGroup.removeAllViews();
            holder.qualityDownloadHolders = null;
            holder.qualities = null;
        }
    }

    /**
     * The normal look: hidden saved label, standard play icon, plain border color and 1 dp
     * padding.
     */
    private void restoreDesignForDownloadedItem(ViewHolder holder){
        holder.movieSavedOffline.setVisibility(View.GONE);
        int dpsize = 1;
        holder.imagePlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.ralnorex_new_play_button));
        holder.movieItemFrame.setBackgroundColor(App.getInstance().getResources().getColor(R.color.ralnorex_movieitem_bordercolor));
        holder.movieItemFrame.setPadding(Utils.dp2px(dpsize),Utils.dp2px(dpsize),Utils.dp2px(dpsize),Utils.dp2px(dpsize));
    }

    /**
     * Redraws one language row of a drop-down for a download state. It sets the buttons, progress
     * text, layout rules and language colors, and reaches the parent row's holder to set the whole
     * row's offline design.
     */
    private void updateDownloadStatus(QualityDownloadHolder qualityDownloadHolder, DownloadState downloadState) {

        // With no state, or nop, the text is blanked and all three buttons are hidden without
        // touching the layout.
        if (downloadState == null || DownloadState.State.nop.equals(downloadState.getState())) {

            qualityDownloadHolder.downloadInfo.setText("");
            qualityDownloadHolder.deleteButton.setVisibility(View.GONE);
            qualityDownloadHolder.pauseButton.setVisibility(View.GONE);
            qualityDownloadHolder.resumeButton.setVisibility(View.GONE);

        } else if (downloadState != null) {

            // Pause, resume and delete read the download URL back from their tag, so these tags
            // must be set before any of them is clicked.
            qualityDownloadHolder.pauseButton.setTag(downloadState.getUrl());
            qualityDownloadHolder.resumeButton.setTag(downloadState.getUrl());
            qualityDownloadHolder.deleteButton.setTag(downloadState.getUrl());
            qualityDownloadHolder.itemDownloadedPrepareProgres.setVisibility(View.GONE);

            RelativeLayout parentLayout = (RelativeLayout) qualityDownloadHolder.downloadFrame.getParent();
            // Three levels up from the language row must be the list row that getView tagged with
            // its ViewHolder. Changing the layout nesting breaks this cast.
            LinearLayout parentOfMovieFrame = (LinearLayout) parentLayout.getParent().getParent().getParent();
            ViewHolder holder = (ViewHolder) parentOfMovieFrame.getTag();
            TextView languagetext = (TextView) parentLayout.findViewById(R.id.language_item_title);
            String assetIdValue = (String) downloadState.getTag("assetId");
            // The asset id comes from the state's own tag and decides which language titles
            // prepareLanguageItemColor recolors.
            Integer assetIdForMovieNow = Integer.parseInt(assetIdValue);

            // By default the download frame sits below the language title. The downloaded case
            // swaps this for right-aligned and vertically centered; the other cases keep the
            // default.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) qualityDownloadHolder.downloadFrame.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.language_item_title);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            RelativeLayout.LayoutParams languageTextTitleLayoutParams = (RelativeLayout.LayoutParams) languagetext.getLayoutParams();

            switch (downloadState.getState()) {
                case downloaded:

                    qualityDownloadHolder.downloadFrame.setVisibility(View.VISIBLE);
                    // Passing 0 as the anchor cancels the BELOW rule set above.
                    lp.addRule(RelativeLayout.BELOW, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                    // Sets every language title of this asset back to the normal color; the next
                    // step then greys only this row's title.
                    prepareLanguageItemColor(assetIdForMovieNow, false);

                    languagetext.setTextColor(activity.getResources().getColor(R.color.ralnorex_textcolor_downloadgrey));
                    languageTextTitleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    languagetext.setLayoutParams(languageTextTitleLayoutParams);

                    // The holder found from the view tree gets the offline border, so the row
                    // looks downloaded without a rebind.
                    updateOfflineDesignForDownloadedItem(holder, downloadState);
                    qualityDownloadHolder.downloadFrame.setLayoutParams(lp);
                    qualityDownloadHolder.downloadFrame.setVerticalGravity(Gravity.CENTER);
                    qualityDownloadHolder.downloadComplete.setVisibility(View.VISIBLE);
                    qualityDownloadHolder.downloadInfo.setVisibility(View.GONE);
                    qualityDownloadHolder.deleteButton.setVisibility(View.VISIBLE);
                    qualityDownloadHolder.deleteButton.setText(App.getInstance().getResources().getString(
                            R.string.remove_downloaded_offline_movie));
                    qualityDownloadHolder.pauseButton.setVisibility(View.GONE);
                    qualityDownloadHolder.resumeButton.setVisibility(View.GONE);
                    break;

                case downloading:

                    qualityDownloadHolder.downloadFrame.setVisibility(View.VISIBLE);
                    qualityDownloadHolder.downloadInfo.setVisibility(View.VISIBLE);
                    // Speed samples live in the language row's holder and build up across
                    // broadcasts.
                    if (qualityDownloadHolder.downloadSpeeds == null) {
                        qualityDownloadHolder.downloadSpeeds = new ArrayList<Long>();
                    }

                    handleTimeLeftOnDownload(qualityDownloadHolder, downloadState);

                    // Greys every language title of this asset while a download is running.
                    prepareLanguageItemColor(assetIdForMovieNow, true);

                    qualityDownloadHolder.deleteButton.setVisibility(View.VISIBLE);
                    qualityDownloadHolder.pauseButton.setVisibility(View.VISIBLE);
                    qualityDownloadHolder.resumeButton.setVisibility(View.GONE);
                    languageTextTitleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    languagetext.setLayoutParams(languageTextTitleLayoutParams);
                    break;

                case paused:

                    qualityDownloadHolder.downloadFrame.setVisibility(View.VISIBLE);
                    qualityDownloadHolder.downloadInfo.setVisibility(View.VISIBLE);
                    qualityDownloadHolder.deleteButton.setVisibility(View.VISIBLE);

                    // A paused download keeps the language titles grey, as while downloading.
                    prepareLanguageItemColor(assetIdForMovieNow, true);

                    qualityDownloadHolder.deleteButton.setText(App.getInstance().getResources().getString(
                            R.string.remove_downloaded_offline_movie));
                    qualityDownloadHolder.pauseButton.setVisibility(View.GONE);
                    qualityDownloadHolder.resumeButton.setVisibility(View.VISIBLE);
                    if (qualityDownloadHolder.downloadSpeeds == null) {
                        qualityDownloadHolder.downloadSpeeds = new ArrayList<Long>();
                    }
                    // Paused rows replace the estimate with a fixed status string. Samples
                    // gathered so far stay in downloadSpeeds for when downloading continues.
                    qualityDownloadHolder.downloadInfo.setText(App.getInstance().getResources().getString(
                            R.string.status_for_downloading_offline_movie));

                    languageTextTitleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    languagetext.setLayoutParams(languageTextTitleLayoutParams);

                    break;

                // resumed has no code of its own and falls through to deleted.
                case resumed:

                case deleted:
                    // Both states reset the row: hide the check mark, refresh the free-space text,
                    // uncheck the quality, restore the normal design and set the language titles
                    // back to the normal color.
                    qualityDownloadHolder.downloadComplete.setVisibility(View.GONE);
                    holder.saveOfflineInfoText.setText(String.format(activity.getResources().getString(R.string.home_movie_item_save_offline_info_text),
                            Utils.readableFileSize(SimpleDiskCache.getFreeSpaceInBytes(activity.getCacheDir().getAbsolutePath()))));
                    if (holder != null && holder.qualityGroup != null) {
                        holder.qualityGroup.clearCheck();
                    }
                    restoreDesignForDownloadedItem(holder);
                    prepareLanguageItemColor(assetIdForMovieNow, false);
                    languageTextTitleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    languagetext.setLayoutParams(languageTextTitleLayoutParams);
                    break;

                // nop hides the whole download frame along with its buttons.
                case nop:
                    qualityDownloadHolder.downloadFrame.setVisibility(View.GONE);
                    qualityDownloadHolder.downloadInfo.setText("");
                    qualityDownloadHolder.deleteButton.setVisibility(View.GONE);
                    prepareLanguageItemColor(assetIdForMovieNow, false);
                    qualityDownloadHolder.pauseButton.setVisibility(View.GONE);
                    qualityDownloadHolder.resumeButton.setVisibility(View.GONE);

                    languageTextTitleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    languagetext.setLayoutParams(languageTextTitleLayoutParams);
                    break;
            }
        }
    }

    /**
     * Builds the progress text from all of this row's samples. Example: a total of 1,000,000,000
     * bytes, progress 250,000,000 and an average of 2,500,000 B/s leave 750,000,000 bytes. That is
     * 300 s, or 300,000 ms, shown as 25.0% - 0h 5m.
     */
    private void handleTimeLeftOnDownload(QualityDownloadHolder qualityDownloadHolder, DownloadState downloadState) {
        qualityDownloadHolder.downloadSpeeds.add(Long.valueOf(downloadState.getBytesPerSec()));

        // calculate the running average
        double average = 0;
        // Plain mean over every sample since the list was created or last cleared.
        for (Long bps : qualityDownloadHolder.downloadSpeeds) {
            average += bps;
        }
        average /= qualityDownloadHolder.downloadSpeeds.size();

        // blend in the current speed to smooth the incoming data
        double SMOOTHING_FACTOR = 0.005f;
        // With a factor of 0.005 the newest sample adds only 0.5% on top of its share in the plain
        // mean.
        average = (SMOOTHING_FACTOR * downloadState.getBytesPerSec()) + (1 - SMOOTHING_FACTOR) * average;

        // calculate the % complete
        double percentComplete = (double) downloadState.getProgress() / downloadState.getTotal();
        DecimalFormat df = new DecimalFormat("0.0");
        // calculate the estimated time left
        long millisLeft = (long) (((downloadState.getTotal() - downloadState.getProgress()) / average) * 1000);

        // Splits the millis into units. Example: 3,725,000 gives 1 h with 125,000 left, then 2 min
        // with 5,000 left, then 5 s.
        long hrs = millisLeft / HOURS_IN_MILLIES;
        long leftAfterHrs = millisLeft % HOURS_IN_MILLIES;
        long mins = leftAfterHrs / MINUTES_IN_MILLIES;
        long leftAfterMins = leftAfterHrs % MINUTES_IN_MILLIES;
        long secs = leftAfterMins / SECONDS_IN_MILLIES;

        // While there are ten samples or fewer, only the percentage shows, followed by a fixed
        // word instead of a time. From the eleventh sample on, the time appears as hours and
        // minutes, or as seconds once less than a minute is left.
        if (qualityDownloadHolder.downloadSpeeds.size() > 10) {
            if (hrs > 0 || mins > 0) {
                qualityDownloadHolder.downloadInfo.setText(df.format(percentComplete * 100) + "% - " + hrs + "h " + mins + "m");
            } else {
                qualityDownloadHolder.downloadInfo.setText(df.format(percentComplete * 100) + "% - " + secs + "s");
            }
        } else {
            qualityDownloadHolder.downloadInfo.setText(df.format(percentComplete * 100) + "% - " + "Estimerar.");
        }
    }

    /**
     * Linear, case-insensitive search over downloadStates by the assetId tag. It returns the first
     * match, or null for a null id or when nothing matches.
     */
    private DownloadState getDownloadForAssetId(String assetId) {
        DownloadState currentDownload = null;

        if (assetId == null) {
            return null;
        }

        int index = 0;
        // the download tags were saved as tuples with a key and a value.
        // So to find the current download, search for a value that matches the current asset id and return that one
        // (else, return null)

        // first search the list of downloads and find the download state with tag values("assetId", assetId);
        for (index = 0; index < downloadStates.size(); index++) {
            if (!assetId.equalsIgnoreCase((String) downloadStates.get(index).getTag("assetId"))) {
                continue;
            } else {
                break;
            }
        }

        // if the index is not below the size of downloadstates, no matching download was found
        if (index < downloadStates.size()) {
            currentDownload = downloadStates.get(index);
        }

        return currentDownload;
    }

    /**
     * Runs a speed test and then asks whether to download the chosen quality and language. Set the
     * parameter object with setPrepareForDownloadAsyncObject before execute, because onPreExecute
     * copies its fields and onPostExecute reads playback and holder from them.
     */
    public class AsyncPrepareBeforeDownloadHandler extends AsyncTask<String, String, String> {
        // return as bps/s
        private long mBestSpeed;

        // fields copied from the PrepareForDownloadAsyncObject
        ViewHolder holder;
        Movie movie;
        RentalsMovie rentalsMovie;
        String url;
        Video video;
        ArrayList<String> languageList;
        Playback playback;
        ViewGroup viewParent;
        /**
         * Absolute valid-to time stored in the download's validTimeInMillis tag, or 0 for
         * unlimited. getView's offline branch reads it back.
         */
        long processValidTimeInMillis;

        PrepareForDownloadAsyncObject prepareForDownloadAsyncObject;

        public PrepareForDownloadAsyncObject getPrepareForDownloadAsyncObject() {
            return prepareForDownloadAsyncObject;
        }

        public void setPrepareForDownloadAsyncObject(PrepareForDownloadAsyncObject prepareForDownloadAsyncObject) {
            this.prepareForDownloadAsyncObject = prepareForDownloadAsyncObject;
        }

        @Override
        protected void onPreExecute() {
            // Reset first, so the value is 0 when no parameter object was set.
            processValidTimeInMillis = 0;
            // initialize fields from parameter object
            if (prepareForDownloadAsyncObject != null) {
                holder = prepareForDownloadAsyncObject.holder;
                movie = prepareForDownloadAsyncObject.movie;
                rentalsMovie = prepareForDownloadAsyncObject.rentalsMovie;
                url = prepareForDownloadAsyncObject.url;
                video = prepareForDownloadAsyncObject.video;
                playback = prepareForDownloadAsyncObject.playback;
                languageList = prepareForDownloadAsyncObject.languageList;
                viewParent = prepareForDownloadAsyncObject.viewParent;

                // The spinner sits in the tapped language row, found through the view passed as
                // viewParent. Each dialog button later hides it or keeps it visible.
                final ProgressBar tempProgress = (ProgressBar) viewParent.findViewById(R.id.download_item_progress);
                tempProgress.setVisibility(View.VISIBLE);

                // valid to time in millis, 0 means unlimited
                if (rentalsMovie.getValidToHour() < UNLIMITED_TIME) {
                    // Same offset-from-now sum as in getView, but fixed at this moment and stored
                    // with the download. The offline list can then show the end time without the
                    // rental data.
                    long validToTime = rentalsMovie.getValidToHour() * HOURS_IN_MILLIES; // valid
                    // to hour in millis
                    validToTime = validToTime + rentalsMovie.getValidToMinute() * MINUTES_IN_MILLIES; // valid
                    // to minute in millis
                    validToTime = validToTime + System.currentTimeMillis(); // right
                    // now
                    // in millis
                    processValidTimeInMillis = validToTime;
                } else {
                    processValidTimeInMillis = 0;
                }

            }
        }

        /**
         * Reads the whole response from the first URL argument and returns the best speed seen, in
         * bytes per second, as a decimal string. It returns an empty string when no URL is given
         * or the body ends before the first 500 ms window, and an error text if anything throws.
         */
        @Override
        protected String doInBackground(String... mUrl) {
            int count = 0;
            if (mUrl.length < 1) {
                return "";
            }
            String UrlStr = mUrl[0];
            URL url;

            long link_speed;
            String s = "";

            long bytesRemaining = 0;
            long elapsedTime = 0;
            long bytesInInterval = 0;
            long estimatedRemainingTime = 0;
            long startingTime = 0;

            // Length of one measuring window in ms.
            long TimeInterval = 500;

            long total = 0;
            try {
                url = new URL(UrlStr);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);
                int bufferSize = 1024;

                byte data[] = new byte[bufferSize];

                startingTime = System.currentTimeMillis();

                bytesRemaining = lenghtOfFile;

                // Each chunk adds to the running totals; read returns -1 at the end of the body.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    bytesInInterval += count;
                    bytesRemaining -= count;
                    elapsedTime = System.currentTimeMillis() - startingTime;
                    // Speed is measured over windows of at least 500 ms, and each window then
                    // restarts from zero. Example: 600,000 bytes in 500 ms gives 1000*600,000/500
                    // = 1,200,000 B/s.
                    if (elapsedTime >= TimeInterval) {
                        // calculate link speed in byte
                        link_speed = (1000 * bytesInInterval) / (elapsedTime);

                        // Only the fastest window counts, so one fast burst sets the speed used
                        // for the dialog's estimate.
                        if (link_speed > this.mBestSpeed) {
                            this.mBestSpeed = link_speed;
                        }
                        estimatedRemainingTime = (long) Math.ceil((double) bytesRemaining / link_speed);

                        bytesInInterval = 0;
                        startingTime = System.currentTimeMillis();

                        s = String.valueOf(this.mBestSpeed);
                    }
                }
                input.close();
            } catch (Exception e) {
                // The error text contains Error, and onPostExecute checks for that word to skip
                // the estimate.
                s = "\n Download - Error: " + e;
            }

            return s;
        }

        @Override
        protected void onPostExecute(String measuredSpeed) {
            // qualityIndex indexes both the URLs and the content sizes, because
            // prepareQualitySelections builds each button from the same index i.
            long contentLength = playback.getContentSize().get(holder.qualityIndex);
            long estimatedDownloadMillis = 0;

            // an error or empty result carries no speed to estimate with
            if (!measuredSpeed.contains("Error") && !measuredSpeed.isEmpty()) {
                // Example: 1,500,000,000 bytes at 5,000,000 B/s gives 300,000 ms, shown as 5 min,
                // 0 s. Without a speed the estimate stays at 0 min, 0 s.
                double bytesPerSecond = Double.parseDouble(measuredSpeed);
                estimatedDownloadMillis = (long) ((contentLength / bytesPerSecond) * 1000);
            }
            // Seconds are the total seconds minus the whole minutes in seconds, so 125,000 ms
            // gives 2 min, 5 s.
            String hms = String.format("%d min, %d s",
                    TimeUnit.MILLISECONDS.toMinutes(estimatedDownloadMillis),
                    TimeUnit.MILLISECONDS.toSeconds(estimatedDownloadMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(estimatedDownloadMillis)));

            // Free space on the cache directory's volume is compared with the chosen quality's
            // content size. The dialog shows the space that would be left.
            long installMem = SimpleDiskCache.getFreeSpaceInBytes(activity.getCacheDir().getAbsolutePath());
            long MemLeftAfterDownload = installMem - contentLength;
            String installationMemString = Utils.readableFileSize(MemLeftAfterDownload);

            // negative if the download is larger than the free space,
            // then an alert is shown saying it can't be downloaded
            if (MemLeftAfterDownload < 0) {
                // no room to download. Show alert instead of popup.
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                // Not enough space: a one-button dialog whose button only hides the row's spinner.
                b.setTitle(activity.getString(R.string.download_not_enough_space_title));

                b.setMessage(String.format(activity.getString(R.string.download_not_enough_space_message), hms, installationMemString))
                        .setPositiveButton(activity.getString(R.string.download_not_enough_space_positive),
                                new AlertDialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final ProgressBar tempProgress = (ProgressBar) viewParent.findViewById(R.id.download_item_progress);
                                        tempProgress.setVisibility(View.GONE);
                                        // simply cancel the download
                                    }

                                });
                b.setCancelable(true);

                // Dialogs show only while the activity_active preference is true. With the flag
                // false no dialog appears, and the spinner made visible in onPreExecute stays
                // visible.
                if (isActivityActive()) {
                    b.show();
                }
            } else { // display the dialog normally
                // Enough space: confirming starts the download, and the negative button hides the
                // spinner.
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle(activity.getString(R.string.download_modal_title));

                b.setMessage(String.format(activity.getString(R.string.download_modal_message), hms, installationMemString))
                        .setPositiveButton(activity.getString(R.string.download_modal_positive),
                                new AlertDialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        final ProgressBar tempProgress = (ProgressBar) viewParent.findViewById(R.id.download_item_progress);
                                        tempProgress.setVisibility(View.VISIBLE);
                                        // The download's tags are the only record of this movie
                                        // that offline rows and the saved-state drop-down have.
                                        // getView, handleOfflineClickAction, the prepareStateSaved
                                        // methods and the broadcast receiver read these keys back
                                        // by name and cast them to these types, so renaming or
                                        // retyping one breaks those readers.
                                        Film2HomeDownloadService.getInstance(activity).download(url,
                                                new Pair<>("assetId", String.valueOf(rentalsMovie.getId())),
                                                new Pair<>("title", movie.getTitle()), new Pair<>("movie", movie),
                                                new Pair<>("playback", playback),
                                                new Pair<>("validToHour", rentalsMovie.getValidToHour()),
                                                new Pair<>("validToMinute", rentalsMovie.getValidToMinute()),
                                                new Pair<>("validTimeInMillis", processValidTimeInMillis),
                                                new Pair<>("packshotUrl", rentalsMovie.getPackshotUrl()),
                                                new Pair<>("languages", languageList),
                                                new Pair<>("languageIndex", holder.languageIndex),
                                                new Pair<>("quality", holder.qualities),
                                                new Pair<>("qualityIndex", holder.qualityIndex));

                                        // trigger DRM for the asset
                                        doDrm(url, movie);

                                        // Subtitles for the asset are fetched and saved by a
                                        // separate task while the service handles the movie
                                        // download.
                                        AsyncDownloadAndSaveSubtitles asyncDLandSaveSubtitlesTask = new AsyncDownloadAndSaveSubtitles();
                                        asyncDLandSaveSubtitlesTask.setAssetId(String.valueOf(rentalsMovie.getId()));
                                        asyncDLandSaveSubtitlesTask.setSubtitles(playback.getSubtitles());
                                        asyncDLandSaveSubtitlesTask.execute();
                                    }

                                }).setNegativeButton(activity.getString(R.string.download_modal_negative), new AlertDialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final ProgressBar tempProgress = (ProgressBar) viewParent.findViewById(R.id.download_item_progress);
                                tempProgress.setVisibility(View.GONE);
                                // simply cancel the download
                            }

                        });
                b.setCancelable(true);

                if (isActivityActive()) {
                    b.show();
                }
            }
        }

    }

    /**
     * Fetches each subtitle URL, parses its SYNC lines into SubtitleRow lists keyed by that URL,
     * and writes them all to one file named by the asset id. setSubtitles and setAssetId must be
     * called before execute: doInBackground loops over subtitles and writes the file under
     * assetId.
     */
    public static class AsyncDownloadAndSaveSubtitles extends AsyncTask<Void, String, String> {

        ArrayList<Subtitle> subtitles;
        /**
         * Filled in the background. Only subtitles answered with HTTP 200 get an entry, so a
         * failed subtitle is missing from the saved file.
         */
        HashMap<String, ArrayList<SubtitleRow>> subtitleRowsToSave;
        String assetId;
        String body;

        @Override
        protected void onPreExecute() {
            subtitleRowsToSave = new HashMap<String, ArrayList<SubtitleRow>>();
        }

        @Override
        protected String doInBackground(Void... params) {
            for (Subtitle subtitle : subtitles) {
                String url = subtitle.getUrl();

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                    HttpURLConnection.setFollowRedirects(true);
                    // A slow server makes the attempt give up after 5 s for connecting or 8 s
                    // between reads. The exception is caught below and only that subtitle is
                    // skipped.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(8000);

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Bytes are decoded as ISO-8859-1 and lines are rejoined with \n, so the
                        // tokenizer below splits on a single line separator.
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("iso-8859-1")),
                                8192);
                        StringBuilder text = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            text.append(line).append('\n');
                        }
                        br.close();

                        String body = text.toString();

                        // Parse the SYNC START element and the time
                        ArrayList<SubtitleRow> rows = new ArrayList<SubtitleRow>();
                        if ((body != null) && (!"".equals(body))) {
                            StringTokenizer tokenizer = new StringTokenizer(body, "\n");
                            while (tokenizer.hasMoreTokens()) {
                                String s = tokenizer.nextToken().trim();
                                // A line "<SYNC START=1500>" gives the time 1500. The next
                                // non-empty line, minus everything up to its first '>', is the
                                // text, so "<P>Hello" gives SubtitleRow(1500, 0, "Hello").
                                // StringTokenizer drops empty lines. A SYNC line with nothing
                                // after it gets an empty text; a non-numeric time skips that
                                // subtitle without a rows entry.
                                if (s.startsWith("<SYNC START=")) {

                                    s = s.substring("<SYNC START=".length());

                                    // the start time up to the closing bracket
                                    long time = Integer.valueOf(s.substring(0, s.indexOf(">")));

                                    // the next line holds the text after its tag
                                    s = tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim() : "";

                                    String text2 = s.substring(s.indexOf(">") + 1);

                                    rows.add(new SubtitleRow(time, 0, text2));
                                }
                            }
                        }
                        // A subtitle that downloaded but had no SYNC lines still gets an entry,
                        // holding an empty list.
                        subtitleRowsToSave.put(subtitle.getUrl(), rows);
                    }
                } catch (IOException | RuntimeException e) {
                    // A network error or a malformed SYNC line drops only this subtitle; the loop
                    // continues with the next one.
                    e.printStackTrace();
                }
            }
            // Nothing is written when no subtitle got an entry.
            if (subtitleRowsToSave.size() > 0) {
                SavedSubtitleRows savedSubTitleRows = new SavedSubtitleRows();
                savedSubTitleRows.setAssetId(assetId);
                savedSubTitleRows.setSavedSubtitleRowsData(subtitleRowsToSave);
                ObjectToFile.write(App.getInstance(), savedSubTitleRows, assetId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

        }

        public ArrayList<Subtitle> getSubtitles() {
            return subtitles;
        }

        public void setSubtitles(ArrayList<Subtitle> subtitles) {
            this.subtitles = subtitles;
        }

        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(String assetId) {
            this.assetId = assetId;
        }
    }

    /**
     * Views of one list row plus the drop-down's selection state. The holder is recycled with its
     * row, and clearDropDownOfOtherAsset resets the asset-bound parts when the row is reused for
     * another asset.
     */
    private static class ViewHolder {
        public ImageView imagePlay;
        public RelativeLayout movieSectionHeaderFrame;
        public TextView movieSectionHeaderTitle;
        public ProgressBar progressBar;
        public DownloadImage downloadImage;
        public ImageView image;
        public RadioGroup qualityGroup;
        public LinearLayout movieItemFrame;
        public RadioButton qualityHD;
        public RadioButton qualitySD;
        public RadioButton qualityMobile;
        /**
         * URL index of the checked quality button and video index of the tapped language.
         * handleDownloadOfSelectedLanguage sets both, and both are saved with the download.
         */
        public int qualityIndex;
        public int languageIndex;
        public TextView movieTitle;
        public TextView movieDate;
        public RelativeLayout offlineButton;
        public TextView offlineButtonText;
        public ImageView offlineButtonImage;
        public ProgressBar offlineButtonProgressBar;
        public LinearLayout dropDownFrame;
        public LinearLayout languageFrame;
        public LinearLayout downloadFrame;
        /**
         * Quality button labels in the order the buttons were added. They are stored in the
         * download's quality tag so the same buttons can be rebuilt offline.
         */
        public ArrayList<String> qualities;
        /**
         * One entry per language row, indexed the same way as the language tags and the playback's
         * videos.
         */
        public ArrayList<QualityDownloadHolder> qualityDownloadHolders;
        /**
         * Asset this row was last bound to; null until the first bind.
         */
        public Integer assetIdForHolder;
        public TextView movieSavedOffline;
        public TextView saveOfflineInfoText;
    }

    /**
     * State of one language row in the drop-down: its download frame and buttons, plus the
     * download speed samples used for the time-left estimate.
     */
    private static class QualityDownloadHolder {
        public boolean choosen;
        public RelativeLayout downloadFrame;
        public LinearLayout downloadButtonFrame;
        public TextView formatAndSize;
        public TextView downloadInfo;
        public Button downloadButton;
        public Button resumeButton;
        public Button pauseButton;
        public Button deleteButton;
        public ImageView downloadComplete;
        public ProgressBar itemDownloadedPrepareProgres;
        /**
         * Grows by one for each downloading broadcast for this row, and is cleared by the delete
         * buttons.
         */
        public ArrayList<Long> downloadSpeeds;
        public int assetId;
    }

    /**
     * Carries a selection from handleDownloadOfSelectedLanguage into
     * AsyncPrepareBeforeDownloadHandler, which copies the fields in onPreExecute.
     */
    private static class PrepareForDownloadAsyncObject {
        public ViewHolder holder;
        public Movie movie;
        public RentalsMovie rentalsMovie;
        public String url;
        public Video video;
        public Playback playback;
        public ArrayList<String> languageList;
        public ViewGroup viewParent;
    }

    /**
     * Appends the items, sorts the whole list and redraws. A null argument changes nothing.
     */
    public void addAllItems(ArrayList<RentalsMovie> rentalsMoviesList) {
        if (rentalsMoviesList != null) {
            mRentalMovies.addAll(rentalsMoviesList);

            // Sorting by valid-to puts rentals (under 768 hours) before bought movies, which
            // getView's section headers depend on.
            Collections.sort(mRentalMovies, new RentalMoviesComparator());
            notifyDataSetChanged();
        }
    }

    private class RentalMoviesComparator implements Comparator<RentalsMovie> {

        @Override
        public int compare(RentalsMovie rm1, RentalsMovie rm2) {
            // Hours decide first, minutes break ties. Example: (3 h, 40 min) against (3 h, 10 min)
            // gives an hour difference of 0, then 40 - 10 = 30, so the first movie sorts after the
            // second.
            return ((rm1.getValidToHour() - rm2.getValidToHour()) != 0 ? rm1.getValidToHour() - rm2.getValidToHour() : rm1.getValidToMinute()
                    - rm2.getValidToMinute());
        }
    }

    /**
     * Empties the online list; getCount then falls back to downloadStates.
     */
    public void removeAllItems() {
        if (mRentalMovies != null) {
            mRentalMovies.clear();
            notifyDataSetChanged();
        }
    }

    public void onItemRemoved() {

    }

    /**
     * position is an index into downloadStates, the list that getCount and getView use when no
     * online movies are shown.
     */
    public void removeMovieFromDownloads(int position) {
        if (downloadStates != null) {
            // remove it from the state downloads list, which getCount reads

            downloadStates.remove(position);

            notifyDataSetChanged();
        }
    }

    /**
     * A null argument becomes an empty list, so getCount and getDownloadForAssetId always have a
     * list to read.
     */
    public void setDownloads(List<DownloadState> downloads) {
        if (downloads != null) {
            downloadStates = downloads;
        } else {
            downloadStates = new ArrayList<DownloadState>();
        }
        notifyDataSetChanged();
    }

    public void clearDownloads() {
        downloadStates.clear();
        notifyDataSetChanged();
    }

    /**
     * Get the list of downloads.
     */
    public List<DownloadState> getDownloads() {
        return downloadStates;
    }

    // Translate between the language short names to language full names (used in section that shows languages and video quality
    private String getLanguageLongName(String languageShortName) {
        // Maps sv, da, fi and no to their language names and en to the original label, ignoring
        // case. Any other code, or null, gives null.
        return ("sv".equalsIgnoreCase(languageShortName)) ? activity.getString(R.string.swedish) : ("da".equalsIgnoreCase(languageShortName)) ? activity
                .getString(R.string.danish) : ("fi".equalsIgnoreCase(languageShortName)) ? activity.getString(R.string.finnish) : ("no"
                .equalsIgnoreCase(languageShortName)) ? activity.getString(R.string.norwegian) : ("en".equalsIgnoreCase(languageShortName)) ? activity
                .getString(R.string.original) : null;
    }


    // acquire Widevine rights for the asset
    private void doDrm(String movieUrl, Movie movie) {
        // A new Drm object for each request; it is released in the callback once the info is
        // processed.
        final Drm drm = new Drm(activity);
        // License server, portal, client id, adaptation key and device id come from Configuration.
        // The asset URL and the movie's user data identify this download.
        DrmInfoRequest drmRequest = Drm.RequestBuilder.create()
                .licenseUrl(Configuration.getInstance().widevineLicenseUrl)
                .assetUrl(movieUrl)
                .portalKey(Configuration.getInstance().widevinePortal)
                .clientId(Configuration.getInstance().widevineClientId)
                .userData(movie.getQbrickOptDataField())
                .putAdaptationKey(Configuration.getInstance().widevineAdaptationKey)
                .deviceId(Configuration.getInstance().widevineDeviceId)
                .build();


        drm.acquireRights(drmRequest, new Drm.DrmInfoProcessedCallback() {
            @Override
            public void drmInfoProcessed() {
                L.d("drm info processed.");
                drm.release();
            }
        });

    }

    /**
     * Flips the chevron between 0 and 180 degrees; any rotation other than 0 goes back to 0.
     */
    private void handleSaveOfflineImageRotation(ViewHolder inHolder){
        if(inHolder.offlineButtonImage.getRotation() == 0){
            inHolder.offlineButtonImage.setRotation(180);
        } else {
            inHolder.offlineButtonImage.setRotation(0);
        }
    }

    /**
     * Animates dropDownFrame over 300 toward the given height. The third argument is 0 here and 1
     * in collapseHolderDropdown, and that is the only difference between the two methods.
     */
    private void expandHolderDropdown(final ViewHolder inHolder, int downloadFrameHeight){
        CustomTransformAnimation expand = new CustomTransformAnimation(inHolder.dropDownFrame, 300, 0);
        expand.setHeight(downloadFrameHeight);
        expand.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // when the animation has finished, re-enable the button
                inHolder.offlineButton.setEnabled(true);
                // flip the chevron
                handleSaveOfflineImageRotation(inHolder);

            }
        });
        inHolder.dropDownFrame.startAnimation(expand);
    }

    /**
     * Runs on the same frame as expandHolderDropdown. Both re-enable the offline button and flip
     * the chevron when their animation ends.
     */
    private void collapseHolderDropdown(final ViewHolder inHolder, int downloadFrameHeight){
        CustomTransformAnimation reverseExpand = new CustomTransformAnimation(inHolder.dropDownFrame, 300, 1);
        reverseExpand.setHeight(downloadFrameHeight);
        reverseExpand.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // when the animation has finished, re-enable the button
                inHolder.offlineButton.setEnabled(true);
                // flip the chevron
                handleSaveOfflineImageRotation(inHolder);
            }
        });
        inHolder.dropDownFrame.startAnimation(reverseExpand);
    }

    /**
     * Toggles a row's drop-down. Collapsing resets the button label from the service's download
     * state. Expanding either fetches playback data and builds fresh choices, or rebuilds the
     * choices from a saved download's tags.
     */
    private void handleOfflineClickAction(final ViewHolder holder, final RentalsMovie rentalsMovie){

        // Display popup with quality and language options for download
        //
        // if the dropdown is shown, collapse the layout.
        // else,
        // expand the layout
        //
        int downloadFrameHeight = (Utils.dp2px(50) + 1) + (Utils.dp2px(10)) + 2 + Utils.dp2px(100) + Utils.dp2px(10);
        // Check if there is any saved download for this asset id. if so, fill the fields with the saved download quality/video/language
        DownloadState downloadState = Film2HomeDownloadService.getInstance().getDownloadForAssetId(String.valueOf(holder.assetIdForHolder));

        // isShown also requires every ancestor to be visible, so the drop-down counts as open only
        // while the row itself is shown.
        if (holder.dropDownFrame.isShown()) { // collapse layout with animation
            // Check if to use the default text for save offline movie button or if it was a downloaded move
            if (downloadState != null) {
                if (downloadState.getState() != null) {
                    if (!downloadState.getState().equals(DownloadState.State.downloaded) && !downloadState.getState().equals(DownloadState.State.paused)
                            && !downloadState.getState().equals(DownloadState.State.downloading)) {

                        holder.offlineButtonText.setText(activity.getString(R.string.home_movie_item_save_offline));
                    } else {
                        holder.offlineButtonText.setText(activity.getString(R.string.home_movie_item_change));
                    }
                } else {
                    holder.offlineButtonText.setText(activity.getString(R.string.home_movie_item_save_offline));
                }
            } else {
                holder.offlineButtonText.setText(activity.getString(R.string.home_movie_item_save_offline));
            }

            // collapse the transform height to 0
            collapseHolderDropdown(holder, downloadFrameHeight);

        } else {
            // The fetch branch needs a RentalsMovie, which offline rows never pass. A download in
            // any state other than nop goes to the saved-state branch instead.
            if ((downloadState == null || downloadState.getState().equals(DownloadState.State.nop)) && rentalsMovie != null) {
                // no download state is saved for this asset, proceed downloading.

                holder.offlineButtonProgressBar.setVisibility(View.VISIBLE);

                // do async task to get download list for download preperations
                Film2HomeDownloadService.DownloadMovieTask downloadMovieTask = new Film2HomeDownloadService.DownloadMovieTask(activity,
                        String.valueOf(rentalsMovie.getId()), new DownloadMovieTaskListener() {
                    @Override
                    public void success(Movie movie, Playback playback) {
                        // Both builders skip the work when their frames already have children, so
                        // a row that kept its drop-down views reuses them.
                        prepareQualitySelections(holder, playback, rentalsMovie);
                        prepareLanguageSelections(holder, playback, rentalsMovie, movie);
                        // The height is computed after the language rows are added, because it
                        // counts them.
                        int calculatedDropdownHeight = calculateDropDownHeight(holder);

                        holder.offlineButtonText.setText(R.string.home_movie_item_close);
                        holder.offlineButtonProgressBar.setVisibility(View.GONE);
                        expandHolderDropdown(holder, calculatedDropdownHeight);
                    }

                    @Override
                    public void failure() {
                        // On failure the drop-down stays closed and only the spinner is hidden.
                        holder.offlineButton.setEnabled(true);
                        holder.offlineButtonProgressBar.setVisibility(View.GONE);
                    } // failure() end
                }); // DownloadMovieTask end
                // Runs on the thread pool rather than AsyncTask's default serial executor, so it
                // does not wait behind other queued tasks.
                downloadMovieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {

                if (downloadState != null) {

                    if (downloadState.equals(DownloadState.State.downloaded)) {
                        holder.offlineButtonText.setText(activity.getString(R.string.home_movie_item_change));
                    }

                    // Tags are read back from the download. languageIndex defaults to 0 when
                    // missing; qualityIndex is passed on as read.
                    ArrayList<String> languages = (ArrayList<String>) downloadState.getTag("languages");
                    ArrayList<String> quality = (ArrayList<String>) downloadState.getTag("quality");
                    Integer languageIndex = (Integer) downloadState.getTag("languageIndex");
                    Integer qualityIndex = (Integer) downloadState.getTag("qualityIndex");
                    String assetIdValue = (String) downloadState.getTag("assetId");
                    if (languageIndex == null) {
                        languageIndex = 0;
                    }
                    // call method to create the offline modal from savedstate
                    prepareStateSavedQualitySelections(holder, quality, qualityIndex);

                    prepareStateSavedLanguageSelections(holder, downloadState);

                    int calculatedDropDownHeight = calculateDropDownHeight(holder);
                    expandHolderDropdown(holder, calculatedDropDownHeight);
                    // The saved language's row is marked chosen and redrawn for the current state,
                    // so its progress or completion shows right away.
                    if (holder.qualityDownloadHolders != null) {
                        holder.qualityDownloadHolders.get(languageIndex).choosen = true;
                        // set correct design for the download frame
                        updateDownloadStatus(holder.qualityDownloadHolders.get(languageIndex), downloadState);
                    }
                    holder.offlineButtonText.setText(R.string.home_movie_item_close);
                }
            }
        }

    }

    /**
     * A fixed 180 dp for the header and quality part plus 40 dp per language row. Example: 3
     * languages give 180 + 120 = 300 dp, converted to pixels.
     */
    private int calculateDropDownHeight(ViewHolder holder){
        int calculatedDownloadFrameHeight = 0;
        calculatedDownloadFrameHeight += Utils.dp2px(180);
        calculatedDownloadFrameHeight += Utils.dp2px(40) * holder.languageFrame.getChildCount();
        return calculatedDownloadFrameHeight;
    }

    /**
     * Rebuilds the quality buttons from the labels saved with the download, but only when the
     * group is empty.
     */
    private void prepareStateSavedQualitySelections(ViewHolder holder, ArrayList<String> quality, int qualityIndex) {
        RadioButton b;
        if (holder.qualityGroup.getChildCount() == 0) {
            int count = quality.size();
            for (int i = 0; i < count; i++) {
                String qualityString = quality.get(i);

                if (holder.qualities == null) {
                    holder.qualities = new ArrayList<String>();
                }
                holder.qualities.add(qualityString);

                b = (RadioButton) mLayoutInflater.inflate(R.layout.listitem_active_horizontal_radiobutton, null);

                // handleDownloadOfSelectedLanguage reads this tag as qualityIndex. The labels were
                // saved from the last URL down to the first, so button i stands for URL count - 1 - i.
                b.setTag(count - 1 - i); // tag the radio buttons with their URL index, so we know
                // which was chosen when we query them
                b.setText(qualityString);

                // With three or more buttons, the two ends get the left and right shapes and the
                // rest get the middle one. With one or two buttons, the first gets left and the
                // second gets middle.
                if (count > 2) {
                    if (i == 0) {
                        b.setBackgroundResource(R.drawable.radio_button_left_selector);
                    } else if (i == count - 1) {
                        b.setBackgroundResource(R.drawable.radio_button_right_selector);
                    } else {
                        b.setBackgroundResource(R.drawable.radio_button_middle_selector);
                    }
                } else {
                    if (i == 0) {
                        b.setBackgroundResource(R.drawable.radio_button_left_selector);
                    } else {
                        b.setBackgroundResource(R.drawable.radio_button_middle_selector);
                    }
                }

                // layout the radiobuttons equally
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT, 1f);
                b.setLayoutParams(lp);
                b.setPadding(0, Utils.dp2px(15), 0, Utils.dp2px(15));

                // id the radiobuttons based on their quality
                if (qualityString.toLowerCase().contains(activity.getString(R.string.quality_hd))) {
                    b.setId(R.id.quality_hd_id);

                } else if (qualityString.toLowerCase().contains(activity.getString(R.string.quality_sd))) {
                    b.setId(R.id.quality_sd_id);

                } else if (qualityString.toLowerCase().contains(activity.getString(R.string.quality_mobile))) {
                    b.setId(R.id.quality_mobile_id);
                }
                holder.qualityGroup.addView(b);
            }
            // check the button tagged with the saved quality index
            holder.qualityGroup.check(holder.qualityGroup.findViewWithTag(qualityIndex).getId());
        }
    }

    /**
     * Rebuilds the language rows of a saved download from its tags, only when languageFrame is
     * empty. It registers them in mDownloadViewHolderHashMap so progress broadcasts reach them.
     */
    private void prepareStateSavedLanguageSelections(ViewHolder holder, DownloadState downloadState) {

        if (holder.languageFrame.getChildCount() == 0) {
            ArrayList<String> languages = (ArrayList<String>)downloadState.getTag("languages");
            Integer qualityIndex = (Integer)downloadState.getTag("qualityIndex");
            String assetIdTag = (String)downloadState.getTag("assetId");
            final Movie movie = (Movie)downloadState.getTag("movie");
            Integer validToHour = (Integer)downloadState.getTag("validToHour");
            Integer validToMinute = (Integer)downloadState.getTag("validToMinute");
            final Playback playback = (Playback)downloadState.getTag("playback");

            final Integer assetId = Integer.parseInt(assetIdTag);

            // A RentalsMovie built from the saved id and a valid-to of hour:minute, for example
            // 5:30. A language tap here can then run handleDownloadOfSelectedLanguage the same way
            // an online row does.
            final RentalsMovie tempRentalWithDates = new RentalsMovie();
            String validTo = validToHour.toString() + ":" + validToMinute;
            tempRentalWithDates.setValidTo(validTo);
            tempRentalWithDates.setId(assetId);

            int count = languages.size();
            for (int j = 0; j < count; j++) {
                // Unlike prepareLanguageSelections, the titles built here are not put in
                // mLanguageViewHashMap, so prepareLanguageItemColor leaves them alone.
                RelativeLayout languageFrame = (RelativeLayout) mLayoutInflater.inflate(R.layout.listitem_active_horizontal_language_item, null);
                TextView languageTitle = (TextView) languageFrame.findViewById(R.id.language_item_title);
                // The tag is the language index, the title's position in languages, and is read
                // back as languageIndex on tap.
                languageTitle.setTag(j);

                languageTitle.setText(languages.get(j));
                final ArrayList<String> languageList = languages;
                languageTitle.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleDownloadOfSelectedLanguage(holder, playback, tempRentalWithDates, movie, v, languageList);
                    }
                });

                // create a quality download holder to hold each layout and the view references.
                if (holder.qualityDownloadHolders == null) {
                    holder.qualityDownloadHolders = new ArrayList<QualityDownloadHolder>();
                }

                QualityDownloadHolder qualityDownloadHolder = new QualityDownloadHolder();

                if (holder.qualityIndex == qualityIndex) {
                    qualityDownloadHolder.choosen = true;
                } else {
                    qualityDownloadHolder.choosen = false;
                }

                qualityDownloadHolder.assetId = assetId;
                qualityDownloadHolder.downloadFrame = (RelativeLayout) languageFrame.findViewById(R.id.download_item_download_frame);

                // Set items on downloaded layout.

                qualityDownloadHolder.itemDownloadedPrepareProgres = (ProgressBar) languageFrame.findViewById(R.id.download_item_progress);
                qualityDownloadHolder.downloadComplete = (ImageView) languageFrame.findViewById(R.id.language_downloaded_check);
                qualityDownloadHolder.downloadInfo = (TextView) languageFrame.findViewById(R.id.download_item_download_info);
                qualityDownloadHolder.downloadButtonFrame = (LinearLayout) languageFrame.findViewById(R.id.download_item_download_buttons_frame);
                qualityDownloadHolder.pauseButton = (Button) languageFrame.findViewById(R.id.download_item_pause_button);
                qualityDownloadHolder.resumeButton = (Button) languageFrame.findViewById(R.id.download_item_resume_button);
                qualityDownloadHolder.deleteButton = (Button) languageFrame.findViewById(R.id.download_item_delete_button);

                // clear before mounting ui
                qualityDownloadHolder.downloadInfo.setText("");

                // Pause and resume read the URL tag set by updateDownloadStatus.
                qualityDownloadHolder.pauseButton.setOnClickListener(onClickPause);
                qualityDownloadHolder.resumeButton.setOnClickListener(onClickResume);
                qualityDownloadHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    // when the delete button is clicked,
                    // remove downloaded file. I.e. delete from the service and update the view
                    public void onClick(View v) {
                        // Deletes the download through the URL tag that updateDownloadStatus set
                        // on this button.
                        String url = (String) v.getTag();
                        Film2HomeDownloadService.getInstance(activity).delete(url);
                        final boolean isConnectedToAnyNetwork = Utils.isInternetAvailable(activity);
                        // Without a network, the deleted movie's entry is also removed from
                        // downloadStates. The index comes from the service's list and is then used
                        // on downloadStates, so both must list the downloads in the same order.
                        // With duplicate asset ids, the last match wins.
                        if (!isConnectedToAnyNetwork) {
                            // update the offline movies list
                            ArrayList<DownloadState> remainingDownloads = (ArrayList < DownloadState >) Film2HomeDownloadService.getInstance().getDownloads();
                            if(remainingDownloads != null && remainingDownloads.size() > 0) {
                                // remove the item with the asset id from the adapter list
                                Integer removingAdapterIndex = null;
                                for(int i = 0; i < remainingDownloads.size(); i++){
                                    Integer tagAssetId = Integer.parseInt((String)remainingDownloads.get(i).getTag("assetId"));
                                    if(tagAssetId.equals(assetId)) {
                                        removingAdapterIndex = i;
                                    }
                                }
                                if(removingAdapterIndex != null){
                                    removeMovieFromDownloads(removingAdapterIndex);
                                }
                            }
                        }
                        if(mUpdateMoviesCallback != null) {
                            mUpdateMoviesCallback.updateMoviesList();
                        }

                        // Resets the selection so the next download starts with no quality checked
                        // and both indexes at 0. It also hides every language row's download frame
                        // and drops its speed samples.
                        holder.qualityGroup.clearCheck();
                        // Clear values for downloadholders
                        // If user deletes current download setup, clear qualityindex and languageindex
                        // Clears and hides all language frames (time, percent, delete button)
                        holder.qualityIndex = 0;
                        holder.languageIndex = 0;

                        for (int j = 0; j < holder.qualityDownloadHolders.size(); j++) {
                            holder.qualityDownloadHolders.get(j).downloadFrame.setVisibility(View.GONE);
                            QualityDownloadHolder temp = holder.qualityDownloadHolders.get(j);
                            if (temp.downloadSpeeds != null) {
                                temp.downloadSpeeds.clear();
                            }
                        }

                    }
                });

                // The row holder and the row view are added at the same step j, which keeps a
                // holder's index equal to its language index.
                holder.qualityDownloadHolders.add(qualityDownloadHolder);
                holder.languageFrame.addView(languageFrame);

            }
            // Later broadcasts find these rows by asset id.
            mDownloadViewHolderHashMap.put(assetId, holder.qualityDownloadHolders);
        }

    }

    /**
     * Estimates a video's size from its bit rate and run time in minutes. Example: 2,900,000 bps /
     * 8 = 362,500 B/s, and 362,500 × 90 × 60 s = 1,957,500,000 bytes.
     */
    private long getVideoTotalByteSizeFromBitrate(Video video, int runTime, int qualityIndex){
        long bitrate = video.getUrls().get(qualityIndex).getBitrate();

        long movieFileSize = bitrate / 8;

        movieFileSize = movieFileSize * (runTime * 60);

        return movieFileSize;
    }

    /**
     * The same estimate for audio. Example: 128,000 bps / 8 = 16,000 B/s, and 16,000 × 60 × 100
     * minutes = 96,000,000 bytes. The division runs in int before the value widens to long.
     */
    private long getEstimatedAudioTotalByteSizeFromRuntime(int runTime, int audioBitrate){
        long audioSize = audioBitrate / 8;

        audioSize = audioSize * 60;

        audioSize = audioSize * runTime;
        Log.d("DERP", "audioSize is: " + audioSize);
        return audioSize;
    }


    /**
     * Starts the download flow for the tapped language title v. It requires a checked quality
     * button, takes the language index from v's tag and the URL index from the button's tag, picks
     * that video's URL, and hands everything to AsyncPrepareBeforeDownloadHandler.
     */
    private void handleDownloadOfSelectedLanguage(final ViewHolder holder, final Playback playback, final RentalsMovie rentalsMovie, final Movie movie, View v, final ArrayList<String> languageList) {
        final RadioButton selectedButton = (RadioButton) holder.qualityGroup.findViewById(holder.qualityGroup.getCheckedRadioButtonId());
        // check if a quality is checked.
        if (holder.qualityGroup.getCheckedRadioButtonId() >= 0 && selectedButton != null) {
            // proceed with download
            final ViewGroup viewParent = (ViewGroup) v.getParent();
            // v's parent is the language row that holds the spinner the task shows and hides.
            holder.languageIndex = (Integer)v.getTag();

            holder.qualityIndex = (Integer)selectedButton.getTag();
            // get the current video, and current url
            Video video = playback.getVideos().get(holder.languageIndex);
            // The language picks the video and the quality picks the URL inside it. Example:
            // language 1 and quality 2 use videos[1].urls[2].
            final String url = video.getUrls().get(holder.qualityIndex).getUrl();
            PrepareForDownloadAsyncObject prepareForDownloadAsyncObject = new PrepareForDownloadAsyncObject();
            prepareForDownloadAsyncObject.holder = holder;
            prepareForDownloadAsyncObject.movie = movie;
            prepareForDownloadAsyncObject.rentalsMovie = rentalsMovie;
            prepareForDownloadAsyncObject.url = url;
            prepareForDownloadAsyncObject.video = video;
            prepareForDownloadAsyncObject.languageList = languageList;
            prepareForDownloadAsyncObject.playback = playback;
            prepareForDownloadAsyncObject.viewParent = viewParent;
            AsyncPrepareBeforeDownloadHandler prepareBeforeDownload = new AsyncPrepareBeforeDownloadHandler();
            prepareBeforeDownload.setPrepareForDownloadAsyncObject(prepareForDownloadAsyncObject);
            // The argument is a fixed URL whose body is read only to measure speed; the movie URL
            // travels in the parameter object. execute runs on AsyncTask's default serial
            // executor.
            prepareBeforeDownload.execute("http://cachefly.cachefly.net/5mb.test");

        } else { // if not
            // show toast saying it has to be selected
            Toast.makeText(activity, R.string.home_movie_item_please_select_quality, Toast.LENGTH_SHORT).show();
        }

    }

    // Handling the color code for the in progress/downloaded items.
    // if the in-progress/downloaded flag is set, mark as active with the color code for active
    private void prepareLanguageItemColor(Integer assetId, boolean flagActive) {
        // loop key set in language hashmap
        Set<Map.Entry<String, TextView>> entrySet = mLanguageViewHashMap.entrySet();
        // Every title of the asset gets the same color: grey while a download is active, the
        // normal purple otherwise. A color is set only when it differs from the current one.
        for (Map.Entry<String, TextView> entry : entrySet) {
            // replaceFirst drops everything from the first non-digit on, leaving the leading asset
            // id. Example: the key 123 followed by a language name gives 123, which is then
            // compared with assetId.
            String key = entry.getKey();
            // check if the current key is this asset's: its id followed by a language name.
            if (key.replaceFirst("\\D.*", "").equals(String.valueOf(assetId))) {
                // get the textview and set its color
                TextView tempTextView = entry.getValue();
                if (flagActive) {

                    if (tempTextView.getCurrentTextColor() != activity.getResources().getColor(R.color.ralnorex_textcolor_downloadgrey)) {
                        tempTextView.setTextColor(activity.getResources().getColor(R.color.ralnorex_textcolor_downloadgrey));
                    }
                } else {
                    if (tempTextView.getCurrentTextColor() != activity.getResources().getColor(R.color.ralnorex_textcolor_darkpurple)) {
                        tempTextView.setTextColor(activity.getResources().getColor(R.color.ralnorex_textcolor_darkpurple));
                    }
                }
            }
        }
    }


    // Method for preparing the offline modal interface when the item has't been opened yet.
    private void prepareLanguageSelections(ViewHolder holder, Playback playback, final RentalsMovie rentalsMovie, final Movie movie) {

        // Builds one language row for each video in the playback, but only when languageFrame is
        // empty.
        if (holder.languageFrame.getChildCount() == 0) {

            int videos = playback.getVideos().size();
            final ArrayList<String> languages = new ArrayList<String>();
            for (int j = 0; j < videos; j++) {
                // Names come from getLanguageLongName, so two videos whose codes it does not know
                // both get a null name and share one map key.
                languages.add(getLanguageLongName(playback.getVideos().get(j).getLanguage()));
                RelativeLayout languageFrame = (RelativeLayout) mLayoutInflater.inflate(R.layout.listitem_active_horizontal_language_item, null);
                TextView languageTitle = (TextView) languageFrame.findViewById(R.id.language_item_title);
                languageTitle.setTag(j);
                languageTitle.setText(languages.get(j));
                final ArrayList<String> languageList = languages;

                // Key for prepareLanguageItemColor: the asset id followed directly by the language
                // name.
                String hashMapCouplingForItem = rentalsMovie.getId() + languages.get(j);
                mLanguageViewHashMap.put(hashMapCouplingForItem, languageTitle);
                languageTitle.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        handleDownloadOfSelectedLanguage(holder, playback, rentalsMovie, movie, v, languageList);

                    }
                });

                // create a quality download holder to hold each layout and the view references.
                if (holder.qualityDownloadHolders == null) {
                    holder.qualityDownloadHolders = new ArrayList<QualityDownloadHolder>();
                }

                QualityDownloadHolder qualityDownloadHolder = new QualityDownloadHolder();

                if (holder.qualityIndex == j) {
                    qualityDownloadHolder.choosen = true;
                } else {
                    qualityDownloadHolder.choosen = false;
                }

                qualityDownloadHolder.assetId = rentalsMovie.getId();
                qualityDownloadHolder.downloadFrame = (RelativeLayout) languageFrame.findViewById(R.id.download_item_download_frame);

                // Set items on downloaded layout.

                qualityDownloadHolder.itemDownloadedPrepareProgres = (ProgressBar) languageFrame.findViewById(R.id.download_item_progress);
                qualityDownloadHolder.downloadInfo = (TextView) languageFrame.findViewById(R.id.download_item_download_info);
                qualityDownloadHolder.downloadButtonFrame = (LinearLayout) languageFrame.findViewById(R.id.download_item_download_buttons_frame);
                qualityDownloadHolder.downloadComplete = (ImageView) languageFrame.findViewById(R.id.language_downloaded_check);
                qualityDownloadHolder.pauseButton = (Button) languageFrame.findViewById(R.id.download_item_pause_button);
                qualityDownloadHolder.resumeButton = (Button) languageFrame.findViewById(R.id.download_item_resume_button);
                qualityDownloadHolder.deleteButton = (Button) languageFrame.findViewById(R.id.download_item_delete_button);

                // clear before mounting ui
                qualityDownloadHolder.downloadInfo.setText("");

                qualityDownloadHolder.pauseButton.setOnClickListener(onClickPause);
                qualityDownloadHolder.resumeButton.setOnClickListener(onClickResume);
                qualityDownloadHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    // when the delete button is clicked,
                    // remove downloaded file. I.e. delete from the service and update the view
                    public void onClick(View v) {
                        String url = (String) v.getTag();
                        // Unlike the saved-state variant, this delete neither changes
                        // downloadStates nor calls mUpdateMoviesCallback.
                        Film2HomeDownloadService.getInstance(activity).delete(url);

                        holder.qualityGroup.clearCheck();
                        // Clear values for downloadholders
                        // If user deletes current download setup, clear qualityindex and languageindex
                        holder.qualityIndex = 0;
                        holder.languageIndex = 0;

                        for (int j = 0; j < holder.qualityDownloadHolders.size(); j++) {
                            holder.qualityDownloadHolders.get(j).downloadFrame.setVisibility(View.GONE);
                            QualityDownloadHolder temp = holder.qualityDownloadHolders.get(j);
                            if (temp.downloadSpeeds != null) {
                                temp.downloadSpeeds.clear();
                            }
                        }
                        holder.qualityDownloadHolders.remove(languageFrame);

                    }
                });
                holder.qualityDownloadHolders.add(qualityDownloadHolder);
                holder.languageFrame.addView(languageFrame);
            }

            // Later broadcasts find these rows by the rental's id.
            mDownloadViewHolderHashMap.put(rentalsMovie.getId(), holder.qualityDownloadHolders);
        }

    }

    /**
     * Builds one radio button for each URL of the first video, highest URL index first. Each
     * button is labeled with the quality tier name and the content size at the same index.
     */
    private void prepareQualitySelections(ViewHolder holder, Playback playback, RentalsMovie rentalsMovie) {
        RadioButton b;
        if (holder.qualityGroup.getChildCount() == 0) {
            Video video = playback.getVideos().get(0);

            int runTimeInMinutes = Integer.valueOf(rentalsMovie.getRunTime());

            // for each playback url, show the quality name and its content size
            int count = video.getUrls().size();
            // Looping backwards adds index count - 1 first, so holder.qualities holds its labels
            // in descending URL order. prepareStateSavedQualitySelections maps them back with the
            // tag count - 1 - i.
            for (int i = count - 1; i >= 0; i--) { // loop backwards
                PlayUrl playUrl = video.getUrls().get(i);

                // get content size from playback
                long calculatedFileSize = playback.getContentSize().get(i);

                // Example: a URL of 2,000,000 bps with a content size of 1,500,000,000 gets the SD
                // name followed by the readable size.
                String qualityString = activity.getResources().getString(Quality.findByBitrate(playUrl.getBitrate()).getResourceString()) + " "
                        + Utils.readableFileSize(calculatedFileSize);

                if (holder.qualities == null) {
                    holder.qualities = new ArrayList<String>();
                }
                holder.qualities.add(qualityString);
                // create radio buttons that are added to the possible views
                b = (RadioButton) mLayoutInflater.inflate(R.layout.listitem_active_horizontal_radiobutton, null);

                // Loads the bold font from assets once for every button.
                Typeface fontTypeface = Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.font_trade_gothic_bold));
                b.setTypeface(fontTypeface);
                // Id and tag both start as i. The tag is what handleDownloadOfSelectedLanguage
                // reads as qualityIndex.
                b.setId(i);
                b.setTag(i); // tag the radio buttons with their number, so we know which was
                // chosen when we query them
                b.setText(qualityString);

                if (count > 2) {
                    if (i == 0) {
                        b.setBackgroundResource(R.drawable.radio_button_left_selector);
                    } else if (i == count - 1) {
                        b.setBackgroundResource(R.drawable.radio_button_right_selector);
                    } else {
                        b.setBackgroundResource(R.drawable.radio_button_middle_selector);
                    }
                } else {
                    if (i == 0) {
                        b.setBackgroundResource(R.drawable.radio_button_left_selector);
                    } else {
                        b.setBackgroundResource(R.drawable.radio_button_middle_selector);
                    }
                }

                // layout the radiobuttons equally
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT, 1f);
                b.setLayoutParams(lp);
                b.setPadding(0, Utils.dp2px(15), 0, Utils.dp2px(15));

                // id the radiobuttons based on their quality
                if (Quality.findByBitrate(playUrl.getBitrate()).equals(activity.getString(R.string.quality_hd))) {
                    b.setId(R.id.quality_hd_id);

                } else if (Quality.findByBitrate(playUrl.getBitrate()).equals(activity.getString(R.string.quality_sd))) {
                    b.setId(R.id.quality_sd_id);

                } else if (Quality.findByBitrate(playUrl.getBitrate()).equals(activity.getString(R.string.quality_mobile))) {
                    b.setId(R.id.quality_mobile_id);
                }
                holder.qualityGroup.addView(b);
            }
            // check the button with id 2 if nothing is checked.
            if (holder.qualityGroup.getCheckedRadioButtonId() == -1) {
                // check takes a view id; 2 is the id that setId(i) gave the button for URL index
                // 2.
                holder.qualityGroup.check(2);
            }
        }
    }

    /**
     * Downloads listener.
     */
    private BroadcastReceiver broadcastReceiverNotifications = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download broadcasts carry the DownloadState, whose asset id and language index pick
            // the one language row to redraw. An asset whose drop-down was never built has no map
            // entry, so nothing is redrawn for it.
            if ("broadcast_download".equals(intent.getAction())) {

                DownloadState s = (DownloadState) intent.getSerializableExtra("download_state");

                // get the tags we need for the view. See if there's a holder for the specific download state.
                String assetIdValue = (String) s.getTag("assetId");
                if (assetIdValue != null) {
                    // chosenAssetId keeps its last value when the tag is missing, so such a
                    // broadcast updates the previous asset's rows.
                    chosenAssetId = Integer.parseInt(assetIdValue);
                }
                Integer languageIndex = (Integer) s.getTag("languageIndex");

                ArrayList<QualityDownloadHolder> currentQualityDownloadHolder = mDownloadViewHolderHashMap.get(chosenAssetId);

                if (currentQualityDownloadHolder != null) {
                    if (languageIndex != null) {
                        QualityDownloadHolder holder = currentQualityDownloadHolder.get(languageIndex);
                        if (holder != null) {
                            updateDownloadStatus(holder, s);
                        }
                    }
                }

            } else if ("update_rentals_movie".equals(intent.getAction())) {
                // An update broadcast only asks the callback to reload the list.
                if (mUpdateMoviesCallback != null) {
                    mUpdateMoviesCallback.updateMoviesList();
                }
            }
        }
    };

    /**
     * Starts a DownloadMovieTask for the asset id in the view's tag, with no listener for the
     * result.
     */
    private View.OnClickListener onClickDownload = new View.OnClickListener() {

        public void onClick(View v) {
            String assetId = (String) v.getTag();

            // do async task to get download list for download preperations
            new Film2HomeDownloadService.DownloadMovieTask(activity, assetId, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    };

    /**
     * Acts on the download URL that updateDownloadStatus stored in the button's tag.
     */
    private View.OnClickListener onClickResume = new View.OnClickListener() {

        public void onClick(View v) {
            String url = (String) v.getTag();
            Film2HomeDownloadService.getInstance(activity).resume(url);
        }

    };

    /**
     * Acts on the download URL that updateDownloadStatus stored in the button's tag.
     */
    private View.OnClickListener onClickPause = new View.OnClickListener() {

        public void onClick(View v) {
            String url = (String) v.getTag();
            Film2HomeDownloadService.getInstance(activity).pause(url);
        }

    };

    public void setUpdateMoviesCallback(UpdateMoviesCallback mUpdateMoviesCallback) {
        this.mUpdateMoviesCallback = mUpdateMoviesCallback;
    }

    /**
     * Reads the activity_active flag from the app's shared preferences, or false when it was never
     * set. Both download dialogs check this flag before showing.
     */
    public boolean isActivityActive() {
        return App.sharedPreferences().getBoolean("activity_active", false);
    }

}
