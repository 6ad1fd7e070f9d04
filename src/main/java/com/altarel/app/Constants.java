package com.altarel.app;

public class Constants {

    /**
     * The server's base URL, ending in "/". The system property "serverUrl" sets it for a run or a
     * test; by default it is the server stand-in on this machine.
     */
    public static String serverUrl = System.getProperty("serverUrl", "http://127.0.0.1:8080/");
}
