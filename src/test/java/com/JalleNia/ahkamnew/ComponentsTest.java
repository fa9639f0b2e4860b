/*
 * Checks two view components: that ColumnGridLayoutManager picks its span count from the screen
 * width, keeping two spans on a phone and using four on a tablet, and that
 * CustomCheckboxPreference lifts the single-line limit of the title view it binds.
 */
package com.JalleNia.ahkamnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /**
     * Lays out a RecyclerView with a ColumnGridLayoutManager of two spans across the whole screen,
     * then attaches it again, as when its page is shown again.
     */
    private static int layOutGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        for (int i = 0; i < 2; i++) {
            // Setting the same view as content a second time detaches and reattaches it, and
            // idling the main looper runs the layout each time.
            activity.setContentView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1200dp-mdpi")
    public void tabletGetsTheSpanCountClosestToPhoneColumns() {
        // computeSpanCount's example: phone width 360 over 2 spans is 180; 800 / 4 = 200 is closest.
        assertEquals(4, layOutGrid());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void phoneKeepsTheDefaultSpanCount() {
        // At 480 dp wide no other span count gives columns closer to the phone's, so two is kept.
        assertEquals(2, layOutGrid());
    }

    @Test
    public void boundPreferenceTitleMayTakeSeveralLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts as single-line, so a max line count above one can only come from
        // onBindViewHolder.
        title.setSingleLine(true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line");

        // The title is the holder's item view, so binding finds it by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(title));

        assertTrue(title.getMaxLines() > 1);
    }
}
