/*
 * Finds the subtitle text shown at a playback position by treating each row as lasting until the
 * next row starts.
 */
package com.ralnorex.app.utils;

import com.ralnorex.app.models.SubtitleRow;

import java.util.List;

public final class SubtitleUtil
{
    private SubtitleUtil() {
    }

    /**
     * The last row stays open until Integer.MAX_VALUE. With starts 1000 and 4000, position 2500
     * gives the first row, 5000 the second, and 500 or an empty list gives "".
     */
    public static String getSubtitle(List<SubtitleRow> subtitles, long position)
    {
        String subTitle = "";

        for(int i = 0; i < subtitles.size(); i++)
        {
            SubtitleRow current = subtitles.get(i);
            long next = Integer.MAX_VALUE;
            if (i < subtitles.size() - 1)
                next = subtitles.get(i + 1).getStart();
            if (current.getStart() <= position && next > position)
            {
                subTitle = current.getText();
                break;
            }
        }

        return subTitle;
    }
}
