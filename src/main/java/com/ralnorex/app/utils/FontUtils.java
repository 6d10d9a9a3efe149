/*
 * Caches Typeface objects loaded from app assets, keyed by asset path. The regular and bold paths
 * come from string resources and are loaded eagerly when the shared instance is built.
 * loadFromPath loads any other path on first use and stores the result, so each path is read from
 * assets at most once per instance.
 */
package com.ralnorex.app.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.ralnorex.app.App;
import com.ralnorex.app.R;

import java.util.HashMap;

public class FontUtils
{
    private static FontUtils sInstance = null;
    HashMap<String, Typeface> fonts;

    /**
     * Field initializers run in order before the constructor body, so resources is set before both
     * names and both names before initializeFonts; App.getInstance() must already be available.
     */
    final Resources resources = App.getInstance().getResources();

    final String RALNOREX_REGULAR = resources.getString(R.string.font_trade_gothic);
    final String RALNOREX_BOLD = resources.getString(R.string.font_trade_gothic_bold);

    public FontUtils()
    {
        initializeFonts();
    }

    private void initializeFonts()
    {
        fonts = new HashMap<String, Typeface>(5);

        AssetManager manager = App.getInstance().getAssets();

        Typeface TRADE_GOTHIC = Typeface.createFromAsset(manager, RALNOREX_REGULAR);
        Typeface TRADE_GOTHIC_BOLD = Typeface.createFromAsset(manager, RALNOREX_BOLD);

        // The resource strings serve both as asset paths and as map keys, which lets loadFromPath
        // also return the two preloaded faces.
        fonts.put(RALNOREX_REGULAR, TRADE_GOTHIC);
        fonts.put(RALNOREX_BOLD, TRADE_GOTHIC_BOLD);
    }

    public static FontUtils getInstance() {
        if(sInstance == null) {
            sInstance = new FontUtils();
        }
        return sInstance;
    }

    public Typeface getRalnorexTypeFace() {
        return fonts.get(RALNOREX_REGULAR);
    }

    public  Typeface getRalnorexBoldTypeFace()
    {
        return fonts.get(RALNOREX_BOLD);
    }

    public  Typeface loadFromPath(String fontPath)
    {
        Typeface rtnTypeface = fonts.get(fontPath);
        if(rtnTypeface == null)
        {
            try
            {
                rtnTypeface = Typeface.createFromAsset(App.getInstance().getAssets(), fontPath);
            }
            catch (Exception e)
            {
                // When loading fails, the regular face stands in, and the following put stores it
                // under the failing path, so later calls return it without retrying the asset.
                if(rtnTypeface == null) { rtnTypeface = this.getRalnorexTypeFace(); }
            }
            fonts.put(fontPath,rtnTypeface);
        }
        return rtnTypeface;
    }
}
