package com.altarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheThreeScreens() {
        launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Чат", pager.getAdapter().getPageTitle(2));
        for (int page = 0; page < 3; page++) {
            showPage(page);
            assertEquals(page, pager.getCurrentItem());
        }
        assertNotNull(activity.findViewById(R.id.play_or_pause_button));
        assertNotNull(activity.findViewById(R.id.recycler_news));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_vk_chat).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relative_chat).getVisibility());
    }
}
