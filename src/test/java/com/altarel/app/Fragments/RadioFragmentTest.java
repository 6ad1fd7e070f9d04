package com.altarel.app.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.app.AppTest;
import com.altarel.app.Constants;
import com.altarel.app.KillNotificationsService;
import com.altarel.app.MediaButtonReceiver;
import com.altarel.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.TimeZone;

public class RadioFragmentTest extends AppTest {

    /**
     * The default time zone at construction, restored after each test since atHour replaces it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private KillNotificationsService service;
    private RadioFragment radio;
    private ImageButton play;
    private NotificationManager notifications;

    /** The phone's player reaches the stand-in's streams, and binding the service yields its binder. */
    @Before
    public void phone() {
        // ShadowMediaPlayer can only prepare sources it has media info for. Each stream is
        // registered as 60000 ms long with no preparation delay.
        for (String stream : new String[]{"stream/64", "stream/128"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.serverUrl + stream),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Creates the service and has the shadow application hand its binder to any bindService
        // for it. RadioFragment binds this service before posting its notification.
        service = Robolectric.setupService(KillNotificationsService.class);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(new ComponentName(service, KillNotificationsService.class), service.onBind(null));
    }

    @After
    public void releasePlayer() {
        TimeZone.setDefault(zone);
        // Because the player is static, one left here would be seen by the next test.
        if (RadioFragment.mMediaPlayer != null) {
            RadioFragment.mMediaPlayer.release();
            RadioFragment.mMediaPlayer = null;
        }
    }

    private void start() throws InterruptedException {
        launch();
        radio = fragment(RadioFragment.class);
        play = activity.findViewById(R.id.play_or_pause_button);
        notifications = activity.getSystemService(NotificationManager.class);
        // Play needs both stream links, so each test starts only after the fragment has received
        // them.
        waitFor(() -> radio.stream64 != null && radio.stream128 != null);
    }

    /** Sets the default time zone so that the local hour is the given one. */
    private static void atHour(int hour) {
        // Picks the UTC offset that turns the current UTC hour into the wanted one, kept within
        // -12 to +11. For hour 13 at 20 UTC: (13 - 20 + 36) % 24 - 12 = -7, and 20 - 7 = 13.
        // Adding 36 keeps the sum positive before the modulo.
        int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((hour - utc + 36) % 24 - 12)));
    }

    private static int resId(ImageView view) {
        // The drawable resource the view was last given, for comparison against R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void playing(String stream) throws InterruptedException {
        // Playing and notification 101 may come after the click returns, so both are awaited.
        // After that, the source must be the given stream and the button must show the pause
        // image.
        waitFor(() -> RadioFragment.mMediaPlayer != null && RadioFragment.mMediaPlayer.isPlaying()
                && shadowOf(notifications).getNotification(101) != null);
        assertEquals(DataSource.toDataSource(stream), shadowOf(RadioFragment.mMediaPlayer).getDataSource());
        assertEquals(R.drawable.b_paused, resId(play));
    }

    @Test
    public void slotShowsTheCurrentHoursPlanetGenreAndHours() throws InterruptedException {
        atHour(13);
        start();
        // Hour 13 falls in the 12:00-16:00 slot, whose genre is Pop and whose image is p_05_c.
        waitFor(() -> text(R.id.title_time).equals("Pop"));
        assertEquals("12:00-16:00", text(R.id.time));
        assertEquals(R.drawable.p_05_c, resId(activity.findViewById(R.id.image_time)));
    }

    @Test
    public void slotBoundaries() throws InterruptedException {
        start();
        // Pairs of hour and expected image. Hours 23 and 0 share the last slot, 1 and 2 the first,
        // 3 opens the second, and 22 falls in the eighth.
        int[][] hourSlot = {{0, R.drawable.p_09_c}, {23, R.drawable.p_09_c}, {1, R.drawable.p_01_c},
                {2, R.drawable.p_01_c}, {3, R.drawable.p_02_c}, {22, R.drawable.p_08_c}};
        for (int[] check : hourSlot) {
            atHour(check[0]);
            // checkType re-evaluates the slot at once instead of waiting for the poll.
            radio.checkType();
            assertEquals("hour " + check[0], check[1], resId(activity.findViewById(R.id.image_time)));
        }
    }

    @Test
    public void nowPlayingShowsTheDecodedSong() throws InterruptedException {
        start();
        waitFor(() -> text(R.id.placeholder_tv).equals("Rock & Roll Band - It's Only Radio"));
    }

    @Test
    public void aRotationPollsOnTheNewViewAndStopsTheOldTimer() throws InterruptedException {
        Set<Thread> before = timers();
        start();
        Set<Thread> first = timers();
        first.removeAll(before);
        // Recreation rebuilds the activity, and the same RadioFragment instance must come back
        // with a new view.
        controller.recreate();
        activity = controller.get();
        assertSame(radio, fragment(RadioFragment.class));
        // The first view's timer thread must end, and polling must still reach the new view.
        waitFor(() -> first.stream().noneMatch(Thread::isAlive));
        waitFor(() -> text(R.id.placeholder_tv).equals("Rock & Roll Band - It's Only Radio"));
    }

    @Test
    public void playDoesNothingUntilBothStreamLinksCame() throws InterruptedException {
        server.stop(0);
        launch();
        play = activity.findViewById(R.id.play_or_pause_button);
        play.performClick();
        assertNull(RadioFragment.mMediaPlayer);
        // No player is made, and the button keeps its play image.
        assertEquals(R.drawable.b_play, resId(play));
    }

    @Test
    public void playStartsTheStreamWithNotificationAndLockScreenControlsAndStopEndsThem() throws Exception {
        start();
        play.performClick();
        playing(radio.stream64);
        // The lock-screen controls' pending intent must target MediaButtonReceiver.
        Intent mediaButton = shadowOf(RadioFragment.remoteControlClient.getRcMediaIntent()).getSavedIntent();
        assertEquals(MediaButtonReceiver.class.getName(), mediaButton.getComponent().getClassName());

        // A second click stops playback: the player is released and cleared, notification 101
        // goes, and audio focus is given up with the fragment as listener.
        play.performClick();
        waitFor(() -> resId(play) == R.drawable.b_play);
        assertNull(RadioFragment.mMediaPlayer);
        assertNull(shadowOf(notifications).getNotification(101));
        assertSame(radio, shadowOf(activity.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void qualitySwitchSelectsTheLinkAndRestartsOnlyWhilePlaying() throws Exception {
        start();
        // Choosing the other quality before play only sets mode to 1 and selects the right label;
        // no player is made.
        activity.findViewById(R.id.slider_placeholder).performClick();
        assertEquals(1, radio.mode);
        assertTrue(activity.findViewById(R.id.right_tv_slider).isSelected());
        assertFalse(activity.findViewById(R.id.left_tv_slider).isSelected());
        assertNull(RadioFragment.mMediaPlayer);

        play.performClick();
        // Mode 1 plays the 128 link.
        playing(radio.stream128);
        MediaPlayer old = RadioFragment.mMediaPlayer;
        // Switching while playing restarts on the 64 link and ends the old player.
        activity.findViewById(R.id.slider_placeholder).performClick();
        assertEquals(0, radio.mode);
        assertTrue(activity.findViewById(R.id.left_tv_slider).isSelected());
        playing(radio.stream64);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
    }

    @Test
    public void schedulePopupHighlightsTheCurrentSlotAndCloses() throws InterruptedException {
        atHour(9);
        start();
        // At hour 9, the fourth planet, the current slot, shows its b image and every other planet
        // its a image.
        activity.findViewById(R.id.schedule_button_arrow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] planets = {R.id.mercury, R.id.venus, R.id.earth, R.id.mars, R.id.jupiter, R.id.saturn,
                R.id.uranus, R.id.neptune, R.id.pluto};
        int[] images = {R.drawable.p_01_a, R.drawable.p_02_a, R.drawable.p_03_a, R.drawable.p_04_b,
                R.drawable.p_05_a, R.drawable.p_06_a, R.drawable.p_07_a, R.drawable.p_08_a, R.drawable.p_09_a};
        for (int i = 0; i < planets.length; i++) {
            assertEquals(images[i], resId(dialog.findViewById(planets[i])));
        }
        dialog.findViewById(R.id.button_dismiss_dialog).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void volumeBarFollowsTheMusicStreamAndTheVolumeKeys() throws InterruptedException {
        start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        SeekBar bar = activity.findViewById(R.id.seekBar2);
        // The bar's range equals the music stream's range, and moving the bar sets the stream's
        // volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Dispatched through the activity, so MainActivity's onKeyDown raises the volume one step
        // and re-syncs the bar.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, bar.getProgress());
    }

    private void mediaButton(int keyCode) throws Exception {
        // Sends the lock-screen controls' intent with a key-down event, then runs the main looper
        // so the receiver acts.
        RadioFragment.remoteControlClient.getRcMediaIntent().send(activity, 0,
                new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaButtonsTogglePlayPauseAndStop() throws Exception {
        start();
        play.performClick();
        playing(radio.stream64);

        // Play/pause while playing pauses without releasing: the player stays but is not playing,
        // and the notification goes.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(RadioFragment.mMediaPlayer.isPlaying());
        assertNull(shadowOf(notifications).getNotification(101));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing(radio.stream64);
        // Stop pauses as well and leaves the player in place.
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(RadioFragment.mMediaPlayer.isPlaying());
    }

    @Test
    public void notificationGoesWhenTheTaskIsRemoved() throws Exception {
        start();
        play.performClick();
        playing(radio.stream64);
        // Called directly, as the system does when the app's task is removed; notification 101
        // must be cancelled.
        service.onTaskRemoved(new Intent());
        assertNull(shadowOf(notifications).getNotification(101));
    }
}
