package com.altarel.app.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.app.AppTest;
import com.altarel.app.Constants;
import com.altarel.app.R;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ChatFragmentTest extends AppTest {

    /**
     * The chat list of the current activity, looked up anew by openChat after each login.
     */
    private RecyclerView list;

    private void openChat(String token, String userId) {
        openChatAs(token, userId);
        list = activity.findViewById(R.id.recycler_chat);
    }

    private void post(String token, String text) throws IOException {
        new OkHttpClient().newCall(new Request.Builder().url(Constants.serverUrl + "api/chat/store")
                .post(new FormBody.Builder().add("mobile", "1").add("text", text).add("user_token", token).build())
                .build()).execute().close();
    }

    /** The rows' labels and texts, top to bottom. */
    private List<String> rows() {
        // Only attached children are read, so rows scrolled off screen are missing. Each entry is
        // the label, a colon and the message text.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.chat_time)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.chat_text)).getText());
        }
        return rows;
    }

    private void waitForRows(int count) throws InterruptedException {
        // Needs both the adapter's count and at least one laid-out child, since rows() reads
        // children and the adapter can be set before layout.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
    }

    @Test
    public void vkLoginKeepsTokenAndUserIdAndShowsTheChat() throws Exception {
        launch();
        // Before login only the VK button shows and the chat panel is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_vk_chat).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relative_chat).getVisibility());

        openChat("token-anna", "1001");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("token-anna", prefs.getString("token", null));
        assertEquals("1001", prefs.getString("userId", null));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_vk_chat).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_chat).getVisibility());
    }

    @Test
    public void listShowsOldestFirstWithTheSendersLabelsAndPhotos() throws Exception {
        post("token-oleg", "первое");
        post("token-anna", "Rock & <roll>");
        post("token-ivan", "третье");
        post("unknown", "четвёртое");
        openChat("token-anna", "1001");
        waitForRows(4);
        List<String> rows = rows();
        // A label is the sender's name, Вы for the logged-in user's own message, or Пользователь
        // for the unknown token, followed by в and an hh:mm time. The text must appear exactly as
        // stored, ampersand and angle brackets included.
        assertTrue(rows.get(0), rows.get(0).matches("Олег в \\d\\d:\\d\\d: первое"));
        assertTrue(rows.get(1), rows.get(1).matches("Вы в \\d\\d:\\d\\d: Rock & <roll>"));
        assertTrue(rows.get(2), rows.get(2).matches("Петров Иван в \\d\\d:\\d\\d: третье"));
        assertTrue(rows.get(3), rows.get(3).matches("Пользователь в \\d\\d:\\d\\d: четвёртое"));
        // The first sender has a photo, so its image shows; the unknown sender has none, so its
        // image is gone.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.chat_photo).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.chat_photo).getVisibility());
    }

    @Test
    public void messagesOfAnotherDayCarryTheDate() throws Exception {
        post("unknown", "вчера");
        // Moving the clock two days ahead puts the stored message on another day, so its label
        // gains a dd.dd date before the time.
        SystemClock.setCurrentTimeMillis(Instant.now().plus(Duration.ofDays(2)).toEpochMilli());
        openChat("token-anna", "1001");
        waitForRows(1);
        assertTrue(rows().get(0), rows().get(0).matches("Пользователь \\d\\d\\.\\d\\d в \\d\\d:\\d\\d: вчера"));
    }

    @Test
    public void vibratesForANewMessageFromSomeoneElseOnly() throws Exception {
        post("token-oleg", "до входа");
        openChat("token-anna", "1001");
        waitForRows(1);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertFalse(shadowOf(vibrator).isVibrating());

        post("token-oleg", "новое");
        // Calls the poll directly instead of waiting for the timer.
        fragment(ChatFragment.class).getChat();
        waitFor(() -> shadowOf(vibrator).isVibrating());
        // A new message from someone else vibrates for 150 ms.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());

        // Letting a second pass ends the 150 ms vibration, so the next check sees only what the
        // own message causes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        post("token-anna", "своё");
        fragment(ChatFragment.class).getChat();
        // Three rows confirm the poll ran before checking that the user's own message did not
        // vibrate.
        waitForRows(3);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void sendPostsTheTextClearsTheFieldAndRefreshes() throws Exception {
        openChat("token-anna", "1001");
        EditText input = activity.findViewById(R.id.input_text);
        // A click with an empty field. The single row expected later shows that this click posted
        // nothing.
        activity.findViewById(R.id.send_message).performClick();

        input.setText("привет");
        activity.findViewById(R.id.send_message).performClick();
        // The field is cleared at once, before the server answers.
        assertEquals("", input.getText().toString());
        waitForRows(1);
        input.setText("ещё!");
        // Puts the cursor after the four characters, so the delete key removes the exclamation
        // mark.
        input.setSelection(4);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("ещё", input.getText().toString());
        // Enter in the field sends the message just as the button does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForRows(2);
        assertTrue(rows().get(1), rows().get(1).matches("Вы в \\d\\d:\\d\\d: ещё"));
    }

    @Test
    public void pollingRunsOnOneTimerThatEndsWithTheScreen() throws Exception {
        Set<Thread> before = timers();
        openChat("token-anna", "1001");
        // A pause and resume after login must not add a second chat timer.
        controller.pause().resume();
        Set<Thread> started = timers();
        started.removeAll(before);
        // Exactly two new Timer threads must exist: one for the radio, one for the chat.
        assertEquals("the radio's and the chat's", 2, started.size());
        controller.pause().stop().destroy();
        // Destroying the activity must end both threads.
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void openingTheKeyboardScrollsToTheNewestMessage() throws Exception {
        for (int i = 1; i <= 20; i++) {
            post("token-oleg", "сообщение " + i);
        }
        openChat("token-anna", "1001");
        waitForRows(20);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Starting from the top makes the later jump to the newest message observable.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout.findFirstVisibleItemPosition());

        // The keyboard takes the lower half of the window, which adjustResize gives back to the content.
        View root = activity.getWindow().getDecorView();
        root.layout(0, 0, root.getWidth(), root.getHeight() * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // After the resize the newest message, index 19, is the last visible row.
        assertEquals(19, layout.findLastVisibleItemPosition());
    }
}
