/*
 * A chat screen that loads messages from the server, lets a user logged in through VK post new
 * ones, and polls for updates. onCreateView wires up the views and listeners. onResume either
 * shows the VK login button or shows the chat and starts a Timer that calls getChat at once and
 * then every 15 s. sendMessage posts the typed text and, after a successful reply, calls getChat
 * again. getChat reads the response on OkHttp's thread and parses it on the UI thread into Chat
 * items. It replaces the list and adapter only when the newest message id differs from
 * lastMessage, and vibrates when that newest message belongs to someone else.
 */
package com.altarel.app.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.altarel.app.Adapters.ChatAdapter;
import com.altarel.app.Constants;
import com.altarel.app.Models.Chat;
import com.altarel.app.R;
import com.vk.sdk.VKSdk;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFragment extends Fragment implements View.OnClickListener {

    private EditText input_text;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;
    /**
     * Messages in display order, oldest first; getChat replaces the whole list rather than
     * appending to it, and onResume starts polling only while it is empty.
     */
    private ArrayList<Chat> chats = new ArrayList<>();

    private int count = 0;

    private RelativeLayout relative_chat;

    private ImageButton btn_send_message;
    private ImageButton btn_vk;

    /**
     * Activity captured in onCreateView; every network callback posts its UI work through this
     * activity's runOnUiThread.
     */
    private Activity context;

    /**
     * Newest message from the last applied fetch. It stays null until the first fetch, so that
     * fetch is always shown and never vibrates.
     */
    private Chat lastMessage = null;

    private Chat chat;

    /**
     * Set once polling starts, so later resumes don't start a second timer; onDestroy cancels it.
     */
    private Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, routes the send and VK buttons to onClick and gives the list a
        // vertical layout; the list has no adapter until getChat applies a fetch.
        View v = inflater.inflate(R.layout.fragment_chat_list, container, false);
        context = getActivity();

        input_text = v.findViewById(R.id.input_text);
        btn_send_message = v.findViewById(R.id.send_message);
        btn_vk = v.findViewById(R.id.btn_vk_chat);
        relative_chat = v.findViewById(R.id.relative_chat);
        btn_vk.setOnClickListener(this);
        btn_send_message.setOnClickListener(this);

        recyclerView = v.findViewById(R.id.recycler_chat);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        input_text.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only an Enter key-down sends the message. No key event is consumed, so every key
                // still reaches the field and edits it.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            btn_send_message.performClick();
                            return false;
                    }
                }
                return false;
            }
        });


        // When the soft keyboard opens, the list jumps to the newest (last) message so it stays
        // visible; an empty list has no position to scroll to, hence the size check.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            if (chats.size() != 0)
                                recyclerView.scrollToPosition(chats.size() - 1);
                        }
                    }
                });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs on every resume, so when the app comes back from the VK login screen, the
        // chat panel appears as soon as the SDK reports a login.
        if (VKSdk.isLoggedIn()) {
            btn_vk.setVisibility(View.GONE);
            relative_chat.setVisibility(View.VISIBLE);
            // Polling starts only while no messages have loaded and no timer polls yet. The first
            // fetch runs at once, then every 15000 ms (15 s), until the fragment is destroyed. The
            // timer thread only enqueues the request; parsing happens on the UI thread.
            if (chats.size() == 0 && timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        getChat();
                    }
                }, 0, 15000);
            }
        } else {
            btn_vk.setVisibility(View.VISIBLE);
            relative_chat.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops scheduling further getChat calls once the fragment is gone.
        if (timer != null) timer.cancel();
    }

    /**
     * Posts the text as a form with mobile=1 and the token saved in default preferences to
     * api/chat/store. Failures are ignored. On a 2xx reply it refetches the chat on the UI thread,
     * so the new message shows without waiting for the next poll.
     */
    public void sendMessage(String input_text) {
        OkHttpClient client = new OkHttpClient.Builder().build();

        FormBody formBody = new FormBody.Builder()
                .add("mobile", "1")
                .add("text", input_text)
                .add("user_token", PreferenceManager.getDefaultSharedPreferences(context).getString("token", ""))
                .build();
        Request request = new Request.Builder()
                .url(Constants.serverUrl + "api/chat/store")
                .method("POST", formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be read only once, and here it is only logged; nothing later in
                // this callback uses it.
                Log.d("Test", response.body().string());
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            try {
                                getChat();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Requests the 100 newest messages in descending order. It is called from the timer thread and
     * from sendMessage, and returns at once because the call is enqueued. Any exception while
     * parsing, even for a single message, discards the whole batch and keeps the current list.
     */
    public void getChat() {

        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(Constants.serverUrl + "api/chat/get?sort=desc&take=100")
                .method("GET", null)
                .build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // Reading the body is network I/O, so it happens here, before the work is posted
                // to the UI thread.
                final String responseString = response.body().string();

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            try {
                                JSONArray chatArray = new JSONArray(responseString);
                                ArrayList<Chat> prepareChats = new ArrayList<>();
                                for (int i = 0; i < chatArray.length(); i++) {
                                    JSONObject chat_json = chatArray.getJSONObject(i);
                                    Chat chat = new Chat();
                                    chat.id = chat_json.getString("id");
                                    // validated_text holds HTML; it is rendered to plain text,
                                    // which strips the tags and decodes entities.
                                    chat.user_text = Html.fromHtml(chat_json.getString("validated_text")).toString();
                                    boolean isMe;
                                    // A message whose fuser is null has no author object and is
                                    // never treated as the user's own.
                                    if (chat_json.isNull("fuser")) {
                                        isMe = false;
                                    } else {
                                        // A message is the user's own when its author's vk_id
                                        // equals the userId stored in preferences.
                                        isMe = chat_json.getJSONObject("fuser").getString("vk_id").equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", ""));
                                    }

                                    // created_at is parsed in the device's default time zone. A
                                    // message from today shows only its time, e.g. 14:05 becomes
                                    // 'в 14:05'; an older one also gets its day and month before
                                    // 'в'.
                                    SimpleDateFormat date_format = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss");
                                    Date d_created_at = date_format.parse(chat_json.getString("created_at"));
                                    String display_date;
                                    if (DateUtils.isToday(d_created_at.getTime())) {
                                        date_format = new SimpleDateFormat("'в' HH:mm");
                                        display_date = date_format.format(d_created_at);
                                    } else {
                                        date_format = new SimpleDateFormat("dd.MM 'в 'HH:mm");
                                        display_date = date_format.format(d_created_at);
                                    }
                                    // The time label joins author and date. Own messages get 'Вы '
                                    // plus the date and always read photo_small. Other messages
                                    // get fname and iname joined by a space, or iname alone when
                                    // fname is null, and take photo_small only when it isn't null.
                                    // Messages without an author get 'Пользователь ' plus the
                                    // date.
                                    if (isMe) {
                                        chat.isMe = true;
                                        chat.user_photo = chat_json.getJSONObject("fuser").getString("photo_small");
                                        chat.time = "Вы " + display_date;
                                    } else {
                                        if (!chat_json.isNull("fuser")) {
                                            if (!chat_json.getJSONObject("fuser").isNull("photo_small")) {
                                                chat.user_photo = chat_json.getJSONObject("fuser").getString("photo_small");
                                            }
                                            if (!chat_json.getJSONObject("fuser").isNull("fname")) {
                                                chat.time = chat_json.getJSONObject("fuser").getString("fname") + " " + chat_json.getJSONObject("fuser").getString("iname") + " " + display_date;
                                            } else {
                                                chat.time = chat_json.getJSONObject("fuser").getString("iname") + " " + display_date;
                                            }

                                        } else {
                                            chat.time = "Пользователь " + display_date;
                                        }
                                    }
                                    prepareChats.add(chat);
                                }

                                // The server sends newest first, and reversing puts the newest
                                // last for display and scrolling; e.g. ids 9, 8, 7 become 7, 8, 9,
                                // and 9 is compared with lastMessage.
                                Collections.reverse(prepareChats);
                                // The list is swapped only when the newest id changed, so
                                // unchanged polls neither rebuild the adapter nor move the scroll
                                // position. An empty response makes get(-1) throw, and the catch
                                // below keeps the old list.
                                if (lastMessage == null || !lastMessage.id.equals(prepareChats.get(prepareChats.size() - 1).id)) {
                                    chats = prepareChats;
                                    // Vibrates for 150 ms only on a change after the first load,
                                    // and only when the newest message is someone else's; API 26
                                    // and later take a VibrationEffect.
                                    if (lastMessage != null
                                            && !chats.get(chats.size() - 1).isMe) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                                        } else {
                                            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                                        }
                                    }
                                    lastMessage = chats.get(chats.size() - 1);
                                    // Each change gets a fresh adapter rather than a notification
                                    // to the old one, and the list then scrolls to the newest
                                    // message.
                                    adapter = new ChatAdapter(getContext(), chats);
                                    recyclerView.setAdapter(adapter);
                                    recyclerView.scrollToPosition(chats.size() - 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onClick(View view) {
        // The VK button starts VK login with the email scope. The send button does nothing for
        // empty text; otherwise it sends the text and clears the field at once, without waiting
        // for the server's reply.
        switch (view.getId()) {
            case R.id.btn_vk_chat:
                VKSdk.login(getActivity(), "email");
                break;
            case R.id.send_message:
                if (input_text.getText().toString().length() == 0) {
                    return;
                }
                sendMessage(input_text.getText().toString());
                input_text.setText("");
                break;
        }
    }
}
