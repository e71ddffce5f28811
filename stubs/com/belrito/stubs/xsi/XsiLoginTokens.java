package com.belrito.stubs.xsi;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the XSI stand-in ({@link XsiServer}): the login tokens it has issued
 * (POST .../profile/loginToken), for the stand-ins of the services that accept a BroadWorks
 * login token (the UCaaS clientservice's bwauthenticate) to check.
 */
public final class XsiLoginTokens {
	private static final Map<String, Set<String>> TOKENS = new ConcurrentHashMap<>();

	private XsiLoginTokens() {
	}

	static void add(String userId, String token) {
		TOKENS.computeIfAbsent(userId.toLowerCase(Locale.ROOT), key -> ConcurrentHashMap.<String>newKeySet()).add(token);
	}

	/** Whether the XSI stand-in issued this login token to this user. */
	public static boolean isValid(String userId, String token) {
		if (userId == null || token == null) {
			return false;
		}
		Set<String> tokens = TOKENS.get(userId.toLowerCase(Locale.ROOT));
		return tokens != null && tokens.contains(token);
	}
}
