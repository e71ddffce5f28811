/*
 * Checks that replaceEmoticons turns ":-)" and ":))" into emoji, matching ":))" whole rather than
 * as ":)" followed by ")", and leaves ";x" and plain text unchanged.
 */
package app.text.emoji;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiReplacerTest {

    @Test
    public void emoticonsBecomeEmojiTheLongestFirst() {
        assertEquals("hi \uD83D\uDE00 and \uD83D\uDE02 ;x", EmojiReplacer.replaceEmoticons("hi :-) and :)) ;x"));
        assertEquals("plain text", EmojiReplacer.replaceEmoticons("plain text"));
    }
}
