package com.belrito.stubs.xsi;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the BroadWorks XSI-Actions stand-in: the login tokens its POST .../profile/loginToken issued
 * (and the bearer tokens of its authService),
 * by user id. Other stand-ins (the UCaaS bwauthenticate) check the tokens they are shown against it.
 */
public final class XsiLoginTokens {

    private static final Map<String, Set<String>> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> BEARER_TOKENS = new ConcurrentHashMap<>();

    private XsiLoginTokens() {
    }

    /** Records a token issued to the user. */
    public static void add(String userId, String token) {
        TOKENS.computeIfAbsent(userId.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(token);
    }

    /** @return whether the XSI server issued this token to this user. */
    public static boolean isValid(String userId, String token) {
        if (userId == null || token == null) {
            return false;
        }
        Set<String> tokens = TOKENS.get(userId.toLowerCase());
        return tokens != null && tokens.contains(token);
    }

    /** Records a long lived bearer token the authService issued to the user (the app's password after a token sign-in). */
    public static void addBearer(String userId, String token) {
        BEARER_TOKENS.computeIfAbsent(userId.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(token);
    }

    /** @return the bearer tokens issued to this user. */
    public static Set<String> bearerTokens(String userId) {
        return BEARER_TOKENS.getOrDefault(userId.toLowerCase(), java.util.Collections.emptySet());
    }
}
