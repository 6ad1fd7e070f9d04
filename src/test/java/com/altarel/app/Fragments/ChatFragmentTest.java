package com.altarel.app.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ChatFragmentTest extends AppTest {

    private RecyclerView list;

    /** Robolectric's clock starts in 1970; the stand-in stamps messages with the real time. */
    @Before
    public void clockAtNow() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    @After
    public void logout() {
        VKSdk.logout();
    }

    /** What VK's login activity does on success: the SDK keeps the token, and the activity gets RESULT_OK. */
    private static void vkLogsIn(String token, String userId) {
        Map<String, String> params = new HashMap<>();
        params.put(VKAccessToken.ACCESS_TOKEN, token);
        params.put(VKAccessToken.USER_ID, userId);
        params.put(VKAccessToken.EXPIRES_IN, "0");
        VKAccessToken.tokenFromParameters(params).save();
    }

    /** Logs in through the chat's VK button; VK's login activity returns RESULT_OK. */
    private void openChatAs(String token, String userId) {
        launch();
        showPage(2);
        activity.findViewById(R.id.btn_vk_chat).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());
        vkLogsIn(token, userId);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        controller.pause().resume();
        list = (RecyclerView) activity.findViewById(R.id.recycler_chat);
    }

    private void post(String token, String text) throws IOException {
        new OkHttpClient().newCall(new Request.Builder().url(Constants.serverUrl + "api/chat/store")
                .post(new FormBody.Builder().add("mobile", "1").add("text", text).add("user_token", token).build())
                .build()).execute().close();
    }

    /** The rows' labels and texts, top to bottom. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.chat_time)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.chat_text)).getText());
        }
        return rows;
    }

    private void waitForRows(int count) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
    }

    @Test
    public void vkLoginKeepsTokenAndUserIdAndShowsTheChat() throws Exception {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_vk_chat).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relative_chat).getVisibility());

        openChatAs("token-anna", "1001");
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
        openChatAs("token-anna", "1001");
        waitForRows(4);
        List<String> rows = rows();
        assertTrue(rows.get(0), rows.get(0).matches("Олег в \\d\\d:\\d\\d: первое"));
        assertTrue(rows.get(1), rows.get(1).matches("Вы в \\d\\d:\\d\\d: Rock & <roll>"));
        assertTrue(rows.get(2), rows.get(2).matches("Петров Иван в \\d\\d:\\d\\d: третье"));
        assertTrue(rows.get(3), rows.get(3).matches("Пользователь в \\d\\d:\\d\\d: четвёртое"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.chat_photo).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.chat_photo).getVisibility());
    }

    @Test
    public void messagesOfAnotherDayCarryTheDate() throws Exception {
        post("unknown", "вчера");
        SystemClock.setCurrentTimeMillis(Instant.now().plus(Duration.ofDays(2)).toEpochMilli());
        openChatAs("token-anna", "1001");
        waitForRows(1);
        assertTrue(rows().get(0), rows().get(0).matches("Пользователь \\d\\d\\.\\d\\d в \\d\\d:\\d\\d: вчера"));
    }

    @Test
    public void vibratesForANewMessageFromSomeoneElseOnly() throws Exception {
        post("token-oleg", "до входа");
        openChatAs("token-anna", "1001");
        waitForRows(1);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertFalse(shadowOf(vibrator).isVibrating());

        post("token-oleg", "новое");
        fragment(ChatFragment.class).getChat();
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertEquals(150, shadowOf(vibrator).getMilliseconds());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        post("token-anna", "своё");
        fragment(ChatFragment.class).getChat();
        waitForRows(3);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void sendPostsTheTextClearsTheFieldAndRefreshes() throws Exception {
        openChatAs("token-anna", "1001");
        EditText input = (EditText) activity.findViewById(R.id.input_text);
        activity.findViewById(R.id.send_message).performClick();

        input.setText("привет");
        activity.findViewById(R.id.send_message).performClick();
        assertEquals("", input.getText().toString());
        waitForRows(1);
        input.setText("ещё");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForRows(2);
        assertTrue(rows().get(1), rows().get(1).matches("Вы в \\d\\d:\\d\\d: ещё"));
    }

    @Test
    public void openingTheKeyboardScrollsToTheNewestMessage() throws Exception {
        for (int i = 1; i <= 20; i++) {
            post("token-oleg", "сообщение " + i);
        }
        openChatAs("token-anna", "1001");
        waitForRows(20);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout.findFirstVisibleItemPosition());

        // The keyboard takes the lower half of the window, which adjustResize gives back to the content.
        View root = activity.getWindow().getDecorView();
        root.layout(0, 0, root.getWidth(), root.getHeight() * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19, layout.findLastVisibleItemPosition());
    }
}
