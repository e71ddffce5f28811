package com.belrito.core;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Obfuscate strings with personal information.
 */
public class ObfuscateStrings {
    /**
     * Obfuscates network name.
     * The first two and last two chars are kept if the name is longer than four chars.
     *
     * @param networkName
     *         The original name.
     * @return Obfuscated name.
     */
    public static String networkName(String networkName) {
        try {
            if (!TextUtils.isEmpty(networkName)){
                Pattern pattern = Pattern.compile("^(WIFI:|MOBILE:)(..)(.*)(..)");
                Matcher matcher = pattern.matcher(networkName);
                StringBuilder builder = new StringBuilder();
                if (matcher.find()) {
                    builder.append(matcher.group(1));
                    String name = matcher.group(3);
                    if (name.length() == 0) {
                        builder.append("**");
                    } else {
                        builder.append(matcher.group(2));
                        builder.append(name.replaceAll(".", "*"));
                    }
                    builder.append(matcher.group(4));
                } else {
                    builder.append(networkName);
                }
                return builder.toString();
            }
        } catch (Exception ex){
            Logger.e("ObfuscateStrings", "Error while obfuscate network name", ex);
        }
        return networkName;
    }
}
