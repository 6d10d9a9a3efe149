/*
 * Plays a movie fullscreen in landscape from one of three sources: a downloaded local file, a
 * trailer URL passed in the intent, or a DRM-protected stream. onCreate reads the asset id, start
 * position and caller orientation from the intent, then builds a CustomPlayer whose play callback
 * calls playAsset, which picks the source. For a stream, a background task fetches movie info and
 * the video list, groups URLs by language and Quality, may block until the user picks an audio
 * language, then acquires DRM rights and plays on the UI thread. MediaPlayer callbacks seek to the
 * start position once prepared and close the activity on error or completion, passing the caller's
 * orientation back in the result.
 */
package com.ralnorex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.drm.DrmInfoRequest;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnorex.app.components.SimpleProgressDialog;
import com.ralnorex.app.fragments.LanguageChooser;
import com.ralnorex.app.fragments.QualityChooser;
import com.ralnorex.app.fragments.SubtitleChooser;
import com.ralnorex.app.models.Movie;
import com.ralnorex.app.models.PlayUrl;
import com.ralnorex.app.models.Playback;
import com.ralnorex.app.models.Subtitle;
import com.ralnorex.app.models.Video;
import com.ralnorex.app.services.Film2HomeDownloadService;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.utils.Configuration;
import com.ralnorex.app.utils.CustomPlayer;
import com.ralnorex.app.utils.Drm;
import com.ralnorex.app.utils.L;
import com.ralnorex.app.utils.Net;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

public class PlayerActivity extends FragmentActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		QualityChooser.OnQualitySelectedListener, SubtitleChooser.OnSubtitleSelectedListener, Drm.ActivityFinishedCallback,
		LanguageChooser.OnLanguageSelectedListener {


    /**
     * Upper bounds of each quality's bit rate band. findByBitrate compares against them in
     * declaration order.
     */
    public static final int BIT_RATE_MOBILE = 600000;
    public static final int BIT_RATE_SD = 2900000;
    public static final int BIT_RATE_HD = 7700000;

    /**
     * Declaration order matters: findByBitrate scans Mobile, SD, HD in turn, qualityList sorts by
     * ordinal, and CustomPlayer's current quality is an ordinal used as an index into values().
     */
    public enum Quality {
        Mobile(BIT_RATE_MOBILE, R.string.low),
        SD(BIT_RATE_SD, R.string.standard),
        HD(BIT_RATE_HD, R.string.high_def);

        private int bitRate;
        private int resourceString;
        private String text;

        /**
         * The display text is resolved once, when the enum is first loaded, through
         * App.getInstance(). The application instance must already exist by then, and the text
         * stays fixed afterwards.
         */
        Quality(int bitRate, int resourceString) {
            this.bitRate = bitRate;
            this.resourceString = resourceString;
            this.text = App.getInstance().getString(resourceString);
        }

        /**
         * Returns the first quality whose bound is at or above b. For example, 500000 and 600000
         * give Mobile, 600001 gives SD, 7700000 gives HD, and 8000000 gives null. Zero or a
         * negative value gives Mobile.
         */
        public static Quality findByBitrate(int b) {
            for (Quality q : values()) {
                if (b <= q.bitRate) {
                    return q;
                }
            }
            return null;
        }

        public String getText() {
            return text;
        }

        public int getBitRate() {
            return bitRate;
        }

        public int getResourceString() {
            return resourceString;
        }
    }

    /**
     * Maps a language code to a Quality, then to a stream URL. playWidevineInBackground fills it,
     * and onQualitySelected reads it to switch streams.
     */
    private Map<String, Map<Quality, String>> urlsByBitrate;

    private String assetId;
    private String localUrl;
    private String assetUrl;
    private Drm drm;
    private int orientation;
    /**
     * Playback position in milliseconds that onPrepared starts from when there is no override.
     * onQualitySelected updates it before a stream switch.
     */
    private int currentPosition = 0;
    private boolean trailer = true;
    /**
     * Holds the background thread until a language is chosen. It only exists once a stream offers
     * more than one language.
     */
    private Semaphore languageChooserSemaphore;
    /**
     * Language code of the chosen audio track. While it is null, the language dialog has still to
     * be shown.
     */
    private String currentLanguage;
    private int savedPosition;

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The result is set again here, as well as in finish and onCompletion, so it is in place
		// on every way out.
		setActivityResult();

	}


    private SimpleProgressDialog progressDialog ;

    private Context mContext;
    private CustomPlayer customPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		mContext = this;
		// Stays visible until onPrepared, onPause or finish dismisses it.
		progressDialog =  SimpleProgressDialog.show(this);

        assetId = String.valueOf(getIntent().getIntExtra("assetId", 0));
        // The caller may send assetId either as a String or as an int extra. An absent int becomes
        // "0". This check needs the intent to carry extras.
        if (getIntent().getExtras().get("assetId") instanceof String) {
            assetId = getIntent().getStringExtra("assetId");
        } else {
            assetId = String.valueOf(getIntent().getIntExtra("assetId", 0));
        }

		// Non-null only for a downloaded asset. If its file is gone, finish() only schedules the
		// close, so the setup below still runs.
		localUrl = Film2HomeDownloadService.getInstance(this).getLocalUrlForAssetId(assetId);
        if (localUrl != null) {
            File testFile = new File(localUrl);
            if (!testFile.exists()) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.movie_has_expired), Toast.LENGTH_LONG).show();
                finish();
            }
        }
		
        savedPosition = getIntent().getIntExtra("position", 0);

        // Seeds the override seek position, so onPrepared seeks to where the caller left off.
        updateNewSeekPosition(savedPosition);
        Log.d("POSITION", String.valueOf(savedPosition));
      
        // The caller's orientation, restored in finish and passed back by setActivityResult.
        orientation = getIntent().getIntExtra("orientation", 0);
		
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		iFilter.addAction(Intent.ACTION_SCREEN_ON);

		setContentView(R.layout.activity_fullscreen);

		// Cached data from the download service. It can be null for an asset that was never
		// downloaded; playWidevineInBackground refetches the movie in that case.
		mPlayback = Film2HomeDownloadService.getInstance().getPlaybackInfoForAssetId(assetId);
        mMovie = Film2HomeDownloadService.getInstance().getMovieForAssetId(assetId);

		// Created on the main thread, so runnables posted through it (the delayed offline start
		// and the language dialog) run on the UI thread.
		mHandler = new Handler();

        // Only a trailer comes with an asset URL; without one this creates the DRM helper and
        // marks playback as not a trailer.
        assetUrl = getIntent().getStringExtra("assetUrl");
        if(assetUrl == null || "null".equals(assetUrl)) {
            drm = new Drm(this);
            trailer = false;
        }
        initializeCustomPlayer();
	}


    private void initializeCustomPlayer() {
        Log.d("DERP", "initializeCustomPlayer");
        final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface);

        // The player calls back into playAsset once it is ready to start. Source selection lives
        // in the activity, not in the player.
        customPlayer = new CustomPlayer(this, surfaceView, new CustomPlayer.PlayCallback() {
            @Override
            public void play() {
                Log.d("DERP", "CustomPlayer Callback playasset");
                playAsset();
            }
        });
        // The offline mode is used for local files and the trailer URL through playOffline. The
        // streaming mode is used for the Widevine stream.
        if(localUrl != null)
            customPlayer.setCurrentPlayerMode(CustomPlayer.PLAYER_MODE_OFFLINE);
        else {
            customPlayer.setCurrentPlayerMode(CustomPlayer.PLAYER_MODE_STREAMING);
        }

        customPlayer.setProgressDialog(progressDialog);

        customPlayer.setSubtitleUiElement((TextView) findViewById(R.id.subtitle_text));
        customPlayer.setPlayButton((ImageView) findViewById(R.id.play_button));
        customPlayer.setControllerView(findViewById(R.id.media_controller));
        customPlayer.setSeekBar((SeekBar) findViewById(R.id.progressBar));

        // Trailers get no subtitle or quality chooser. The second and third tests both hold
        // exactly when there is no asset URL.
        if(assetUrl == null || "null".equals(assetUrl) || !trailer) {
            customPlayer.setSubtitleChooser((ImageButton) findViewById(R.id.media_subtitle), this);
            customPlayer.setMediaQualityChooser((TextView) findViewById(R.id.media_quality), this);
        }

    }

    @Override
	protected void onResume() {
		super.onResume();
		// Landscape is forced on every resume. finish puts the caller's orientation back.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}


	@Override
	public void finish() {
		// Teardown order: drop the dialog, set the result, restore orientation, then release the
		// player before the DRM helper.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		};
		
		setActivityResult();
		setRequestedOrientation(orientation);

        if(customPlayer != null)
            customPlayer.release();

		if(drm != null)
			drm.release();

		super.finish();
	}

	@Override
	protected void onPause() {
		// The dialog is nulled here, so a later onPrepared after resuming finds nothing to
		// dismiss. Playback is paused, not released.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
        customPlayer.pause();

		super.onPause();
	}

    private void playAsset() {
        Log.d("DERP", "playAsset");
        // A local file wins over any asset URL. Its start is delayed by 500 ms on the main-thread
        // handler.
        if(localUrl != null) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    playOffline(localUrl);
                }
            }, 500);
            Log.d("DERP", "playOffline");
        } else if(assetUrl == null || "null".equals(assetUrl)) {
            Log.d("DERP", "Playwidewine");
            // Streaming is marked as non-trailer so the player treats it as a full movie.
            customPlayer.setTrailer(false);
            customPlayer.setCurrentPlayerMode(CustomPlayer.PLAYER_MODE_STREAMING);
            playWidevine();
        } else {
            customPlayer.setTrailer(true);
            playOffline(assetUrl);
        }
    }

    private void playWidevine() {


        // The network calls and the semaphore wait run off the main thread. The isFinishing check
        // skips them when the activity is already closing.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... urls) {
                if (!isFinishing()) {
                    playWidevineInBackground();
                }

                return null;
            }
        }.execute();
    }

    private Movie mMovie;
    private Playback mPlayback;


    /**
     * Used for both local files and trailer URLs. Subtitles come only from the cached playback
     * info, and only when the list is non-empty.
     */
    private void playOffline(final String url) {
        customPlayer.setAssetId(assetId);
        if (mMovie != null) {
            customPlayer.setMovieId(mMovie.getId());
        }
        customPlayer.setCurrentPlayerMode(CustomPlayer.PLAYER_MODE_OFFLINE);
        if(mPlayback != null && (mPlayback.getSubtitles() != null && mPlayback.getSubtitles().size() > 0)) {
            customPlayer.setSubtitles(mPlayback.getSubtitles());
        }
        play(url);
    }

	private void playWidevineInBackground() {

        Log.d("DERP", "playWidevineInBackground");

    	// Without the movie or its playback info, or on an IOException, the player closes. An
    	// InterruptedException is only logged.
    	try {
			// A blocking network call, which is why this method runs on the AsyncTask thread.
			mMovie = ServiceManager.getInstance().movieService().fetchMovieInfo(this, assetId, false);

        if (mMovie != null) {

            customPlayer.setCurrentPlayerMode(CustomPlayer.PLAYER_MODE_STREAMING);

            String qbrickAssetId = mMovie.getQbrickAssetId();
            String qbrickReadToken = mMovie.getQbrickReadToken();
            String qbrickOptDataField = mMovie.getQbrickOptDataField();

            String movieId = mMovie.getId();

            // Fetches the video list as JSON from the video API, authorised by the movie's read
            // token as a bearer header.
            Playback playback = Net.getJson(
                    String.format("https://video.api.qbrick.com/v1/videos/%s?format=json&useragent=flash", qbrickAssetId),
                    Collections.singletonMap("Authorization", "Bearer " + qbrickReadToken),
                    Playback.class);

            if (playback != null && playback.getVideos() != null) {

                urlsByBitrate = new HashMap<String, Map<Quality, String>>();

                // Groups URLs by language and quality. A later URL for the same language and
                // quality overwrites an earlier one.
                for (Video video : playback.getVideos()) {
                    if (!urlsByBitrate.containsKey(video.getLanguage())) {
                        urlsByBitrate.put(video.getLanguage(), new HashMap<Quality, String>());
                    }
                    List<PlayUrl> urls = video.getUrls();
                    for (PlayUrl playUrl : urls) {
                        // A bit rate above HD has no quality and is left out.
                        Quality quality = Quality.findByBitrate(playUrl.getBitrate());
                        if (quality != null) {
                            urlsByBitrate.get(video.getLanguage()).put(quality, playUrl.getUrl());
                        }
                    }
                }
                // Sorted and free of duplicates, so the count below is the number of distinct
                // languages.
                final Set<String> languages = new TreeSet<String>(new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareTo(rhs);
                    }
                });
                languages.addAll(urlsByBitrate.keySet());

                if (languages.size() > 1) {
                    // Starts with one permit. When no language is chosen yet, this thread takes
                    // the permit and posts the dialog. The acquire below then blocks until the
                    // dialog's click (or onLanguageSelected) releases it, and is released again at
                    // once. With a language already set, the acquire and release pass straight
                    // through.
                    languageChooserSemaphore = new Semaphore(1);
                    if (currentLanguage == null) {
                        languageChooserSemaphore.acquire();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder b = new AlertDialog.Builder(PlayerActivity.this);

                                // The dialog cannot be cancelled, so the waiting thread only
                                // resumes after a choice.
                                b.setCancelable(false);

                                List<String> languageList = new ArrayList<String>();
                                // Display name -> language code, so a choice maps back after sorting
                                final Map<String, String> codeByName = new HashMap<String, String>();

                                final String[] options = new String[languages.size()];

                                for (String language : languages) {
                                    String code = language;

                                    // Known codes become localised names. Any other code is shown
                                    // as it is.
                                    if ("sv".equalsIgnoreCase(language))
                                        language = getResources().getString(R.string.swedish);
                                    else if ("da".equalsIgnoreCase(language))
                                        language = getResources().getString(R.string.danish);
                                    else if ("fi".equalsIgnoreCase(language))
                                        language = getResources().getString(R.string.finnish);
                                    else if ("no".equalsIgnoreCase(language))
                                        language = getResources().getString(R.string.norwegian);
                                    else if ("en".equalsIgnoreCase(language))
                                        language = getResources().getString(R.string.original);

                                    codeByName.put(language, code);
                                    languageList.add(language);
                                }

                                // Puts the "original" entry first and the rest alphabetically by
                                // display name. For example, with English strings, codes sv, en
                                // and da become Original, Danish, Swedish.
                                Collections.sort(languageList, new Comparator<String>() {
                                public int compare(String lhs, String rhs) {
                                    if (lhs.equalsIgnoreCase(rhs))
                                        return 0;
                                    if (lhs.equalsIgnoreCase(getResources().getString(R.string.original)))
                                        return -1;
                                    if (rhs.equalsIgnoreCase(getResources().getString(R.string.original)))
                                        return 1;

                                    return lhs.compareTo(rhs);
                                }
                            });

                            for (int i = 0; i < languageList.size(); i++) {
                                options[i] = languageList.get(i);
                            }

                                b.setTitle(R.string.audio);

                                // Nothing is preselected (-1). The tapped name is mapped back to
                                // its code through codeByName, because the list order no longer
                                // matches the set.
                                b.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        currentLanguage = codeByName.get(options[which]);
                                        customPlayer.setCurrentLanguage(currentLanguage);
                                        languageChooserSemaphore.release();
                                    }
                                });
                                b.show();
                            }
                        });
                    }
                    languageChooserSemaphore.acquire();
                    languageChooserSemaphore.release();
                } else {
                    // With a single language there is nothing to ask, so it is used directly.
                    customPlayer.setCurrentLanguage(languages.iterator().next());
                }

                // Holds the URLs for the chosen language only; the quality list and the starting
                // URL come from it.
                final Map<Quality, String> qualityStringMap = urlsByBitrate.get(customPlayer.getCurrentLanguage());

                List<Quality> qualityList = new ArrayList<Quality>();
                // Collects the qualities present for this language, sorted by ordinal, so index 0
                // is the lowest available.
                for (Iterator<Map.Entry<Quality, String>> it = qualityStringMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Quality, String> pairs = it.next();
                    Quality quality = pairs.getKey();
                    qualityStringMap.put(quality, pairs.getValue());
                    qualityList.add(quality);
                    Collections.sort(qualityList);
                }

                customPlayer.setQualities(qualityList);

                // getCurrentQuality() is used as an index into Quality.values(). If that quality
                // has no URL for this language, the SD URL is used instead, and without one the
                // lowest quality there is.
                assetUrl = qualityStringMap.get(Quality.values()[customPlayer.getCurrentQuality()]);

                if (assetUrl == null) {
                    assetUrl = qualityStringMap.get(Quality.SD);
                }
                if (assetUrl == null) {
                    assetUrl = qualityStringMap.get(qualityList.get(0));
                }

                assetUrl = assetUrl.replace("http:", "widevine:");
                customPlayer.setSubtitles(playback.getSubtitles());

                customPlayer.setCurrentQuality(customPlayer.getCurrentQuality());
                customPlayer.setQbrickOptDataField(qbrickOptDataField);
                customPlayer.setMovieId(movieId);

                // Builds the licence request from configuration values, with the movie's extra
                // data field as user data.
                DrmInfoRequest drmInfoRequest = Drm.RequestBuilder.create()
                        .licenseUrl(Configuration.getInstance().widevineLicenseUrl)
                        .assetUrl(assetUrl)
                        .portalKey(Configuration.getInstance().widevinePortal)
                        .clientId(Configuration.getInstance().widevineClientId)
                        .userData(qbrickOptDataField)
                        .putAdaptationKey(Configuration.getInstance().widevineAdaptationKey)
                        .deviceId(Configuration.getInstance().widevineDeviceId)
                        .build();
                // drm exists only for streams and is nulled by onCompletion. When it is null, no
                // rights are requested and nothing plays.
                if (drm != null) {
                    // Playback starts only after the rights are processed. play() moves the start
                    // onto the UI thread.
                    drm.acquireRights(drmInfoRequest, new Drm.DrmInfoProcessedCallback() {
                        @Override
                        public void drmInfoProcessed() {
                            L.d("drm info processed.");
                            play(assetUrl);
                        }
                    });
                }
            } else {
                // No videos in the response means there is nothing to stream, so the player
                // closes.
                finish();
            }
        } else {
            finish();
        }
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
	

	private Handler mHandler;
	

    /**
     * Can be called from the background or DRM callback threads; the actual start always runs on
     * the UI thread. Failures are only printed, and the activity stays open.
     */
    public void play(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    playOnMain(url);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void playOnMain(String url)throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        customPlayer.play(url, this);

    }
	
	/**
	 * Position in milliseconds to seek to once prepared. Zero means none, in which case
	 * currentPosition or savedPosition is used.
	 */
	private int mOverrideSeekPosition = 0;
	

	public void updateNewSeekPosition(int newSeekPosition) {

        Log.d("POSITION", "UPDATING POSITION");
		mOverrideSeekPosition = newSeekPosition;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

		L.d("--- in MediaPlayer.onPrepared(...)");

        // Example: an intent position of 0 leaves the override at 0, so playback starts at
        // currentPosition. A position of 90000 sets the override, so the else branch seeks to
        // 90000. After a quality switch, the override holds the position at the moment of the
        // switch.
        if(mOverrideSeekPosition == 0) {

            if(savedPosition != 0)
                currentPosition = savedPosition;

            customPlayer.play(currentPosition);

        } else  {
            // When currentPosition has reached the duration, no explicit seekTo is made, and the
            // override position goes to the player alone.
            if(currentPosition < mp.getDuration()) {
                mp.seekTo(mOverrideSeekPosition);
                customPlayer.play(mOverrideSeekPosition);
            } else {
                customPlayer.play(mOverrideSeekPosition);
            }
        }

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		L.d("--- in MediaPlayer.onInfo(..., " + what + ", " + extra + ")");

		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		L.d("--- in MediaPlayer.onError(..., " + what + ", " + extra + ")");
        // An extra of Integer.MIN_VALUE is treated as an expired movie and shown to the user
        // before closing.
        if (extra == Integer.MIN_VALUE) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.movie_has_expired), Toast.LENGTH_LONG).show();
        }
		// Every error closes the player through onCompletion. Returning true marks the error as
		// handled, so MediaPlayer does not call onCompletion a second time.
		onCompletion(mp);
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		L.d("--- in MediaPlayer.onCompletion(...)");

		if (mp.isPlaying())
			mp.stop();

		
		// The rights are released here, and clearing drm means finish() does not release them again.
		if (drm != null)
			drm.release();
		drm = null;
		setActivityResult();
		setRequestedOrientation(orientation);
		finish();

	}

	/**
	 * The result is always RESULT_CANCELED, with only the orientation as data. The last call
	 * before the activity ends decides what the caller receives.
	 */
	public void setActivityResult() {
		Intent data = new Intent();
		data.putExtra("orientation", orientation);
		setResult(RESULT_CANCELED, data);
	}

	@Override
	public void onLanguageSelected(String language) {
		currentLanguage = language;
        customPlayer.setCurrentLanguage(language);
		// Releases the permit that playWidevineInBackground waits on, letting stream setup
		// continue with this language.
		languageChooserSemaphore.release();
	}

    @Override
    public void onQualitySelected(Quality quality) {

        // On Android release 4.4.4, HD is refused with a toast, and the current stream keeps
        // playing.
        if(Build.VERSION.RELEASE.equals("4.4.4") && quality.equals(Quality.HD)) {
            Toast.makeText(this, getString(R.string.movie_playback_hd_bad_android_version), Toast.LENGTH_SHORT).show();
        } else {

            // Position, subtitle and language are captured before reset() so they can be restored
            // on the new stream. This path needs urlsByBitrate, mMovie and drm, which only exist
            // after a stream has been set up.
            currentPosition = customPlayer.getCurrentPosition();
            int currentSubtitle = customPlayer.getCurrentSubtitle();
            currentLanguage = customPlayer.getCurrentLanguage();
            assetUrl = urlsByBitrate.get(currentLanguage).get(quality);

            assetUrl = assetUrl.replace("http:", "widevine:");

            progressDialog = SimpleProgressDialog.show(mContext);
            customPlayer.reset();

            // Makes onPrepared seek the new stream to where the user was watching.
            updateNewSeekPosition(currentPosition);

            customPlayer.setCurrentQuality(quality.ordinal());
            customPlayer.setCurrentSubtitle(currentSubtitle);
            customPlayer.setCurrentLanguage(currentLanguage);

            DrmInfoRequest drmInfoRequest = Drm.RequestBuilder.create()
                    .licenseUrl(Configuration.getInstance().widevineLicenseUrl)
                    .assetUrl(assetUrl)
                    .portalKey(Configuration.getInstance().widevinePortal)
                    .clientId(Configuration.getInstance().widevineClientId)
                    .userData(mMovie.getQbrickOptDataField())
                    .putAdaptationKey(Configuration.getInstance().widevineAdaptationKey)
                    .deviceId(Configuration.getInstance().widevineDeviceId)
                    .build();

            // The new URL needs its own rights. It starts playing once they are processed.
            drm.acquireRights(drmInfoRequest, new Drm.DrmInfoProcessedCallback() {
                @Override
                public void drmInfoProcessed() {
                    L.d("drm info processed.");
                    play(assetUrl);
                }
            });
        }
    }

    @Override
    public void onSubtitleSelected(Subtitle subtitle) {

    }

    @Override
    public void onFinished() {
        setActivityResult();
    }


}
