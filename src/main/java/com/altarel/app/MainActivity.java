/*
 * Hosts the radio, news and chat screens in a swipeable pager. It also receives the result of VK's
 * login and stores its token and user id in the default shared preferences. The hardware volume
 * keys are routed to the music stream, and each press then reaches the RadioFragment among the
 * fragment manager's fragments so its bar follows the new level.
 */
package com.altarel.app;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.altarel.app.Fragments.ChatFragment;
import com.altarel.app.Fragments.NewsFragment;
import com.altarel.app.Fragments.RadioFragment;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The instances are made once here and returned by getItem. The pager adapter calls
        // getItem only when its fragment manager has no fragment for that page yet. titles follows
        // the same order as screens.
        final Fragment[] screens = {new RadioFragment(), new NewsFragment(), new ChatFragment()};
        final String[] titles = {"Радио", "Новости", "Чат"};
        ViewPager pager = findViewById(R.id.pager);
        // All three screens stay created, so the radio's views and timers live while another is shown.
        pager.setOffscreenPageLimit(screens.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return screens[position];
            }

            @Override
            public int getCount() {
                return screens.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }

    /**
     * VK's login activity answers here. On success its token and user id are kept as "token" and
     * "userId", which ChatFragment reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false for results that are not its login's, and only
        // those go on to the superclass.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                // apply writes to disk in the background, but the values are visible at once to
                // later getString calls on the same preferences.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString("token", token.accessToken)
                        .putString("userId", token.userId)
                        .apply();
            }

            // A failed or cancelled login stores nothing, so any earlier token and user id stay.
            @Override
            public void onError(VKError error) {
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The volume keys change the music stream, and the radio's bar is re-synced to it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // ADJUST_RAISE or ADJUST_LOWER moves the music stream one step, and FLAG_SHOW_UI shows
            // the system volume panel for it.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
            // The radio screen is looked up among the attached fragments rather than kept as a
            // field, so it is found again after recreation. If no RadioFragment is attached,
            // nothing is synced.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof RadioFragment) {
                    ((RadioFragment) fragment).syncVolume();
                }
            }
            // Returning true marks the key as handled, so it is not passed on to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
