package com.altarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import stubs.ServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the server stand-in of stubs/ on a free port, points the app at it and launches
 * MainActivity as the launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected HttpServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        startServer(Paths.get("stubs", "server.properties"));
    }

    protected void startServer(Path data) throws Exception {
        if (server != null) {
            server.stop(0);
        }
        server = ServerStub.start(0, data);
        Constants.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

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
    protected void openChatAs(String token, String userId) {
        launch();
        showPage(2);
        activity.findViewById(R.id.btn_vk_chat).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());
        vkLogsIn(token, userId);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        controller.pause().resume();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected <T> T fragment(Class<T> type) {
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    protected void showPage(int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The threads of the java.util.Timers that are running now, such as the screens' polling. */
    protected static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    /**
     * Runs the main looper until the condition holds, as the app's network callbacks post to it,
     * and moves Robolectric's clock on with the real one, for the delayed messages of other loopers.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) {
                fail("condition not met in 10 s");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
