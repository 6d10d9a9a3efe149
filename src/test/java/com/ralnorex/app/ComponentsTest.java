/*
 * Robolectric tests of the app's custom view and dialogs, hosted on a plain FragmentActivity. Each
 * chooser is shown and one radio button is clicked. The shared picked::add listener collects each
 * reported choice in order. A separate test recreates an activity and checks that all three
 * choosers come back by tag.
 */
package com.ralnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.ralnorex.app.components.SimpleProgressDialog;
import com.ralnorex.app.components.TextViewCustom;
import com.ralnorex.app.fragments.LanguageChooser;
import com.ralnorex.app.fragments.QualityChooser;
import com.ralnorex.app.fragments.SubtitleChooser;
import com.ralnorex.app.models.Subtitle;
import com.ralnorex.app.utils.FontUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own views and dialogs: TextViewCustom and SimpleProgressDialog (job 22), the chooser
 * dialogs (job 23).
 */
public class ComponentsTest extends AppTestCase {

    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh activity and an
     * empty picked list.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    private final List<Object> picked = new ArrayList<Object>();

    @Test
    public void textViewCustomSwitchesToTheSelectedFont() {
        TextViewCustom view = new TextViewCustom(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.defaultFont, "fonts/TradeGothic.ttf")
                .addAttribute(R.attr.selectedFont, "fonts/TradeGothicBold.ttf").build());
        Typeface regular = FontUtils.getInstance().getRalnorexTypeFace();
        // assertSame checks identity, so the view must use the exact Typeface object that
        // FontUtils holds.
        assertSame(regular, view.getTypeface());
        view.setSelected(true);
        assertSame(FontUtils.getInstance().getRalnorexBoldTypeFace(), view.getTypeface());
        view.setSelected(false);
        assertSame(regular, view.getTypeface());
        TextViewCustom plain = new TextViewCustom(activity); // no selected font: selection keeps the font
        plain.setSelected(true);
        assertSame(regular, plain.getTypeface());
    }

    @Test
    public void theProgressDialogStaysUntilDismissed() {
        SimpleProgressDialog dialog = SimpleProgressDialog.show(activity);
        // The dialog must still show after a back press, so back does not close it; only dismiss
        // does.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theChoosersReportThePickedItem() {
        List<PlayerActivity.Quality> qualities = Arrays.asList(PlayerActivity.Quality.values());
        pick(new QualityChooser(qualities, 0, picked::add), 2);
        // The test expects index 2 of Quality.values() to be HD.
        assertEquals(Arrays.asList(PlayerActivity.Quality.HD), picked);
        pick(new LanguageChooser(Arrays.asList("sv", "en"), 0, picked::add), 1);
        // picked already holds the quality from before, so the language lands at index 1.
        assertEquals("en", picked.get(1));
        Subtitle swedish = new Subtitle(), english = new Subtitle();
        swedish.setLanguage("sv");
        english.setLanguage("en");
        // The chooser opens with index 1 (English) selected. Clicking index 0 must report the same
        // swedish Subtitle object, not a copy.
        SubtitleChooser subtitles = new SubtitleChooser(Arrays.asList(swedish, english), 1, picked::add);
        pick(subtitles, 0);
        assertSame(swedish, picked.get(2));
        // Three picks give exactly three entries, so no chooser reported twice.
        assertEquals(3, picked.size());
    }

    @Test
    public void theChoosersOutliveARotation() {
        // A separate activity is used, so recreating it leaves the shared activity alone.
        ActivityController<FragmentActivity> rotated = Robolectric.buildActivity(FragmentActivity.class).setup();
        new QualityChooser(Arrays.asList(PlayerActivity.Quality.values()), 0, picked::add).show(rotated.get().getSupportFragmentManager(), "quality");
        new LanguageChooser(Arrays.asList("sv", "en"), 0, picked::add).show(rotated.get().getSupportFragmentManager(), "language");
        // An empty subtitle list must still show and survive the recreate.
        new SubtitleChooser(new ArrayList<Subtitle>(), 0, picked::add).show(rotated.get().getSupportFragmentManager(), "subtitle");
        // Idling runs the pending show commits, so the fragments exist before the activity is
        // recreated.
        ShadowLooper.idleMainLooper();
        // recreate acts like a configuration change. The choosers must then be restored from saved
        // state, which is why each is looked up by its tag afterwards.
        rotated.recreate();
        for (String chooser : new String[] {"quality", "language", "subtitle"}) {
            assertNotNull(chooser, rotated.get().getSupportFragmentManager().findFragmentByTag(chooser));
        }
    }

    private void pick(DialogFragment chooser, int index) {
        chooser.show(activity.getSupportFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        // The chooser's root view is treated as a group whose children are radio buttons in item
        // order.
        ViewGroup buttons = (ViewGroup) chooser.getView();
        ((RadioButton) buttons.getChildAt(index)).performClick();
        ShadowLooper.idleMainLooper();
        // A null dialog shows that the chooser dismissed itself once the pick was made.
        assertNull(chooser.getDialog());
    }
}
