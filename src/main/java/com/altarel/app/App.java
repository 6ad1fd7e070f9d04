package com.altarel.app;

import android.app.Application;

import com.vk.sdk.VKSdk;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // VK accepts this call only from Application#onCreate, and VKSdk.isLoggedIn throws until it ran.
        VKSdk.initialize(this);
    }
}
