/*
 * Maps the default locale's country code to a language code: DK, FI and NO are returned as they
 * are, while SE and every other country give "SV". For example, country "US" yields "SV" and "dk"
 * yields "DK".
 */
package com.ralnorex.app.utils;

import com.ralnorex.app.services.ServiceManager;

import java.util.Locale;

public final class LanguageUtils
{

    private static String storedLanguage;

    private LanguageUtils() {

    }

    public static String getLanguage()
    {
        String language = Locale.getDefault().getCountry().toUpperCase();
        if(!language.equalsIgnoreCase("se") &&
                !language.equalsIgnoreCase("dk") &&
                !language.equalsIgnoreCase("fi") &&
                !language.equalsIgnoreCase("no")) language = "SV";

        if(language.equalsIgnoreCase("se")) language = "SV";

        // On the first call storedLanguage is null, so caches are cleared once at startup and
        // again each time the result changes.
        if(!language.equalsIgnoreCase(storedLanguage)) {
            ServiceManager.getInstance().invalidateAllCaches();
            storedLanguage = language;
        }

        return storedLanguage;
    }
}
