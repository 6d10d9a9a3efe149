/*
 * Loads a bitmap into an optional ImageView on a background thread and caches decoded pixels on
 * disk. Callers configure an instance through chained setters and then execute it. onPreExecute
 * shows the progress bar and loading bitmap. doInBackground maps placeholder names to a bundled
 * drawable, and otherwise reads cached pixels or downloads, scales and caches the image.
 * onPostExecute resizes the view by the chosen bounds mode, sets the image, animates, and hides
 * the progress bar. The static disk cache is shared by all instances.
 */
package com.ralnorex.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralnorex.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DownloadImage extends AsyncTask<Void, Void, Bitmap> {
    /**
     * Passing either constant as the url loads the bundled no-image drawable instead of fetching
     * anything. Both constants map to the same drawable.
     */
    public static final String URL_PLACEHOLDER_LANDSCAPE = "urL_placeholder_landscape";
    public static final String URL_PLACEHOLDER_PORTRAIT = "url_placeholder_portrait";

    /**
     * Created once by the first constructor call with a non-null context, then reused by every
     * later instance.
     */
    private static SimpleDiskCache cache;
    private String url;

    private int width;
    private int height;

    private boolean adjustboundstowidth;
    private boolean adjustboundstoheight;
    private boolean matchbounds;

    private Context context;
    private ImageView imageview;
    private ProgressBar progressbar;

    private Animation animation;

    private Bitmap loadingbitmap = null;
    private Bitmap placeholder;

    private View extraViewToShow;

    private long timer;
    /**
     * Milliseconds. The animation runs only if loading took longer than this, so fast cache hits
     * appear without a fade.
     */
    private int animationtimeout = 100;

    /**
     * RGB_565 has no alpha channel. doInBackground switches to ARGB_8888 for urls ending in .png.
     */
    private Bitmap.Config bitmapconfig = Bitmap.Config.RGB_565;

    public DownloadImage(Context context, String url) {
        this.url = url;
        this.context = context;

        if (cache == null && context != null) {
            cache = SimpleDiskCache.getInstance(context);
        }

    }

    public DownloadImage setScaleSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public DownloadImage setImageView(ImageView imageview) {
        this.imageview = imageview;
        return this;
    }

    public DownloadImage setProgressBar(ProgressBar progressbar) {
        this.progressbar = progressbar;
        return this;
    }

    public DownloadImage setAnimationOn(Animation animation) {
        this.animation = animation;
        return this;
    }

    public DownloadImage setDefaultAnimationOn() {
        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        return this;
    }


    public DownloadImage setAnimationtimeout(int animationtimeout) {
        this.animationtimeout = animationtimeout;
        return this;
    }

    /**
     * The three bounds modes are mutually exclusive: each setter turns the other two off.
     */
    public DownloadImage setAdjustboundsToWidth() {
        this.adjustboundstowidth = true;
        this.adjustboundstoheight = false;
        this.matchbounds = false;

        return this;
    }

    public DownloadImage setAdjustboundsToHeight() {
        this.adjustboundstoheight = true;
        this.adjustboundstowidth = false;
        this.matchbounds = false;
        return this;
    }

    public DownloadImage setMatchBoundsOn() {
        this.matchbounds = true;
        this.adjustboundstowidth = false;
        this.adjustboundstoheight = false;
        return this;
    }

    public DownloadImage setLoadingBitmap(Bitmap bitmap) {
        this.loadingbitmap = bitmap;
        return this;
    }

    public DownloadImage setPlaceHolder(Bitmap placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public DownloadImage setExtraViewToShow(View extraViewToShow) {
        this.extraViewToShow = extraViewToShow;
        return this;
    }


    public DownloadImage setBitmapConfig(Bitmap.Config config) {
        this.bitmapconfig = config;
        return this;
    }


    @Override
    protected void onPreExecute() {
        if (progressbar != null) {
            progressbar.setVisibility(View.VISIBLE);
        }
        if (imageview != null) {
            imageview.setImageBitmap(loadingbitmap);
        }

        if (extraViewToShow != null) {
            extraViewToShow.setVisibility(View.INVISIBLE);
        }

        timer = System.currentTimeMillis();

    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        Bitmap bm = null;
        // A null url returns a null bitmap. The placeholder fallback below sits inside the else
        // branch, so it is not applied here.
        if (url == null) { //Blank screen
        } else if (url.equals(URL_PLACEHOLDER_LANDSCAPE)) {
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage);
        } else if (url.equals(URL_PLACEHOLDER_PORTRAIT)) {
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage);
        } else {
            if (url.endsWith(".png")) {
                bitmapconfig = Bitmap.Config.ARGB_8888;
            }
            //check if bitmap has been cached
            byte[] byteArr = cache.getData(Hash.md5Hash(url + width + height));
            if (byteArr != null && byteArr.length > 0) {
                try {
                    ByteBuffer created = ByteBuffer.wrap(byteArr);
                    created.order(ByteOrder.nativeOrder());

                    //get metadata
                    created.position(created.capacity() - 8);
                    int getheight = created.getInt();
                    int getwidth = created.getInt();
                    // Rewinding, then limiting to capacity minus 8, hides the trailer so
                    // copyPixelsFromBuffer reads only the pixels.
                    created.rewind();

                    //get actual buffer data ignoring metadata at the end of buffer
                    created.limit(created.capacity() - 8);
                    // The config must match the one used when the record was written. Because the
                    // .png rule depends only on the url, the read and write configs agree. A size
                    // mismatch throws a RuntimeException, which leaves bm null so the placeholder
                    // is used.
                    bm = Bitmap.createBitmap(getwidth, getheight, bitmapconfig);
                    bm.copyPixelsFromBuffer(created);
                } catch (RuntimeException e) {
                    bm = null;
                    L.e(e, e.getMessage());
                }
            } else {
                try (InputStream in = new URL(url).openStream()) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = bitmapconfig;

                    bm = BitmapFactory.decodeStream(in, new Rect(0, 0, 0, 0), opts);
                    // A decode failure returns null at once, skipping the placeholder fallback and
                    // the measure wait below.
                    if (bm == null) {
                        return bm;
                    } else {
                        //resize image if needed
                        if (width > 0 && height > 0) {
                            bm = Bitmap.createScaledBitmap(bm, this.width, this.height, true);
                        } else if (width > 0 && height <= 0) {
                            // Width-only scaling keeps the aspect ratio. For example, a 400x300
                            // source at width 200 gives a height of 200/400*300 = 150.
                            bm = Bitmap.createScaledBitmap(bm, this.width, (int) (((float) this.width / bm.getWidth()) * bm.getHeight()), true);
                        } else if (width <= 0 && height > 0) {
                            // Height-only scaling also keeps the aspect ratio. For example, a
                            // 300x600 source at height 300 gives a width of 150.
                            bm = Bitmap.createScaledBitmap(bm, (int) ((float) this.height / bm.getHeight() * bm.getWidth()), this.height, true);
                        }

                        // Row bytes times height is the pixel byte count. The 8 extra bytes hold
                        // the height and width trailer.
                        int byteCount = bm.getRowBytes() * bm.getHeight();
                        ByteBuffer buffer = ByteBuffer.allocate(byteCount + 8);
                        buffer.order(ByteOrder.nativeOrder());
                        // Copying the pixels advances the buffer position to the end of the pixel
                        // data, so the putInt calls below append the trailer there.
                        bm.copyPixelsToBuffer(buffer);

                        //append height and width as metadata after the pixel data
                        buffer.putInt(bm.getHeight());
                        buffer.putInt(bm.getWidth());
                        buffer.rewind();
                        byte[] array = buffer.array();
                        cache.putData(Hash.md5Hash(url + width + height), array);
                    }
                } catch (MalformedURLException e) {
                    // Network and url errors leave bm null, so the placeholder below is used if
                    // one was set.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bm == null && placeholder != null) {
                bm = placeholder;
            }

            // wait for the image view to be measured before resizing it
            int timeout = 5000;
            try {
                // Only when a bounds mode is on, this polls every 300 ms for up to 5000 ms, about
                // 17 checks, while the view reports zero for both measured dimensions.
                // onPostExecute needs those measured sizes.
                while (timeout > 0 && (adjustboundstoheight || adjustboundstowidth || matchbounds) && imageview != null && imageview.getMeasuredWidth() == 0 && imageview.getMeasuredHeight() == 0) {
                    Thread.sleep(300);
                    timeout -= 300;
                    L.d("WAITING");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (imageview != null && result != null) {
            if (animation != null && (System.currentTimeMillis() - timer) > animationtimeout) {
                imageview.startAnimation(animation);
            }
            if (adjustboundstowidth) {
                // Keeps the view's measured width and derives the height from the bitmap's aspect
                // ratio. For example, a view 300 wide showing a 200x100 bitmap gets a height of
                // 150.
                float correctwidth = imageview.getMeasuredWidth();
                float correctheight = (correctwidth / result.getWidth()) * result.getHeight();
                imageview.getLayoutParams().width = (int) correctwidth;
                imageview.getLayoutParams().height = (int) correctheight;
            }
            if (adjustboundstoheight) {
                float correctheight = imageview.getMeasuredHeight();
                float correctwidth = (correctheight / result.getHeight()) * result.getWidth();
                imageview.getLayoutParams().width = (int) correctwidth;
                imageview.getLayoutParams().height = (int) correctheight;
            }
            if (matchbounds) {
                // The layout size is set to the bitmap's pixel size.
                imageview.getLayoutParams().width = result.getWidth();
                imageview.getLayoutParams().height = result.getHeight();
            }

            imageview.setImageBitmap(result);
            imageview.setVisibility(View.VISIBLE);
        }

        // The extra view becomes visible even when no bitmap was loaded.
        if (extraViewToShow != null) {
            extraViewToShow.setVisibility(View.VISIBLE);
            if (animation != null && (System.currentTimeMillis() - timer) > animationtimeout) {
                extraViewToShow.startAnimation(animation);
            }
        }

        if (progressbar != null) {
            progressbar.setVisibility(View.GONE);
        }
    }
}
