/*
 * Wraps one MediaPlayer that draws onto a SurfaceView and adds an on-screen controller, a seek
 * bar, timed subtitles and quality and subtitle choosers for a hosting PlayerActivity. Surface
 * creation hands control to the PlayCallback. play(String, OnPreparedListener) prepares a URL
 * asynchronously, and play(int) seeks and starts the prepared player. A one-second Handler loop
 * copies the playback position into the seek bar, the time labels and mSavedCurrentPosition. A 50
 * ms Timer reads that saved position to pick the subtitle row to show. The setters for the
 * progress dialog, controller view, play button, seek bar and subtitle view must run before the
 * related events fire, because those fields are dereferenced without null checks.
 */
package com.ralnorex.app.utils;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnorex.app.App;
import com.ralnorex.app.PlayerActivity;
import com.ralnorex.app.PlayerActivity.Quality;
import com.ralnorex.app.R;
import com.ralnorex.app.components.SimpleProgressDialog;
import com.ralnorex.app.fragments.QualityChooser;
import com.ralnorex.app.fragments.QualityChooser.OnQualitySelectedListener;
import com.ralnorex.app.fragments.SubtitleChooser.OnSubtitleSelectedListener;
import com.ralnorex.app.models.SavedSubtitleRows;
import com.ralnorex.app.models.Subtitle;
import com.ralnorex.app.models.SubtitleRow;
import com.ralnorex.app.services.PlayPositionService;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.services.download.ObjectToFile;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SurfaceHolder.Callback so the player's display follows the surface: it is attached on
 * each surfaceChanged, and playback pauses when the surface is destroyed.
 */
public class CustomPlayer implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private MediaPlayer mediaPlayer;
    private List<SubtitleRow> movieSubtitle;
    private FragmentActivity activity;
    private PlayCallback playCallback;
    /**
     * Created during construction, so its posts run on the constructing thread's looper. The
     * progress loop and the UI updates from the subtitle timer and the background subtitle load
     * all go through it.
     */
    private Handler mHandler = new Handler();
    private ImageView play;
    /**
     * Holds a PlayerActivity.Quality ordinal. It indexes Quality.values() for the label text and
     * is the checked row of the quality dialog.
     */
    private int currentQuality = 0;
    // This should be -1,because no subtitle has been chosen yet.
    private int currentSubtitle = -1;
    private String currentLanguage = "en";
    private TextView currentTime;
    private TextView totalTime;
    private TextView subtitleText;
    private TextView mediaQuality;
    private boolean isTrailer;
    private String movieId;
    private String qbrickOptDataField;
    private List<Subtitle> subtitles;
    private Timer subtitleTimer;
    private SimpleProgressDialog progressDialog;
    public static final int PLAYER_MODE_OFFLINE = 1;
    public static final int PLAYER_MODE_STREAMING = 2;
    /**
     * Either PLAYER_MODE_OFFLINE or PLAYER_MODE_STREAMING. Until it is set it is 0, which fails
     * every STREAMING check and so takes the non-streaming branches.
     */
    private int mCurrentPlayerMode;
    /**
     * Last position in milliseconds written by mUpdateTimeTask, so it trails real playback by up
     * to a second. The subtitle timer and the subtitle dialog's resume read this value instead of
     * querying the player.
     */
    private int mSavedCurrentPosition;
    /**
     * The URL and listener from the last play(String, ...) call, kept so an offline seek can
     * re-prepare the same source.
     */
    private String assetUrl;
    private OnPreparedListener preparedListener;
    private View controller;
    private List<Quality> qualityList;
    private OnQualitySelectedListener qualitySelectedListener;
    private OnSubtitleSelectedListener subtitleSelectedListener;
    private String assetId;

    public void setCurrentPlayerMode(int currentPlayerMode) {
        this.mCurrentPlayerMode = currentPlayerMode;
    }

    public int getCurrentPlayerMode() {
        return mCurrentPlayerMode;
    }

    /**
     * Invoked from surfaceCreated, once for each new surface.
     */
    public interface PlayCallback {
        void play();
    }

    /**
     * Routes the player's info, error and completion events to the activity, registers for surface
     * events and hooks the back key. It also starts hideNavigationBar, whose first hide runs
     * NAVIGATION_TIMEOUT ms later, so setControllerView must have been called by then.
     */
    public CustomPlayer(final PlayerActivity activity, SurfaceView surfaceView, PlayCallback playCallback) {
        this.activity = activity;
        this.playCallback = playCallback;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnInfoListener(activity);
        mediaPlayer.setOnErrorListener(activity);
        mediaPlayer.setOnCompletionListener(activity);
        holder = surfaceView.getHolder();
        if (holder != null) {
            holder.addCallback(this);
        }
        surfaceView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Any key first closes the progress dialog, so setProgressDialog must have run
                // before key events can arrive.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only the release of the back key finishes the activity, and the progress loop is
                // removed first so it stops reposting itself. That key is consumed; every other
                // key returns false and passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    activity.finish();
                    result = true;
                }
                return result;
            }
        });
        hideNavigationBar();
        // The action bar, when the activity has one, is hidden for full-screen video.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Starts the once-per-second loop after a one-second delay. The loop then reschedules itself
     * until removeCallbacks is called.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        L.d("--- in SurfaceHolder.surfaceChanged(..., " + format + ", " + width + ", " + height + ")");
        // The display is re-attached on every surface change. The null check covers calls after
        // release() has cleared the player.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
        L.d("setDisplay() called.");
        L.d("playCallback.play() called.");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        L.d("--- in SurfaceHolder.surfaceCreated(...)");
        // Each new surface starts playback through the callback, so the host decides what to load
        // or resume.
        playCallback.play();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        L.d("--- in SurfaceHolder.surfaceDestroyed(...)");
        // Stops the progress loop and pauses, which also cancels the subtitle timer. Neither runs
        // again until playback is started again.
        mHandler.removeCallbacks(mUpdateTimeTask);
        pause();
    }

    /**
     * Replaces any running subtitle timer with a new one that fires every 50 ms on the Timer's own
     * thread. With no rows loaded, the old timer is only cancelled. Each tick looks up the row for
     * mSavedCurrentPosition and posts a UI change only when that text differs from what the view
     * shows.
     */
    private void startSubtitle(final MediaPlayer mediaPlayer) {
        if (subtitleTimer != null) {
            subtitleTimer.cancel();
        }
        if (movieSubtitle != null && !movieSubtitle.isEmpty()) {
            subtitleTimer = new Timer();
            subtitleTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        // Reads the position saved by mUpdateTimeTask, so while that loop is
                        // stopped the same row keeps being selected.
                        final int currentPosition = mSavedCurrentPosition;
                        final String subtitle = SubtitleUtil.getSubtitle(movieSubtitle, currentPosition);
                        final CharSequence text = subtitleText.getText();
                        if (text != null && !text.equals(subtitle)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty row or "&nbsp;" marks a gap between rows, so the
                                    // text view is hidden instead of showing blank space.
                                    if ("&nbsp;".equalsIgnoreCase(subtitle) || "".equalsIgnoreCase(subtitle)) {
                                        subtitleText.setVisibility(View.GONE);
                                    } else {
                                        // Rows may carry HTML markup, so the text is trimmed and
                                        // then rendered through Html.fromHtml.
                                        subtitleText.setText(Html.fromHtml(subtitle.trim()));
                                        subtitleText.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            }, 0, 50);
        }
    }

    /**
     * Runs on mHandler once per second. It formats the total and current times, saves the position
     * for subtitles, and sets the seek bar in per mille of the duration, matching the max of 1000
     * set in setSeekBar.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                long totalDuration = mediaPlayer.getDuration();
                // UTC makes the millisecond count format as an elapsed time rather than a local
                // clock time; for example, 5,025,000 ms becomes 01:23:45. HH wraps after 24 hours.
                DateFormat df = new SimpleDateFormat("HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String duration = df.format(new Date(totalDuration));
                long currentDuration = mediaPlayer.getCurrentPosition();
                mSavedCurrentPosition = mediaPlayer.getCurrentPosition();
                // Example: 30,000 ms of 120,000 ms gives 0.25 * 1000 = 250. With a zero duration
                // and a zero position the float result is NaN, which the int cast turns into 0.
                int progress = (int) (1.0f * currentDuration / totalDuration * 1000);
                seekBar.setProgress(progress);
                if (currentTime != null) {
                    currentTime.setText(df.format(new Date(currentDuration)));
                }
                if (totalTime != null) {
                    CharSequence text = totalTime.getText();
                    // The total label is rewritten only when its text changes.
                    if (text != null && !text.equals(duration)) {
                        totalTime.setText(duration);
                    }
                }
            }
            // Reposts even when the player is null, so the loop ends only through removeCallbacks.
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Stops the progress loop without touching playback or subtitles.
     */
    public void removeCallback() {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Starts an already prepared player. It shows the pause icon, restarts the progress loop and
     * the subtitle timer, then hides the progress dialog. The icon and dialog changes are posted
     * to mHandler, and the subtitle dialog calls this from a background thread.
     */
    public void play(int currentPosition) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                play.setImageResource(android.R.drawable.ic_media_pause);
            }
        });
        updateProgressBar();
        // Only streaming mode seeks here, and only to a position strictly between 0 and the
        // duration. In offline mode the position argument is not used.
        if (mCurrentPlayerMode == PLAYER_MODE_STREAMING) {
            if (currentPosition > 0 && currentPosition < mediaPlayer.getDuration()) {
                mediaPlayer.seekTo(currentPosition);
                L.d("seekTo(" + currentPosition + ") called.");
            }
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        startSubtitle(mediaPlayer);
        mediaPlayer.start();
        L.d("start() called.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.hide();
            }
        });
    }

    /**
     * Stops both update loops and returns the player to its idle state with stop() then reset(),
     * after which a new data source can be set. The play button must already be set, because its
     * icon is changed here.
     */
    public void reset() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        if (subtitleTimer != null) {
            subtitleTimer.cancel();
        }
        if (mediaPlayer != null) {
            play.setImageResource(android.R.drawable.ic_media_play);
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Sets the URL on the player and prepares it asynchronously; the given listener is called once
     * preparation finishes. setDataSource needs a player in the idle state, so a reused player
     * must go through reset() first, as the offline seek path does. An IOException is printed and
     * prepareAsync is never reached, so the listener does not fire.
     */
    public void play(String assetUrl, OnPreparedListener onPreparedListener) {
        this.assetUrl = assetUrl;
        this.preparedListener = onPreparedListener;
        L.d("NIK", "CustomPlayer.play(AssetUrl?): "+assetUrl);
        activity.getWindow().setFormat(PixelFormat.TRANSPARENT);
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(assetUrl);
                L.d("setDataSource() called.");
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.setOnPreparedListener(onPreparedListener);
                mediaPlayer.prepareAsync();
            }
            L.d("prepareAsync() called.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the subtitle timer and pauses, but leaves the progress loop running, so the time
     * labels and the saved position keep refreshing while paused.
     */
    public void pause() {
        if (subtitleTimer != null) {
            subtitleTimer.cancel();
        }
        if (mediaPlayer != null) {
            play.setImageResource(android.R.drawable.ic_media_play);
            mediaPlayer.pause();
        }
    }

    /**
     * Stops both loops, saves the current position, then stops, resets and releases the player and
     * clears the field. With a network connection the position is sent for movieId through
     * PlayPositionService on the AsyncTask executor. Without one it is committed synchronously to
     * shared preferences under the key "position".
     */
    public void release() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        if (subtitleTimer != null) {
            subtitleTimer.cancel();
        }
        if (mediaPlayer != null) {
            // The position is captured first, while the player still holds it.
            final int currentPosition = mediaPlayer.getCurrentPosition();
            if (Utils.isInternetAvailable(activity)) {
                final PlayPositionService playPositionService = ServiceManager.getInstance().playPositionService();

                AsyncTask.execute(new Runnable() {
                    public void run() {
                        Log.d("POSITION", "Position saved");
                        playPositionService.savePosition(activity, movieId, currentPosition);
                    }
                });
            } else {
                App.getInstance().getSharedPreferences().edit().putInt("position", currentPosition).commit();
            }


            // stop() is called only while playing; reset() and release() follow in every case.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                L.d("stop() called.");
            }

            mediaPlayer.reset();
            mediaPlayer.release();
            L.d("release() called.");
            // Once the field is null, the null-guarded methods, surface callbacks and click
            // handlers skip the player.
            mediaPlayer = null;
        }
    }

    /**
     * Delay in milliseconds before the controller hides and the system bars dim.
     */
    public static final int NAVIGATION_TIMEOUT = 3000;

    /**
     * On API 14 and above, hides the controller and dims the system bars after NAVIGATION_TIMEOUT
     * ms. A touch down while the controller is hidden shows it and restarts the countdown; a touch
     * down while it is shown hides it at once. Whenever the system bars become fully visible
     * again, the controller is shown and the countdown restarts.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final View root = this.activity.getWindow().getDecorView().getRootView();
            if (root != null) {
                final Runnable runnableHide = new Runnable() {
                    public void run() {
                        controller.setVisibility(View.GONE);
                        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                };
                root.postDelayed(runnableHide, NAVIGATION_TIMEOUT);
                root.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (controller.getVisibility() == View.GONE) {
                                // The pending hide is removed first, so only one countdown is
                                // active.
                                root.removeCallbacks(runnableHide);
                                controller.setVisibility(View.VISIBLE);
                                root.postDelayed(runnableHide, NAVIGATION_TIMEOUT);
                            } else {
                                root.post(runnableHide);
                            }
                        }
                        // Returning false lets the touch continue to other handlers.
                        return false;
                    }
                });
                root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // SYSTEM_UI_FLAG_VISIBLE is 0, so this matches only when no system UI
                        // flags remain set.
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            root.removeCallbacks(runnableHide);
                            controller.setVisibility(View.VISIBLE);
                            root.postDelayed(runnableHide, NAVIGATION_TIMEOUT);
                        }
                    }
                });
            }
        }
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(String language) {
        this.currentLanguage = language;
    }

    public void setQualities(List<Quality> qualities) {
        qualityList = qualities;
    }

    public void setProgressDialog(SimpleProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Stores the rows and immediately restarts the subtitle timer, so a new list takes effect at
     * once; null or an empty list only stops the old timer. The subtitle dialog calls this from a
     * background thread.
     */
    public void setMovieSubtitle(List<SubtitleRow> movieSubtitle) {
        this.movieSubtitle = movieSubtitle;
        startSubtitle(mediaPlayer);
    }

    public void setSubtitleSelectedListener(OnSubtitleSelectedListener subtitleSelectedListener) {
        this.subtitleSelectedListener = subtitleSelectedListener;
    }

    public void setQualitySelectedListener(OnQualitySelectedListener qualitySelectedListener) {
        this.qualitySelectedListener = qualitySelectedListener;
    }

    public void setSubtitleUiElement(TextView subtitleText) {
        this.subtitleText = subtitleText;
    }

    public void setControllerView(View controller) {
        this.controller = controller;
    }

    public int getCurrentQuality() {
        return currentQuality;
    }

    /**
     * The label is updated by posting to its view. The value must be a valid Quality ordinal, or
     * the values() lookup throws inside that posted runnable.
     */
    public void setCurrentQuality(final int currentQuality) {
        this.currentQuality = currentQuality;
        if (mediaQuality != null) {
            mediaQuality.post(new Runnable() {
                @Override
                public void run() {
                    mediaQuality.setText(PlayerActivity.Quality.values()[currentQuality].getText());
                }
            });
        }
    }

    /**
     * Returns 0 once the player has been released.
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    public void setCurrentSubtitle(int currentSubtitle) {
        this.currentSubtitle = currentSubtitle;
    }

    /**
     * Wires the button as a play/pause toggle that also flips its icon. Pausing here leaves the
     * subtitle timer running, starting restarts it, and the progress loop is not touched either
     * way.
     */
    public void setPlayButton(final ImageView play) {
        this.play = play;
        this.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        L.d("pause() called.");
                        play.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        startSubtitle(mediaPlayer);
                        mediaPlayer.start();
                        L.d("start() called.");
                        play.setImageResource(android.R.drawable.ic_media_pause);
                    }
                }
            }
        });
    }

    public void setTrailer(boolean isTrailer) {
        this.isTrailer = isTrailer;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public void setQbrickOptDataField(String qbrickOptDataField) {
        this.qbrickOptDataField = qbrickOptDataField;
    }

    /**
     * Only in streaming mode is the quality label shown, given its text and made clickable, and
     * only then is the listener stored; in other modes just the view is kept. controller must
     * already be set, because the visibility change is posted through it.
     */
    public void setMediaQualityChooser(final TextView mediaQuality, final QualityChooser.OnQualitySelectedListener listener) {
        this.mediaQuality = mediaQuality;
        if (getCurrentPlayerMode() == PLAYER_MODE_STREAMING) {
            this.controller.post(new Runnable() {
                @Override
                public void run() {
                    mediaQuality.setVisibility(View.VISIBLE);
                }
            });
            this.mediaQuality.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.post(new Runnable() {
                        @Override
                        public void run() {
                            // Tapping the label pauses, hides the controller and opens a dialog
                            // that closes only through its OK button or a choice, since it is not
                            // cancelable.
                            if (mediaPlayer != null) {
                                mediaPlayer.pause();
                                play.setImageResource(android.R.drawable.ic_media_play);
                                controller.setVisibility(View.GONE);
                                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                                String[] options = new String[qualityList.size()];
                                for (int i = 0; i < qualityList.size(); i++) {
                                    Quality quality = qualityList.get(i);
                                    int resourceString = quality.getResourceString();
                                    // A quality without a string resource (id 0) falls back to its
                                    // enum name.
                                    if (resourceString != 0) {
                                        options[i] = activity.getResources().getString(resourceString);
                                    } else {
                                        options[i] = quality.name();
                                    }
                                }
                                b.setTitle(R.string.quality);
                                b.setCancelable(false);
                                // OK resumes playback of the same stream.
                                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mediaPlayer.start();
                                        play.setImageResource(android.R.drawable.ic_media_pause);
                                    }
                                });
                                b.setSingleChoiceItems(options, currentQuality,
                                        new DialogInterface.OnClickListener() {
                                            // Picking a row stores the chosen quality's ordinal
                                            // and hands the quality to the listener; playback is
                                            // not resumed here.
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Quality quality = qualityList.get(which);
                                                currentQuality = quality.ordinal();
                                                qualitySelectedListener.onQualitySelected(quality);
                                            }
                                        });
                                b.show();
                            }
                        }
                    });
                }
            });
            mediaQuality.setText(PlayerActivity.Quality.values()[currentQuality].getText());
            setQualitySelectedListener(listener);
        }
    }

    /**
     * Shows the subtitle button and opens a language dialog on click. controller must be set
     * before this call, since the visibility change is posted through it.
     */
    public void setSubtitleChooser(final ImageButton subtitleChooser, final OnSubtitleSelectedListener listener) {
        controller.post(new Runnable() {
            @Override
            public void run() {
                subtitleChooser.setVisibility(View.VISIBLE);
            }
        });
        subtitleChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast also appears when the activity is gone or finishing, or when
                // controller is unset, not only when the list is null or empty.
                if (activity == null || activity.isFinishing() || subtitles == null || subtitles.size() <= 0 || controller == null) {
                    // No subtitles available for this movie
                    Toast.makeText(activity, "Finns inga undertexter till denna film", Toast.LENGTH_LONG).show();
                    return;
                }

                controller.post(new Runnable() {
                    public void run() {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            L.d("pause() called. from subtitleChoser");
                        }
                        play.setImageResource(android.R.drawable.ic_media_play);
                        controller.setVisibility(View.GONE);
                        AlertDialog.Builder b = new AlertDialog.Builder(activity);
                        String[] options = new String[subtitles.size()];
                        // Language codes are replaced in place with localized names, so the
                        // Subtitle objects keep the display name afterwards. On a later opening
                        // those names match no code and stay as they are; any other code is shown
                        // unchanged.
                        for (Subtitle subtitle : subtitles) {
                            String language = subtitle.getLanguage();
                            if ("sv".equalsIgnoreCase(language)) {
                                language = activity.getResources().getString(R.string.swedish);
                            } else if ("da".equalsIgnoreCase(language)) {
                                language = activity.getResources().getString(R.string.danish);
                            } else if ("fi".equalsIgnoreCase(language)) {
                                language = activity.getResources().getString(R.string.finnish);
                            } else if ("no".equalsIgnoreCase(language)) {
                                language = activity.getResources().getString(R.string.norwegian);
                            }
                            subtitle.setLanguage(language);
                        }
                        // Sorting by display name reorders the shared list, so the index passed to
                        // the choice handler, and currentSubtitle, refer to this sorted order.
                        Collections.sort(subtitles, new Comparator<Subtitle>() {
                            @Override
                            public int compare(Subtitle lhs, Subtitle rhs) {
                                return lhs.getLanguage().compareTo(rhs.getLanguage());
                            }
                        });
                        for (int i = 0; i < subtitles.size(); i++) {
                            Subtitle subtitle = subtitles.get(i);
                            options[i] = subtitle.getLanguage();
                        }
                        b.setTitle(R.string.subtitles);
                        b.setCancelable(false);
                        // OK resumes from the saved position without changing subtitles; in
                        // streaming mode that also seeks there.
                        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                L.d("start() called.");
                                play(mSavedCurrentPosition);
                                play.setImageResource(android.R.drawable.ic_media_pause);
                            }
                        });
                        b.setSingleChoiceItems(options, currentSubtitle,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        setCurrentSubtitle(which);
                                        // Loading runs on the AsyncTask executor. The progress
                                        // dialog's show and dismiss are both posted to mHandler,
                                        // so they run in that order on its thread.
                                        AsyncTask.execute(new Runnable() {
                                            public void run() {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog = SimpleProgressDialog.show(activity);
                                                    }
                                                });

                                                List<SubtitleRow> retrievedSubtitleBody = new ArrayList<>();
                                                if (mCurrentPlayerMode == PLAYER_MODE_STREAMING) {
                                                    retrievedSubtitleBody = fetchOnlineSubtitle(subtitles.get(which).getUrl());
                                                } else {
                                                    // Offline rows come from a file saved under assetId,
                                                    // looked up by the chosen subtitle's URL. If the
                                                    // file read returns null, the empty list from above
                                                    // is kept.
                                                    SavedSubtitleRows savedSubtitleRows = (SavedSubtitleRows) ObjectToFile.read(App.getInstance(), assetId);
                                                    if(savedSubtitleRows != null) {
                                                        retrievedSubtitleBody = savedSubtitleRows.getSavedSubtitleRowsData().get(subtitles.get(which).getUrl());
                                                    }
                                                }
                                                setMovieSubtitle(retrievedSubtitleBody);

                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                                // Resumes from the saved position once the rows are
                                                // in place, calling play from this background
                                                // thread.
                                                play(mSavedCurrentPosition);
                                            }
                                        });
                                    }
                                });
                        b.show();
                    }
                });
            }
        });
        setSubtitleSelectedListener(listener);
    }

    /**
     * Downloads the body and keeps one row per line that begins with <SYNC START=. The start value
     * comes from that tag, the text from the following line, and the end time is always 0. If the
     * body is null or empty, the result is an empty list.
     */
    private List<SubtitleRow> fetchOnlineSubtitle(String url) {
        List<SubtitleRow> retrievedOnlineSubtitle;
        try {
            String subtitleBody = Net.loadOld(url);
            retrievedOnlineSubtitle = new ArrayList<>();
            if(subtitleBody != null && !"".equals(subtitleBody)) {
                StringTokenizer tokenizer = new StringTokenizer(subtitleBody, "\n");
                while (tokenizer.hasMoreTokens()) {
                    String nextToken = tokenizer.nextToken().trim();
                    // Lines are trimmed before matching, and the prefix match is case-sensitive.
                    // Lines that are neither a SYNC line nor the line right after one are skipped.
                    if (nextToken.startsWith("<SYNC START=")) {
                        nextToken = nextToken.substring("<SYNC START=".length());
                        int timeStart = Integer.valueOf(nextToken.substring(0, nextToken.indexOf(">")));

                        // A SYNC line that ends the file has an empty body.
                        nextToken = tokenizer.hasMoreTokens() ? tokenizer.nextToken().trim() : "";
                        // The text is everything after the first '>' of that line. For example,
                        // <SYNC START=5000> followed by <P Class=X>Hello gives a row starting at
                        // 5000 with text Hello. Any text after the '>' on the SYNC line itself is
                        // not kept.
                        String bodyText = nextToken.substring(nextToken.indexOf(">") + 1);
                        retrievedOnlineSubtitle.add(new SubtitleRow(timeStart, 0, bodyText));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // On an IOException, or a malformed SYNC line, an empty, immutable list is returned.
            retrievedOnlineSubtitle = Collections.emptyList();
        }
        return retrievedOnlineSubtitle;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(List<Subtitle> subtitles) {
        this.subtitles = subtitles;
    }

    private SeekBar seekBar;

    /**
     * Sets the range to 0..1000, so progress is per mille of the duration, matching
     * mUpdateTimeTask and the seek listener. The time labels are found in the seek bar's parent,
     * which must be a LinearLayout for the cast; without a parent they stay null and the progress
     * loop skips them.
     */
    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
        this.seekBar.setOnSeekBarChangeListener(seekbarChangeListener);
        this.seekBar.setProgress(0);
        this.seekBar.setMax(1000);
        ViewParent parent = seekBar.getParent();
        if (parent != null) {
            currentTime = (TextView) ((LinearLayout) parent).findViewById(R.id.current_time);
            totalTime = (TextView) ((LinearLayout) parent).findViewById(R.id.total_time);
        }
    }

    public int getCurrentSubtitle() {
        return currentSubtitle;
    }

    private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            if (mediaPlayer != null) {
                // Reads the duration as a float so the division below keeps its fraction.
                float duration = mediaPlayer.getDuration();
                // Converts per mille back to milliseconds: a 120,000 ms duration and progress 250
                // give 120,000 / 1000 * 250 = 30,000.
                int currentPosition = (int) (duration / seekBar.getMax() * seekBar.getProgress());
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    L.d("pause() called.");
                }
                // Streaming seeks in place and restarts playback, subtitles and the progress loop.
                // The player was paused just above, so start() runs in every case.
                if (mCurrentPlayerMode == CustomPlayer.PLAYER_MODE_STREAMING) {
                    mediaPlayer.seekTo(currentPosition);
                    L.d("seekTo(" + currentPosition + ") called.");
                    if (!mediaPlayer.isPlaying()) {
                        startSubtitle(mediaPlayer);
                        mediaPlayer.start();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        L.d("start() called.");
                    }
                    updateProgressBar();
                } else {     //For Offline Case
                    // In the other branch the player is reset, the new position is handed to the
                    // activity, and the same source is prepared again with the same listener.
                    mediaPlayer.reset();
                    //Store Current Position.
                    ((PlayerActivity) activity).updateNewSeekPosition(currentPosition);
                    play(assetUrl, preparedListener);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the loop while the thumb is dragged, so it does not overwrite the position
            // being chosen. In streaming mode onStopTrackingTouch restarts it.
            mHandler.removeCallbacks(mUpdateTimeTask);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetId() {
        return assetId;
    }
}
