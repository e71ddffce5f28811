/*
 * Turns message HTML into an Android Spannable. formatMessage sends short text to parseHtml, which
 * cleans it with jsoup against one of two tag whitelists, re-parses it and walks the body
 * recursively. For each node, createSpan first adds any line breaks or list markers and picks a
 * span. Children and text are appended next (text gets auto-linked unless inside pre, code or a),
 * then applySpan covers the appended range and adds closing block breaks. Trailing newlines are
 * trimmed last, and formatMessage may then highlight the first match of a search query.
 */
package app.spark.span;

import app.call.session.ChatManager;
import app.log.Logger2;
import app.theme.ThemeColors2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;

import androidx.core.content.ContextCompat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Whitelist;

/**
 * This class is used to do the HTML rendering
 */
public class HtmlSpanFormatter {

    private static final String logTag = HtmlSpanFormatter.class.getName();

    /**
     * Rich mode differs from plainTextPolicy only in keeping spark-mention tags and their data
     * attributes. In plain mode jsoup drops the mention tag and keeps its text. Links are limited
     * to four protocols and always get rel="nofollow".
     */
    private static final Whitelist richTextPolicy = Whitelist.none()
            .addTags("spark-mention", "a", "b", "strong", "u", "i", "em", "cite", "dfn", "q", "strike", "ol", "ul", "li",
                    "h1", "h2", "h3", "tt", "code", "pre", "sup", "sub", "br", "p", "blockquote")
            .addAttributes("a", "href")
            .addAttributes("blockquote", "class")
            .addAttributes("ol", "start")
            .addAttributes("spark-mention", "data-object-type", "data-object-id", "data-group-type")
            .addProtocols("a", "href", "http", "https", "mailto", "tel")
            .addEnforcedAttribute("a", "rel", "nofollow");

    private static final Whitelist plainTextPolicy = Whitelist.none()
            .addTags("a", "b", "strong", "u", "i", "em", "cite", "dfn", "q", "strike", "ol", "ul", "li",
                    "h1", "h2", "h3", "tt", "code", "pre", "sup", "sub", "br", "p", "blockquote")
            .addAttributes("a", "href")
            .addAttributes("blockquote", "class")
            .addAttributes("ol", "start")
            .addProtocols("a", "href", "http", "https", "mailto", "tel")
            .addEnforcedAttribute("a", "rel", "nofollow");

    /**
     * If Linkify throws, the error is logged and the text stays unlinked rather than failing the
     * whole message.
     */
    private static void addLinks(SpannableString spannable, int linkMask) {
        try {
            Linkify.addLinks(spannable, linkMask);
        } catch (Exception ex) {
            Logger2.errorWithCause(logTag, "An error occurred trying to add links to Spannable text", ex);
        }
    }

    /**
     * Builds an attribute fragment. Example: groupTypeAttribute("all") gives
     * data-group-type="all", and objectIdAttribute works the same way.
     */
    public static String groupTypeAttribute(String groupType) {
        return "data-group-type=\"" + groupType + "\"";
    }

    public static String objectIdAttribute(String id) {
        return "data-object-id=\"" + id + "\"";
    }

    /**
     * Returns the 0-based position of node among its parent's Element children, skipping text
     * nodes. Example: for children [text, li, text, li] and the second li, the count reaches 0 at
     * i=1 and 1 at i=3, then breaks and returns 1.
     */
    private static int indexInParent(Node node) {
        int index = -1;
        for (int i = 0; i < node.parentNode().childNodeSize(); i++) {
            Node siblings = node.parentNode().childNode(i);
            if (siblings instanceof Element) {
                index++;
            }
            if (siblings.siblingIndex() == node.siblingIndex()) {
                break;
            }
        }
        return index;
    }

    /**
     * Called before the node's children are appended, so breaks and list markers land ahead of the
     * content. Returns null for tags without a span, including br, p, lists, li and mentions of
     * another type. An anchor whose href fails isSafeUrl renders its children as plain text.
     */
    private static Object createSpan(Context context, final Node element, final SpannableStringBuilder ssb) {

        String tagName = element.nodeName();

        if ("spark-mention".equalsIgnoreCase(tagName)) {
            String mentionType = element.attr("data-object-type");
            if ("person".equals(mentionType)) {
                return new PersonMentionSpan(context);
            } else if ("groupMention".equals(element.attr("data-object-type"))) {
                return new GroupMentionSpan(context);
            }
        } else if ("a".equalsIgnoreCase(tagName) && isSafeUrl(element.attr("href"))) {
            return new URLSpan(element.attr("href"));
        } else if ("b".equalsIgnoreCase(tagName) || "strong".equalsIgnoreCase(tagName)) {
            return new StyleSpan(Typeface.BOLD);
        } else if ("i".equalsIgnoreCase(tagName) || "em".equalsIgnoreCase(tagName) || "cite".equalsIgnoreCase(tagName)
                || "dfn".equalsIgnoreCase(tagName) || "q".equalsIgnoreCase(tagName)) {
            return new StyleSpan(Typeface.ITALIC);
        } else if ("strike".equalsIgnoreCase(tagName)) {
            return new StrikethroughSpan();
        } else if ("big".equalsIgnoreCase(tagName)) {
            return new RelativeSizeSpan(1.25f);
        } else if ("small".equalsIgnoreCase(tagName)) {
            return new RelativeSizeSpan(0.8f);
        } else if ("h1".equalsIgnoreCase(tagName)) {
            return new RelativeSizeSpan(2f);
        } else if ("h2".equalsIgnoreCase(tagName)) {
            return new RelativeSizeSpan(1.5f);
        } else if ("h3".equalsIgnoreCase(tagName)) {
            return new RelativeSizeSpan(1.25f);
        } else if ("tt".equalsIgnoreCase(tagName) || "code".equalsIgnoreCase(tagName)) {
            return new TypefaceSpan("monospace");
        } else if ("pre".equalsIgnoreCase(tagName)) {
            // The break goes in before the caller records spanStart, so the monospace span does
            // not cover it.
            appendBlockBreak(ssb);
            return new TypefaceSpan("monospace");
        } else if ("u".equalsIgnoreCase(tagName)) {
            return new UnderlineSpan();
        } else if ("sup".equalsIgnoreCase(tagName)) {
            return new SuperscriptSpan();
        } else if ("sub".equalsIgnoreCase(tagName)) {
            return new SubscriptSpan();
        } else if ("br".equalsIgnoreCase(tagName)) {
            // No visuals.
            ssb.append('\n');
        } else if ("ul".equalsIgnoreCase(tagName) || "ol".equalsIgnoreCase(tagName)) {
            appendBlockBreak(ssb);
        } else if ("p".equalsIgnoreCase(tagName)) {
            appendBlockBreak(ssb);
        } else if ("blockquote".equalsIgnoreCase(tagName)) {
            appendBlockBreak(ssb);
            return new QuoteSpan();
        } else if ("li".equalsIgnoreCase(tagName)) {
            appendListItem(element, ssb);
        }
        return null;
    }

    /**
     * The prefix uses the parent's start attribute, falling back to 1 when it is missing or not an
     * integer. Example: the second li of <ol start="3"> gives 1+3=4, so "\n\t4. " is written. The
     * first item gets only a tab, with no leading newline.
     */
    private static void appendListItem(Node element, final SpannableStringBuilder ssb) {
        Node list = element.parentNode();
        boolean isOrdered = "ol".equalsIgnoreCase(list.nodeName());

        int startNumber = 1;
        if (list.attr("start").length() > 0) {
            try {
                startNumber = Integer.parseInt(list.attr("start").trim());
            } catch (NumberFormatException ex) {
                startNumber = 1;
            }
        }

        int listIndex = indexInParent(element) + startNumber;
        if (listIndex == startNumber) {
            ssb.append("\t");
        } else {
            ssb.append("\n\t");
        }
        if (isOrdered) {
            ssb.append(String.valueOf(listIndex)).append(". ");
        } else {
            // Bullet glyph
            ssb.append("\u2022 ");
        }
    }

    private static void appendNode(Context context, Node node, SpannableStringBuilder ssb, boolean linkify) {
        // createSpan may append text, so spanStart is read after it, keeping breaks and markers
        // outside the span.
        Object currentSpan = createSpan(context, node, ssb);
        int spanStart = ssb.length();
        // If this node is a link, or inside a code block, shut off linkification of children.
        boolean childrenShouldDoLinkify = linkify && !("pre".equalsIgnoreCase(node.nodeName())
                || "code".equalsIgnoreCase(node.nodeName())
                || "a".equalsIgnoreCase(node.nodeName()));

        for (Node child : node.childNodes()) {
            appendNode(context, child, ssb, childrenShouldDoLinkify);
        }

        // Text nodes have no children, so for them the loop above does nothing and only this
        // branch appends content.
        if (node instanceof TextNode) {
            String text = ((TextNode) node).text();
            SpannableString nodeString = new SpannableString(text);
            if (childrenShouldDoLinkify) {
                addLinks(nodeString, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }
            ssb.append(nodeString);
        }

        applySpan(node, currentSpan, ssb, spanStart, ssb.length());
    }

    /**
     * Appends a blank line only when the builder is non-empty and does not already end with a
     * newline. Example: "abc" becomes "abc\n\n" and "abc\n" is left alone. This stops stacked
     * blocks from piling up empty lines.
     */
    private static void appendBlockBreak(final SpannableStringBuilder ssb) {
        int sLen = ssb.length();
        if (sLen < 1) return;
        if (ssb.charAt(sLen - 1) != '\n') {
            ssb.append("\n\n");
        }
    }

    /**
     * Prefix check on the lower-cased href, a second guard beside the whitelist's protocol rule.
     */
    private static boolean isSafeUrl(String href) {
        return (href.toLowerCase().startsWith("http:")
                || href.toLowerCase().startsWith("https:")
                || href.toLowerCase().startsWith("tel:")
                || href.toLowerCase().startsWith("mailto:"));
    }

    /**
     * Text over 10000 characters skips HTML parsing and is shown as-is, markup included. Only the
     * first case-insensitive match of searchQuery is highlighted, with background, foreground and
     * bold spans. A null or empty query skips highlighting.
     */
    public static Spannable formatMessage(Context context, CharSequence text, boolean isRichtText, String searchQuery) {
        Spannable seq;
        if (text.length() > 10000) {
            seq = new SpannableString(text);
        } else {
            seq = parseHtml(context, text, isRichtText);
        }
        if (!TextUtils.isEmpty(searchQuery)) {
            int index = seq.toString().toLowerCase().indexOf(searchQuery.toLowerCase());
            if (index >= 0) {
                ThemeColors2 themeColors = ChatManager.getInstance().getAvatarCache();

                int bgColor = ContextCompat.getColor(context, android.R.color.holo_blue_dark);
                int fgColor = themeColors.getHintColor(context);
                seq.setSpan(new BackgroundColorSpan(bgColor), index, index + searchQuery.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                seq.setSpan(new ForegroundColorSpan(fgColor), index, index + searchQuery.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                seq.setSpan(new StyleSpan(Typeface.BOLD), index, index + searchQuery.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return seq;
    }

    private static Spannable parseHtml(Context context, CharSequence text, boolean isRichText) {
        Whitelist settings = isRichText ? richTextPolicy : plainTextPolicy;
        // Cleans with pretty-print turned off so jsoup adds no whitespace, which would otherwise
        // turn up as text in the output.
        String cleanHtml = Jsoup.clean(text.toString(), "", settings, new Document.OutputSettings().prettyPrint(false));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        Document doc = Jsoup.parse(cleanHtml);
        doc.outputSettings(new Document.OutputSettings().prettyPrint(false));
        appendNode(context, doc.body(), ssb, true);
        trimTrailingNewlines(ssb);

        ClickableSpan[] spans = ssb.getSpans(0, ssb.length(), ClickableSpan.class);
        int flags = 0;
        // The SpannableString copy carries the builder's spans. The loop then re-sets each
        // ClickableSpan (links, Linkify URLs, person mentions) at the same range with flags 0.
        SpannableString spannable = new SpannableString(ssb);
        for (ClickableSpan span : spans) {
            int end = ssb.getSpanEnd(span);
            int start = ssb.getSpanStart(span);
            spannable.setSpan(span, start, end, flags);
        }
        return spannable;
    }

    /**
     * Empty ranges get no span. Block tags get a trailing block break after their content. p and
     * lists also got one before, but h1 to h3 only get one here.
     */
    private static void applySpan(final Node element, final Object currentSpan, final SpannableStringBuilder ssb, final int spanStart, final int spanEnd) {
        if (currentSpan != null && spanStart != spanEnd) {
            ssb.setSpan(currentSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String eTagName = element.nodeName();
        if ("p".equalsIgnoreCase(eTagName) || "blockquote".equalsIgnoreCase(eTagName) ||
                "h1".equalsIgnoreCase(eTagName) || "h2".equalsIgnoreCase(eTagName) ||
                "h3".equalsIgnoreCase(eTagName) || "ol".equalsIgnoreCase(eTagName) ||
                "ul".equalsIgnoreCase(eTagName)) {
            appendBlockBreak(ssb);
        }
    }

    /**
     * Example: "hi\n\n" has end 3, the loop stops at 1 and delete(2, 4) leaves "hi". An empty
     * builder gives end -1, so nothing is deleted.
     */
    private static void trimTrailingNewlines(final SpannableStringBuilder ssb) {
        int end = ssb.length() - 1;
        int at = end;
        while (at >= 0 && ssb.charAt(at) == '\n') {
            at--;
        }
        if (at != end)
            ssb.delete(at + 1, end + 1);
    }
}
