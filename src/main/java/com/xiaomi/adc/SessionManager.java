package com.xiaomi.adc;

/**
 * The account the pay runs for.
 */
public final class SessionManager {
    private static final SessionManager instance = new SessionManager();

    /**
     * The signed-in account, set on sign-in and when the cached account is loaded; null before.
     */
    public volatile LocalInfo account;

    public static SessionManager getInstance() {
        return instance;
    }
}
