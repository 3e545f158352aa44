/*
 * Opens TutorialActivity and moves its ViewPager through each page in order, checking the page
 * count and that each page fragment's tut_title shows the expected heading.
 */
package com.gardefen.downloadvideo.mydownloader.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.gardefen.downloadvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void showsEachPageTitle() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String[] titles = {"DOWNLOAD VIDEO", "DOWNLOAD", "PROTECT VIDEOS", "NEW PAGE DEFAULT"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int page = 0; page < titles.length; page++) {
            pager.setCurrentItem(page, false);
            // Runs the main looper so the pager creates and attaches the new page's fragment
            // before the lookup.
            shadowOf(Looper.getMainLooper()).idle();
            // The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter
            // gives its fragments, so this lookup relies on the adapter tagging that way.
            TextView title = (TextView) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)
                    .getView().findViewById(R.id.tut_title);
            assertEquals(titles[page], title.getText().toString());
        }
    }
}
