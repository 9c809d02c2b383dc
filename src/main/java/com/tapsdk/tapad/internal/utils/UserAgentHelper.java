package com.tapsdk.tapad.internal.utils;

public class UserAgentHelper {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final UserAgentHelper instance = new UserAgentHelper();

    public static UserAgentHelper getInstance() {
        return instance;
    }

    /** The system's HTTP user agent, the same for every host; null where the system has none. */
    public String getUserAgent(String host) {
        return System.getProperty("http.agent");
    }
}
