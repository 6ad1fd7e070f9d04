package com.altarel.app.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.app.AppTest;
import com.altarel.app.Constants;
import com.altarel.app.R;
import com.altarel.app.RecyclerDivier.SimpleDividerItemDecoration;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

public class NewsFragmentTest extends AppTest {

    /**
     * Reads one TextView of a row as a plain string.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheNewsWithDatesThumbnailsAndDividersAndATapOpensTheItem() throws Exception {
        launch();
        RecyclerView list = activity.findViewById(R.id.recycler_news);
        // Rows appear only once the fetch's answer is handled on the main looper, so the test
        // waits for both.
        waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("Новый эфир", text(first, R.id.news_title));
        assertEquals("С понедельника в эфире новая утренняя программа.", text(first, R.id.news_text));
        // Dates show as a two-digit day, a two-digit month and a four-digit year.
        assertEquals("15.12.2026", text(first, R.id.news_date));
        assertEquals("03.11.2026", text(list.getChildAt(1), R.id.news_date));
        // Picasso loads the thumbnail in the background, so its drawable arrives after the texts.
        waitFor(() -> ((ImageView) first.findViewById(R.id.news_image)).getDrawable() != null);
        assertTrue(list.getItemDecorationAt(0) instanceof SimpleDividerItemDecoration);

        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The second row's link is the server base url plus news/2.
        assertEquals(Constants.serverUrl + "news/2", opened.getDataString());
    }

    @Test
    public void aRecreatedViewShowsEachItemOnce() throws Exception {
        launch();
        NewsFragment news = fragment(NewsFragment.class);
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler_news)).getChildCount() == 2);
        // Detaching and then attaching destroys and rebuilds the fragment's view while the
        // fragment instance stays.
        activity.getSupportFragmentManager().beginTransaction().detach(news).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(news).commitNow();
        RecyclerView list = (RecyclerView) news.getView().findViewById(R.id.recycler_news);
        waitFor(() -> list.getAdapter() != null);
        // The count must be two, not four: the rebuilt view must not append the items again to
        // those already loaded.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void anItemWithoutImagesStopsTheLoopAndNoAdapterIsSet() throws Exception {
        Path data = Files.createTempFile("server", ".properties");
        Files.write(data, Files.readAllLines(Paths.get("stubs", "server.properties")).stream()
                .filter(line -> !line.startsWith("news.2.thumb")).collect(Collectors.toList()));
        startServer(data);
        launch();
        RecyclerView list = activity.findViewById(R.id.recycler_news);
        // A fixed wait instead of waitFor, since the expected outcome is that nothing happens.
        // Twenty rounds of 50 ms give the fetch time to answer.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Without that thumbnail the screen stops reading items and never sets an adapter.
        assertNull(list.getAdapter());
    }
}
