/*
 * Splits text into search tokens and gives embedded markup and action links special handling.
 * Plain whitespace-separated words become tokens as they are. {hg:tel} tags pass their inner text
 * to a PhoneNumberTokenStream, and action URLs yield their name, nm, ext and url query values plus
 * phone n-grams. One compiled regex drives the scan, and incrementToken first drains a queue of
 * pending tokens, then the phone stream, and only then advances the matcher. All three share the
 * tokenizer's term and offset attributes, and reset must run before the first incrementToken
 * because it loads the whole input into the matcher.
 */
package org.apache.lucene.analysis.phone.segmentation;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.elasticsearch.common.logging.ESLogger;
import org.elasticsearch.common.logging.Loggers;

public class HubgetsContentTokenizer extends Tokenizer{

    private static final ESLogger logger = Loggers.getLogger(HubgetsContentTokenizer.class);
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    /**
     * At each position the alternatives are tried in order: a tel tag with its content matched
     * lazily up to the matching close tag, an http(s) action link whose query parameters are
     * captured by name, any other hg open or close tag with trailing whitespace (skipped), and a
     * run of non-whitespace. In the repeated query group Java keeps only the last capture, so a
     * parameter given twice yields its last value. The first token branch stops lazily before an
     * hg tag, so "abc{hg:x}" yields "abc" and then the tag.
     */
    private String HG_TOKEN_REGEX =
            "(?:" +
                // Hubgets tags
                "\\{hg:(?<tag>tel)[^\\}]*\\}(?<tagContent>.*?)\\{/hg:\\k<tag>\\}" +
            "|" +
                // Active content
                    "(?<protocol>https?)://[^\\p{javaWhitespace}]+/at/[^\\p{javaWhitespace}]+/action\\?" +
                    "(?:" +
                        "&?name=(?<name>[^&\\p{javaWhitespace}]+)" +
                    "|" +
                        "&?phone=(?<phone>[^&\\p{javaWhitespace}]+)" +
                    "|" +
                        "&?nm=(?<nm>[^&\\p{javaWhitespace}]+)" +
                    "|" +
                        "&?ext=(?<ext>[^&\\p{javaWhitespace}]+)" +
                    "|" +
                        "&?url=(?<url>[^&\\p{javaWhitespace}]+)" +
                    "|" +
                        "&?[^&\\p{javaWhitespace}]+" +
                    ")+" +
            "|" +
                // Ignored hubgets tags
                    "(?<ignoredTag>\\{/?hg:[^\\}]*\\}\\p{javaWhitespace}*)" +
            "|" +
                // Regular token (no spaces, no hubgets tags)
                "(?<token>" +
                    "(?:" +
                        "[^\\p{javaWhitespace}]+?(?=\\{/?hg:[^\\}]*\\})" +
                    "|" +
                        "[^\\p{javaWhitespace}]+" +
                    ")" +
                ")" +
            ")";

    /**
     * Scans the whole input loaded in reset, and its position persists between incrementToken
     * calls.
     */
    private Matcher tokenMatcher;
    private Matcher simpleTokenMatcher;
    private PhoneNumberTokenStream phoneNumberTokenStream;
    /**
     * Tokens taken from one action link, which wait to be emitted one per incrementToken call
     * before anything else.
     */
    private Queue<TokenAttributes> pendingAttributes;
    
    /**
     * Holds the term and the raw, uncorrected offsets of a queued token; correction happens when
     * the token is emitted.
     */
    private class TokenAttributes {
        private String term;
        private int startOffset;
        private int endOffset;

        public TokenAttributes(String term, int startOffset, int endOffset) {
            this.term = term;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        public String getTerm() {
            return term;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }
    }    

    /**
     * The matcher starts on empty text; the real input is attached in reset.
     */
    public HubgetsContentTokenizer() {
        Pattern tokenPattern = Pattern.compile(HG_TOKEN_REGEX);
        tokenMatcher = tokenPattern.matcher("");
        phoneNumberTokenStream = new PhoneNumberTokenStream(termAtt, offsetAtt, this::correctOffset);
        pendingAttributes = new ArrayDeque<>();
    }

    /**
     * Appends rather than sets the term, so it relies on clearAttributes having emptied the term
     * first; offsets are raw matcher positions mapped through correctOffset.
     */
    private void addAttributes(String token, int start, int end) {
        termAtt.append(token);
        offsetAtt.setOffset(correctOffset(start), correctOffset(end));
    }

    @Override
    public final boolean incrementToken() {
        clearAttributes();

        // Queued action-link tokens come before phone n-grams, so a link's name parts are emitted
        // before its phone tokens.
        if (incrementPendingTokens()) {
            return true;
        }

        // A phone stream left partway through its sequence by an earlier tag or link keeps
        // emitting until it reports false.
        if (phoneNumberTokenStream.incrementToken()) {
            return true;
        }

        // Loops past matches that produce nothing, such as ignored tags or a link with no
        // recognised parameter; find returning false ends the stream.
        boolean done = false;
        while (!done) {
            done = true;
            if (!tokenMatcher.find()) {
                return false;
            }
       
            String token = tokenMatcher.group("token");
            if (token != null) {
                this.addAttributes(token, tokenMatcher.start("token"), tokenMatcher.end("token"));
                break;
            } else if (tokenMatcher.group("tag") != null) {
                done = incrementContentTagToken();
            } else if (tokenMatcher.group("protocol") != null) {
                done = incrementActiveContentToken();
            } else {
                // Only the ignoredTag branch reaches here, so the match is dropped and the scan
                // continues.
                done = false;
            }
        }
        return true;
    }

   
    private boolean incrementPendingTokens() {
        if (!pendingAttributes.isEmpty()) {
            TokenAttributes attrs = pendingAttributes.remove();
            addAttributes(attrs.getTerm(), attrs.getStartOffset(), attrs.getEndOffset());
            return true;
        }
        return false;
    }
    
    private boolean incrementContentTagToken() {
        String tag = tokenMatcher.group("tag");
        String tagContent = tokenMatcher.group("tagContent");
        if (tag.equals("tel")) {
            if (tagContent != null) {
                // Phone offsets are relative to the tag content, so its start in the input is
                // passed as the base; the first call then emits the raw number itself and always
                // returns true.
                phoneNumberTokenStream.reset(tagContent, tokenMatcher.start("tagContent"));
                phoneNumberTokenStream.incrementToken();
                return true;
            }
            return false;
        } else {
            return false;
        }
    }   

    /**
     * URLDecoder also turns '+' into a space, so a plus sign in a value must arrive encoded as %2B
     * to survive.
     */
    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            // If an error occurs during the decoding process (perhaps due to malformed input = invalid %), ignore and return the original value
            return value;
        }
    }

    /**
     * Queues tokens in a fixed order (name parts, nm, ext, url) and then starts the phone stream.
     * Returns whether a token was emitted now; false sends incrementToken on to the next match.
     */
    private boolean incrementActiveContentToken() {
        String token = tokenMatcher.group("name");
        if (token != null) {
            // Names are split on the still-encoded %20 before decoding, and a value made only of
            // separators splits to an empty array.
            String names[] = token.split("%20");
            if (names.length != 0) {
                int relStartOffset = 0;
                int offsetBy = tokenMatcher.start("name");
                
                for (String name : names) {
                    // Each piece is found in the raw value after the previous one to get its
                    // offsets; for "John%20Doe" starting at 40, John gets 40–44 and Doe, found
                    // from 4 at 7, gets 47–50.
                    relStartOffset = token.indexOf(name, relStartOffset);
                    pendingAttributes.add(new TokenAttributes(
                            urlDecode(name), offsetBy + relStartOffset,
                            offsetBy + relStartOffset + name.length()));
                    relStartOffset += name.length();
                }
            }
        }

        token = tokenMatcher.group("nm");
        if (token != null) {
            pendingAttributes.add(new TokenAttributes(
                  urlDecode(token), tokenMatcher.start("nm"),
                  tokenMatcher.end("nm")));
        }

        token = tokenMatcher.group("ext");
        if (token != null) {
            pendingAttributes.add(new TokenAttributes(
                    urlDecode(token), tokenMatcher.start("ext"),
                    tokenMatcher.end("ext")));
        }

        token = tokenMatcher.group("url");
        if (token != null) {
            pendingAttributes.add(new TokenAttributes(
                    urlDecode(token), tokenMatcher.start("url"),
                    tokenMatcher.end("url")));
        }

        token = tokenMatcher.group("phone");
        if (token != null) {
            phoneNumberTokenStream.reset(urlDecode(token), tokenMatcher.start("phone"));
            // Queued tokens go first; if none were queued, the raw phone number is emitted now.
            if (!incrementPendingTokens()) {
                return phoneNumberTokenStream.incrementToken();
            }
            return true;
        }

        return this.incrementPendingTokens();
    }

    @Override
    public final void reset() throws IOException {
        super.reset();
        try {
            // Reads the whole reader into one string for the matcher, so memory grows with the
            // field's length; an IOException is rethrown unchecked.
            tokenMatcher.reset(IOUtils.toString(input));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        super.clearAttributes();
        pendingAttributes.clear();
        // A fresh phone stream starts in FINAL, so no n-grams from the previous text carry into
        // this one.
        phoneNumberTokenStream = new PhoneNumberTokenStream(termAtt, offsetAtt, this::correctOffset);
    }

    @Override
    public final void end() throws IOException {
        super.end();
        // regionEnd is the length of the text read in reset, so the final offset marks the end of
        // the input.
        int finalOffset = correctOffset(tokenMatcher.regionEnd());
        offsetAtt.setOffset(finalOffset, finalOffset);
    }
    
}
