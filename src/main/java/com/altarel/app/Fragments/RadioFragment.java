/*
 * Shows a streaming radio screen: a play button starts a MediaPlayer on one of two stream URLs
 * fetched from the server config, a slider picks which URL, and a seek bar sets the music stream
 * volume. A Timer refreshes the hour-based schedule slot and the current song title from the
 * server's info endpoint every 15 seconds, and all view changes go through the UI thread. Starting
 * playback also posts an ongoing notification through a bound service and registers a remote
 * control client for media buttons; stopping removes both. The player, the remote control client
 * and the activity live in static fields, so the static helpers work only after onCreateView has
 * stored the activity.
 */
package com.altarel.app.Fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.app.Constants;
import com.altarel.app.KillNotificationsService;
import com.altarel.app.MediaButtonReceiver;
import com.altarel.app.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class RadioFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener {

    private TextView left_tv_slider;
    private TextView right_tv_slider;
    private TextView song;
    private ImageButton slider_button;
    private ImageView sliderHolder;

    private TextView genre;
    private TextView time;
    private ImageView planet;
    /**
     * Created by showPlayerUI when a prepared stream starts, and unregistered by removePlayerUI;
     * being static, one client is shared by every instance of the fragment.
     */
    public static RemoteControlClient remoteControlClient;

    private Animation animSlide;
    private Animation animSlide2;
    private ImageButton schedule_button_arrow;

    /**
     * Set in onCreateView and read by every network callback and the static notification helpers,
     * which fail inside their try blocks if it is still null.
     */
    private static Activity context;
    /**
     * Static so that only one player exists across fragment instances; playMusic releases any
     * previous player before replacing it, and stopMusic sets this back to null.
     */
    public static MediaPlayer mMediaPlayer;

    ImageButton play;
    SeekBar seekBar;
    public boolean mCancel = false;

    /**
     * Both URLs stay null until getRadioInfo's response arrives, and the play button ignores taps
     * until both are set.
     */
    String stream64;
    String stream128;
    /**
     * 0 selects the stream64 URL and the left label, 1 selects stream128 and the right label; the
     * slider knob sits at 50 dp times this value.
     */
    int mode = 0;

    private Timer timer;

    public RadioFragment() {
        // Retaining the instance keeps mode, the stream URLs and the other fields across activity
        // recreation, while onCreateView still runs again to rebuild the views, restart the timer
        // and fetch the config again.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_radio, container, false);
        left_tv_slider = view.findViewById(R.id.left_tv_slider);
        right_tv_slider = view.findViewById(R.id.right_tv_slider);
        slider_button = view.findViewById(R.id.slider_button);
        sliderHolder = view.findViewById(R.id.slider_placeholder);
        planet = view.findViewById(R.id.image_time);
        genre = view.findViewById(R.id.title_time);
        time = view.findViewById(R.id.time);
        song = view.findViewById(R.id.placeholder_tv);
        play = view.findViewById(R.id.play_or_pause_button);
        seekBar = view.findViewById(R.id.seekBar2);

        schedule_button_arrow = view.findViewById(R.id.schedule_button_arrow);

        // The labels and the knob show the mode, which the retained instance keeps across views.
        left_tv_slider.setSelected(mode == 0);
        right_tv_slider.setSelected(mode == 1);
        slider_button.setTranslationX(convertDpToPixel(50 * mode, getContext()));

        // Both animators are built once per view with fixed end points, so toggling only moves the
        // knob between 0 and 50 dp instead of adding offsets.
        final ObjectAnimator animation = ObjectAnimator.ofFloat(slider_button, "translationX", convertDpToPixel(50, getContext()));
        animation.setDuration(500);

        final ObjectAnimator animation2 = ObjectAnimator.ofFloat(slider_button, "translationX", convertDpToPixel(0, getContext()));
        animation2.setDuration(500);

        sliderHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching quality while audio is playing restarts playback on the other URL; if
                // the player is still preparing, isPlaying is false, so only the mode changes and
                // the new quality applies on the next play.
                if (mode == 0) {
                    left_tv_slider.setSelected(false);
                    right_tv_slider.setSelected(true);

                    animation.start();
                    mode = 1;

                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        playMusic(stream128);
                    }
                } else {
                    left_tv_slider.setSelected(true);
                    right_tv_slider.setSelected(false);

                    animation2.start();
                    mode = 0;

                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        playMusic(stream64);
                    }
                }
            }

        });

        schedule_button_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every tap, so checkTypePopup highlights the slot for
                // the hour at the moment the arrow is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_radio_time, null);
                checkTypePopup(dialogView);

                dialogView.setBackgroundColor(Color.TRANSPARENT);
                builder.setView(dialogView);

                final AlertDialog dialog = builder.create();

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();

                ImageButton dismiss = dialogView.findViewById(R.id.button_dismiss_dialog);
                dismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // Must be stored before getRadioInfo and the timer start, because their callbacks post to
        // the UI thread through this field.
        context = getActivity();
        getRadioInfo();

        timer = new Timer();

        // The first run happens immediately, then every 15000 ms on the Timer's background thread,
        // until the view is destroyed. That is why updateData posts all view work through
        // runOnUiThread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateData();
            }
        }, 0, 15000);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stream64 == null || stream128 == null) {
                    return;
                }

                // A tap while the stream is still preparing counts as not playing, so it calls
                // playMusic again, which releases the preparing player and starts over.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    stopMusic();
                } else {
                    // The paused icon is shown at once, before the stream is prepared; stopMusic
                    // puts the play icon back.
                    play.setImageResource(R.drawable.b_paused);

                    if (mode == 0) {
                        playMusic(stream64);
                    } else {
                        playMusic(stream128);
                    }
                }
            }
        });

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The bar works in raw volume steps of the music stream, so its range matches the device,
        // for example 0 to 15 steps if that is the stream maximum.
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flag 0 changes the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without cancelling, the Timer thread would keep calling updateData against the old
        // views; the next onCreateView creates a fresh timer.
        timer.cancel();
    }

    /**
     * Resets all nine planet icons to their plain image, then swaps in the highlighted image for
     * the one slot that contains the current hour. The ranges cover 0 to 23 with no gaps or
     * overlaps, so exactly one icon is highlighted; for example hour 14 matches only the 12 to 16
     * range and highlights jupiter, and hour 0 falls in the wrapped 23 to 1 range and highlights
     * pluto.
     */
    public void checkTypePopup(View view) {

        ImageView mercury = view.findViewById(R.id.mercury);
        ImageView venus = view.findViewById(R.id.venus);
        ImageView earth = view.findViewById(R.id.earth);
        ImageView mars = view.findViewById(R.id.mars);
        ImageView jupiter = view.findViewById(R.id.jupiter);
        ImageView saturn = view.findViewById(R.id.saturn);
        ImageView uranus = view.findViewById(R.id.uranus);
        ImageView neptune = view.findViewById(R.id.neptune);
        ImageView pluto = view.findViewById(R.id.pluto);

        mercury.setImageResource(R.drawable.p_01_a);
        venus.setImageResource(R.drawable.p_02_a);
        earth.setImageResource(R.drawable.p_03_a);
        mars.setImageResource(R.drawable.p_04_a);
        jupiter.setImageResource(R.drawable.p_05_a);
        saturn.setImageResource(R.drawable.p_06_a);
        uranus.setImageResource(R.drawable.p_07_a);
        neptune.setImageResource(R.drawable.p_08_a);
        pluto.setImageResource(R.drawable.p_09_a);

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (hour >= 1 && hour < 3) {
            mercury.setImageResource(R.drawable.p_01_b);
        }

        if (hour >= 3 && hour < 6) {
            venus.setImageResource(R.drawable.p_02_b);
        }

        if (hour >= 6 && hour < 8) {
            earth.setImageResource(R.drawable.p_03_b);
        }

        if (hour >= 8 && hour < 12) {
            mars.setImageResource(R.drawable.p_04_b);
        }

        if (hour >= 12 && hour < 16) {
            jupiter.setImageResource(R.drawable.p_05_b);
        }

        if (hour >= 16 && hour < 18) {
            saturn.setImageResource(R.drawable.p_06_b);
        }

        if (hour >= 18 && hour < 21) {
            uranus.setImageResource(R.drawable.p_07_b);
        }

        if (hour >= 21 && hour < 23) {
            neptune.setImageResource(R.drawable.p_08_b);
        }

        // This slot wraps past midnight, which is why it joins its bounds with OR while the others
        // use AND.
        if (hour >= 23 || hour < 1) {
            pluto.setImageResource(R.drawable.p_09_b);
        }

    }

    /**
     * Uses the same hour ranges as checkTypePopup to set the planet image, genre text and time
     * label on the main screen; at hour 9 only the 8 to 12 branch runs, showing "Dance" and
     * "8:00-12:00". It touches views, so it must run on the UI thread, which updateData arranges.
     */
    public void checkType() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (hour >= 1 && hour < 3) {
            planet.setImageResource(R.drawable.p_01_c);
            genre.setText("Electronic/Hip-hop/Rnb");
            time.setText("1:00-3:00");
        }

        if (hour >= 3 && hour < 6) {
            planet.setImageResource(R.drawable.p_02_c);
            genre.setText("IDM/Funk/Ambient");
            time.setText("3:00-6:00");
        }

        if (hour >= 6 && hour < 8) {
            planet.setImageResource(R.drawable.p_03_c);
            genre.setText("Rock");
            time.setText("6:00-8:00");
        }

        if (hour >= 8 && hour < 12) {
            planet.setImageResource(R.drawable.p_04_c);
            genre.setText("Dance");
            time.setText("8:00-12:00");
        }

        if (hour >= 12 && hour < 16) {
            planet.setImageResource(R.drawable.p_05_c);
            genre.setText("Pop");
            time.setText("12:00-16:00");
        }

        if (hour >= 16 && hour < 18) {
            planet.setImageResource(R.drawable.p_06_c);
            genre.setText("Indie");
            time.setText("16:00-18:00");
        }

        if (hour >= 18 && hour < 21) {
            planet.setImageResource(R.drawable.p_07_c);
            genre.setText("Top chart/New");
            time.setText("18:00-21:00");
        }

        if (hour >= 21 && hour < 23) {
            planet.setImageResource(R.drawable.p_08_c);
            genre.setText("Alternative");
            time.setText("21:00-23:00");
        }

        if (hour >= 23 || hour < 1) {
            planet.setImageResource(R.drawable.p_09_c);
            genre.setText("Chillout/Lounge");
            time.setText("23:00-01:00");
        }

    }

    /**
     * Called from the Timer thread, so the schedule refresh is posted to the UI thread and the
     * song request is queued asynchronously, with nothing blocking the timer. Each run builds a
     * new OkHttpClient and asks the "info" endpoint for the current song.
     */
    public void updateData() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkType();
            }
        });
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(Constants.serverUrl + "info")
                .method("GET", null)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the OkHttp thread, because reading it on the UI thread could
                // block it; only the finished string and the status check cross over.
                final String resp = response.body().string();

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jObj = new JSONObject(resp);

                                // A missing "current_song" key or invalid JSON is swallowed, and
                                // the previous title stays on screen. For example, "Rock &amp;
                                // Roll" is shown as "Rock & Roll".
                                String songName = jObj.getString("current_song").replace("&amp;", "&").replace("#039;", "'");
                                song.setText(songName);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the "config?mobile=1" endpoint once per onCreateView for the two stream URLs;
     * "stream_64" fills stream64 and "stream" fills stream128. If the request fails or either key
     * is absent, the play button stays inactive.
     */
    public void getRadioInfo() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(Constants.serverUrl + "config?mobile=1")
                .method("GET", null)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read, and so closed, here on the network thread, whatever the status.
                final String resp = response.body().string();

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject config = new JSONObject(resp);

                                // Both assignments sit in one try block, so if "stream" is
                                // missing, stream64 may be set while stream128 stays as before.
                                stream64 = config.getString("stream_64");
                                stream128 = config.getString("stream");
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Scales by density relative to the 160 dpi baseline; on a 320 dpi screen the factor is 2, so
     * 50 dp becomes 100 px.
     */
    public float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Builds a new player for the given URL and prepares it asynchronously; when preparation
     * completes, the listener starts playback, posts the notification and registers the remote
     * control client. Any exception while setting up, such as a bad data source, leaves playback
     * not started.
     */
    public void playMusic(String url) {
        try {
            mCancel = false;
            // A quality switch restarts the stream: the old player must not keep playing beside it.
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Uses the static field rather than mp, so if another playMusic call has
                    // replaced the player meanwhile, the newest player is the one started.
                    mMediaPlayer.start();
                    showBar();
                    showPlayerUI();
                }
            });

            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // This info code ends playback through stopMusic, which also clears the
                    // notification and remote control client.
                    if (what == 703) {
                        stopMusic();
                    }
                    return true;
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Tears down in order: the player is stopped, released and nulled, the notification is
     * cancelled, media button handling and audio focus are dropped, and the play icon is restored.
     * The icon change is posted because this can be reached from the player's info listener as
     * well as from a tap.
     */
    public void stopMusic() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mCancel = true;
            hideBar();
            removePlayerUI();

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    play.setImageResource(R.drawable.b_play);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Binds to KillNotificationsService, and once connected starts it as a started service, posts
     * an ongoing notification with id 101 and unbinds. The notification's content intent reuses
     * the activity's launch intent, and FLAG_UPDATE_CURRENT replaces the extras of an earlier
     * pending intent with request code 1. Being static, it relies on context having been set by
     * onCreateView.
     */
    public static void showBar() {
        try {

            ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder iBinder) {
                    try {
                        ((KillNotificationsService.KillBinder) iBinder).service
                                .startService(new Intent(context, KillNotificationsService.class));
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        Intent notificationIntent = context.getIntent();
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification.Builder builder = new Notification.Builder(context);

                        builder.setAutoCancel(false);
                        builder.setContentTitle("Циолковский FM");
                        builder.setContentText("Сейчас играет");

                        Drawable drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
                        // The small icon is looked up by resource name "notify" at runtime rather
                        // than through R.
                        builder.setSmallIcon(context.getResources().getIdentifier("notify", "drawable", context.getPackageName()));
                        builder.setLargeIcon(drawableToBitmap(drawable));


                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setColor(Color.BLACK);
                        }

                        nm.notify(101, builder.build());
                        // The service was started above, so it outlives this binding.
                        context.unbindService(this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                }
            };
            context.bindService(new Intent(context, KillNotificationsService.class), conn,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels by the same id 101 that showBar posts with, so only this screen's notification is
     * removed.
     */
    public static void hideBar() {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(101);
        } catch (Exception e) {
        }
    }

    /**
     * A BitmapDrawable with a bitmap is returned as is, without copying; any other drawable is
     * drawn onto a new ARGB_8888 bitmap of its intrinsic size. Drawables with no intrinsic size,
     * such as a plain color, report -1 and get a 1 by 1 bitmap instead.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would draw at its old bounds and may
        // leave the bitmap blank or cropped.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Only does work if showPlayerUI created a client; it unregisters it and gives up audio focus
     * held by this fragment as listener.
     */
    public void removePlayerUI() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (remoteControlClient != null) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.unregisterRemoteControlClient(remoteControlClient);
                    audioManager.abandonAudioFocus(this);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pauses rather than stops, so runPlayer can resume the same player without preparing it
     * again; neither method changes the play button icon or the remote control client.
     */
    public static void stopPlayer() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
        hideBar();
    }

    public static void runPlayer() {
        if (mMediaPlayer != null) mMediaPlayer.start();
        showBar();
    }

    /**
     * Focus changes from other apps leave playback as it is.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Requests full audio focus on the music stream, routes media button events to
     * MediaButtonReceiver and registers a new RemoteControlClient showing the station title and
     * artwork, a playing state and play/pause and stop keys. Artwork comes from a drawable looked
     * up by the name "icon_114"; if that name resolves to nothing, decodeResource yields null and
     * no artwork is shown.
     */
    public void showPlayerUI() {
        try {
            int resId = context.getResources().getIdentifier("icon_114", "drawable",
                    context.getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                ComponentName me = new ComponentName(context, MediaButtonReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(me);
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(me);
                // The client needs a broadcast PendingIntent aimed at the receiver component,
                // which is why the intent gets an explicit component before wrapping.
                PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
                remoteControlClient = new RemoteControlClient(mediaButtonPendingIntent);
                remoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Циолковский FM")
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                        .apply();

                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the current music stream volume back into the seek bar, for when the volume has
     * changed outside it; it needs the views, so it applies only after onCreateView.
     */
    public void syncVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
