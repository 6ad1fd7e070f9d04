package com.altarel.app;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app in its host, Robolectric, against the server at Constants.serverUrl (by default
 * the server stand-in that `java stubs/ServerStub.java` starts), logs in to the chat as the
 * stand-in's user token-anna (VK's login service can't be reached here), sends a message and
 * prints what the three screens show. Run: mvn -B -ntp test -Dtest=RunApp [-DserverUrl=URL]
 */
public class RunApp extends AppTest {

    @Override
    public void startServer() {
    }

    @Override
    public void stopServer() {
    }

    private String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void print(String screen, RecyclerView list, int... ids) {
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder(screen);
            for (int id : ids) {
                row.append(" | ").append(text(list.getChildAt(i), id));
            }
            System.out.println(row);
        }
    }

    @Test
    public void run() throws Exception {
        openChatAs("token-anna", "1001");
        android.view.View screen = activity.getWindow().getDecorView();
        waitFor(() -> !text(screen, R.id.placeholder_tv).isEmpty());
        System.out.println("Radio | " + text(screen, R.id.title_time) + " " + text(screen, R.id.time)
                + " | now playing: " + text(screen, R.id.placeholder_tv));

        RecyclerView news = activity.findViewById(R.id.recycler_news);
        waitFor(() -> news.getChildCount() > 0);
        print("News", news, R.id.news_date, R.id.news_title, R.id.news_text);

        String message = "Привет из приложения " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.input_text)).setText(message);
        activity.findViewById(R.id.send_message).performClick();
        RecyclerView chat = activity.findViewById(R.id.recycler_chat);
        waitFor(() -> chat.getChildCount() > 0
                && text(chat.getChildAt(chat.getChildCount() - 1), R.id.chat_text).equals(message));
        print("Chat", chat, R.id.chat_time, R.id.chat_text);
    }
}
