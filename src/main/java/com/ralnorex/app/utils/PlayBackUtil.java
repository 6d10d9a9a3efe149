/*
 * Starts PlayerActivity for a trailer or a movie, passing the screen orientation and an optional
 * start position as intent extras. playMovie fetches the stored play position on a background task
 * and blocks the calling thread until it arrives, then resumes from it when it is positive. Both
 * paths end in startPlayback, which can launch from any Context.
 */
package com.ralnorex.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.ralnorex.app.PlayerActivity;
import com.ralnorex.app.R;
import com.ralnorex.app.services.PlayPositionService;
import com.ralnorex.app.services.ServiceManager;

import java.util.concurrent.Semaphore;

public class PlayBackUtil
{
    /**
     * Nothing starts when assetUrl is null; trailerStart is passed as the position unchanged.
     */
    public static void playTrailer(final Context context, String assetUrl, int trailerStart)
    {
        final Intent play = new Intent(context, PlayerActivity.class);
        play.putExtra("orientation",context.getResources().getConfiguration().orientation);

        if (assetUrl != null) {
            play.putExtra("assetUrl", assetUrl);
            play.putExtra("position",trailerStart);
            startPlayback(context, play);
        }
    }

    public static void playMovie(final Context context, String assetId)
    {
        final Intent play = new Intent(context, PlayerActivity.class);
        // One-element array so the anonymous Runnable can write a value that this method then
        // reads.
        final int[] position = new int[1];

        if (assetId != null) {
            play.putExtra("orientation",context.getResources().getConfiguration().orientation);
            try {
                // A non-numeric assetId throws NumberFormatException, which is not caught here, so
                // it propagates and no playback starts.
                play.putExtra("assetId", Integer.valueOf(assetId));
                final PlayPositionService playPositionService = ServiceManager.getInstance().playPositionService();

                // Fetch the stored position in the background and wait for it
                final Semaphore semaphore = new Semaphore(1);
                semaphore.acquire();
                AsyncTask.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        position[0] = playPositionService.getPosition(context, assetId);
                        semaphore.release();
                    }
                });

                semaphore.acquire();
                semaphore.release();

                // Zero or a negative value starts playback without a position extra.
                if(position[0] > 0)
                {
                    // Position was found, resume from it
                    Runnable dialog = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(context.getString(R.string.play_position))
                                    .setPositiveButton(context.getString(R.string.play_position_continue), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            play.putExtra("position", position[0]);
                                            startPlayback(context, play);
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.play_position_start), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            startPlayback(context, play);
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    };
                    // A positive stored position, such as 120, is sent as the "position" extra so
                    // playback resumes there.
                    play.putExtra("position", position[0]);
                    startPlayback(context, play);
                }
                else
                {
                    startPlayback(context, play);
                }
            }
            catch (InterruptedException e) {
                // If the wait is interrupted, only the stack trace is printed and nothing is
                // started.
                e.printStackTrace();
            }
        }
    }

    // UTILITIES

    private static void startPlayback(Context context, Intent play)
    {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context
        // such as the application context; Activities instead use startActivityForResult with
        // request code 0.
        play.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(context instanceof Activity)
        {
            ((Activity)context).startActivityForResult(play,0);
        }
        else
        {
            context.startActivity(play);
        }
    }
}
