/*
 * Starts movie playback in PlayerActivity, first offering to resume from a saved position. click
 * serves rented movies and is reached from list taps through onItemClick; clickOffline serves
 * locally stored movies. Both put the current orientation and the asset id in the intent and look
 * up the last position. If that position is above zero they show a continue-or-start-over dialog
 * before startPlayback launches the player. In click, a movie with id 0 plays its first trailer
 * URL with no position lookup.
 */
package com.ralnorex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.ralnorex.app.App;
import com.ralnorex.app.PlayerActivity;
import com.ralnorex.app.R;
import com.ralnorex.app.models.Movie;
import com.ralnorex.app.models.RentalsMovie;
import com.ralnorex.app.services.PlayPositionService;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.utils.Utils;

import java.util.concurrent.Semaphore;

public class PlayClickListener implements AdapterView.OnItemClickListener {

    /**
     * Context that onItemClick passes to click for every tapped row.
     */
    private Activity activity;

    public PlayClickListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the playback of a movie that have been loaded locally.
     * If the device has a network connection, the last position of the film will be
     * retrieved from the server.
     * If the device does not have a network connection, the previously stored
     * position is retrieved from the local storage.
     *
     * @param m the movie to play
     */
    public static void clickOffline(final Movie m, final Context activity) {

        final Intent play = new Intent(activity, PlayerActivity.class);
        play.putExtra("orientation", activity.getResources().getConfiguration().orientation);
        play.putExtra("assetId", m.getId());

        // A one-element array lets the background runnable write the position that this method
        // reads after waiting.
        final int[] position = new int[1];
        try {
            if (Utils.isInternetAvailable(activity)) {
                final PlayPositionService playPositionService = ServiceManager.getInstance().playPositionService();
                // Used as a one-shot signal. The permit is taken here and released by the runnable
                // once the position is stored; the second acquire below waits for that release.
                final Semaphore semaphore = new Semaphore(1);
                semaphore.acquire();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        position[0] = playPositionService.getPosition(activity, m.getId());
                        semaphore.release();
                    }
                });
                // Waits until the runnable has stored the position. The release/acquire pair also
                // makes that write to position[0] visible here, and the following release restores
                // the single permit.
                semaphore.acquire();
                semaphore.release();
            } else {
                // With no network, the position comes from the shared preference "position",
                // defaulting to 0, which skips the dialog.
                position[0] = App.getInstance().getSharedPreferences().getInt("position", 0);
            }
            // Any positive position offers a resume; 0 starts from the beginning with no dialog.
            if (position[0] > 0) {
                // check if user want to start over or continue play from last position
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setMessage(activity.getString(R.string.play_position))
                        .setPositiveButton(activity.getString(R.string.play_position_continue), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Only the continue button adds the position extra; starting over
                                // launches the same intent without it.
                                play.putExtra("position", position[0]);
                                startPlayback(activity, play);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.play_position_start), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int id) {
                                startPlayback(activity, play);
                            }
                        });
                b.setCancelable(true);
                b.show();
            } else {
                startPlayback(activity, play);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void click(final RentalsMovie m, final Context activity) {

        final Intent play = new Intent(activity, PlayerActivity.class);
        play.putExtra("orientation", activity.getResources().getConfiguration().orientation);

        // Id 0 means the movie has no asset of its own. Its first trailer's URL is played
        // directly, and no resume position is looked up.
        if (m.getId() == 0) {
            play.putExtra("assetUrl", m.getTrailers().get(0).getUrl());
            startPlayback(activity, play);
        } else {
            try {
                play.putExtra("assetId", m.getId());
                final PlayPositionService playPositionService = ServiceManager.getInstance().playPositionService();
                final int[] position = new int[1];
                final Semaphore semaphore = new Semaphore(1);
                semaphore.acquire();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The numeric id is turned into a String for the position lookup.
                        position[0] = playPositionService.getPosition(activity, "" + m.getId());
                        semaphore.release();
                    }
                });
                semaphore.acquire();
                semaphore.release();
                if (position[0] > 0) {
                    // check if user want to start over or continue play from last position
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setMessage(activity.getString(R.string.play_position))
                            .setPositiveButton(activity.getString(R.string.play_position_continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int id) {
                                    play.putExtra("position", position[0]);
                                    startPlayback(activity, play);
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.play_position_start), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int id) {
                                    startPlayback(activity, play);
                                }
                            });
                    b.setCancelable(true);
                    b.show();
                } else {
                    startPlayback(activity, play);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * startActivityForResult needs an Activity, with request code 0. A plain Context falls back to
     * startActivity, and then no result comes back.
     */
    private static void startPlayback(Context activity, Intent play) {
        if (activity instanceof Activity) {
            ((Activity) activity).startActivityForResult(play, 0);
        } else {
            activity.startActivity(play);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Each adapter row must hold a RentalsMovie, or this cast throws.
        final RentalsMovie m = (RentalsMovie) adapterView.getItemAtPosition(i);
        click(m, activity);
    }
}
