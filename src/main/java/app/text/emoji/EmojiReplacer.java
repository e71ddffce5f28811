/*
 * Converts text emoticons in a message into emoji characters. replaceEmoticons builds the lookup
 * map and regex on first use through initEmoticons, then swaps each match for its mapped code
 * point string. Null or empty messages, and messages without matches, are returned as given.
 */
package app.text.emoji;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiReplacer {

    /**
     * Its keys are exactly the sixteen alternatives of emoticonPattern, so every match has a
     * mapping.
     */
    private static HashMap<String,String> emojiMap;
    private static Pattern emoticonPattern;

    public static String replaceEmoticons(String msg) {
        if (emoticonPattern == null) {
            initEmoticons();
        }
        if (!TextUtils.isEmpty(msg)) {
            Matcher matcher = emoticonPattern.matcher(msg);
            StringBuffer stringBuffer = new StringBuffer();
            int matchCount = 0;
            while (matcher.find()) {
                ++matchCount;
                // appendReplacement treats $ and backslash in the replacement specially; the
                // mapped emoji strings contain neither.
                matcher.appendReplacement(stringBuffer, emojiMap.get(matcher.group(
                        0)));
            }
            // appendTail is needed only when something was appended; with zero matches the
            // original string is kept.
            if (matchCount > 0) {
                matcher.appendTail(stringBuffer);
                msg = stringBuffer.toString();
            }
        }
        return msg;
    }

    /**
     * Rebuilds both the map and the pattern each time it is called; replaceEmoticons calls it only
     * while the pattern is null.
     */
    public static void initEmoticons() {
        emojiMap = new HashMap<>();

        emojiMap.put(":-D", new String(Character.toChars(0x1F604)));
        emojiMap.put(":,-(", new String(Character.toChars(0x1F622)));
        emojiMap.put(":-))", new String(Character.toChars(0x1F602)));
        emojiMap.put(":-(", new String(Character.toChars(0x1F61E)));
        emojiMap.put(":-O", new String(Character.toChars(0x1F62E)));
        emojiMap.put(":-)", new String(Character.toChars(0x1F600)));
        emojiMap.put(";-)", new String(Character.toChars(0x1F609)));
        emojiMap.put(":-P", new String(Character.toChars(0x1F61B)));

        emojiMap.put(":D", new String(Character.toChars(0x1F604)));
        emojiMap.put(":,(", new String(Character.toChars(0x1F622)));
        emojiMap.put(":))", new String(Character.toChars(0x1F602)));
        emojiMap.put(":(", new String(Character.toChars(0x1F61E)));
        emojiMap.put(":O", new String(Character.toChars(0x1F62E)));
        emojiMap.put(":)", new String(Character.toChars(0x1F600)));
        emojiMap.put(";)", new String(Character.toChars(0x1F609)));
        emojiMap.put(":P", new String(Character.toChars(0x1F61B)));

        // Longer forms come before their prefixes, such as :-)) before :-), so the alternation
        // takes the longer emoticon and :-)) becomes one emoji rather than an emoji followed by ).
        emoticonPattern = Pattern.compile("(:-D|:,-\\(|:-\\)\\)|:-\\(|:-O|:-\\)|;-\\)|:-P|:D|:,\\(|:\\)\\)|:\\(|:O|:\\)|;\\)|:P)");
    }

}
