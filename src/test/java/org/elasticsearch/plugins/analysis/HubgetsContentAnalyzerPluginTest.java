/*
 * Starts one local Elasticsearch node with HubgetsContentAnalyzerPlugin loaded and checks what the
 * plugin's tokenizer emits. The node and client are static: the class rule supplies the home
 * folder, startNode runs once before all tests, and stopNode closes the node after them. Most
 * checks go through analyze, which runs the prebuilt "hg_content_tokenizer" with no index and
 * prints each token with its offsets in the original text. tokenize drives a
 * HubgetsContentTokenizer directly. hits runs term queries against an index built with the
 * "phone_tokenizer" type.
 */
package org.elasticsearch.plugins.analysis;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.charfilter.HTMLStripCharFilter;
import org.apache.lucene.analysis.phone.segmentation.HubgetsContentTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.PluginInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HubgetsContentAnalyzerPluginTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static Node node;
    private static Client client;

    @BeforeClass
    public static void startNode() throws Exception {
        // A local node with HTTP disabled stays inside the JVM, so the tests need no network
        // ports.
        Settings settings = Settings.builder()
                .put("path.home", home.getRoot().getPath())
                .put("node.local", true)
                .put("http.enabled", false)
                .put("name", "hg-test")
                .build();
        node = new Node(new Environment(settings), Version.CURRENT,
                Collections.<Class<? extends Plugin>>singletonList(HubgetsContentAnalyzerPlugin.class)) {
        }.start();
        client = node.client();
        // Waits for yellow health so that index creation and analyze requests do not race node
        // startup.
        client.admin().cluster().prepareHealth().setWaitForYellowStatus().get();
    }

    @AfterClass
    public static void stopNode() {
        node.close();
    }

    private static String analyze(String text) {
        List<String> tokens = new ArrayList<>();
        for (AnalyzeResponse.AnalyzeToken token : client.admin().indices().prepareAnalyze(text)
                .setTokenizer("hg_content_tokenizer").get().getTokens()) {
            // Each token becomes term[start,end]. Joined with spaces, a text with no tokens gives
            // "".
            tokens.add(token.getTerm() + "[" + token.getStartOffset() + "," + token.getEndOffset() + "]");
        }
        return String.join(" ", tokens);
    }

    /** Takes at most maxTokens tokens, as a consumer that stops early does, then the final offset. */
    private static String tokenize(Tokenizer tokenizer, Reader reader, int maxTokens) throws IOException {
        CharTermAttribute term = tokenizer.getAttribute(CharTermAttribute.class);
        OffsetAttribute offset = tokenizer.getAttribute(OffsetAttribute.class);
        tokenizer.setReader(reader);
        tokenizer.reset();
        StringBuilder tokens = new StringBuilder();
        // Follows the Lucene order of setReader, reset, incrementToken, end and close. Stopping at
        // maxTokens mimics a consumer that quits early.
        for (int i = 0; i < maxTokens && tokenizer.incrementToken(); i++) {
            tokens.append(term).append("[").append(offset.startOffset()).append(",").append(offset.endOffset()).append("] ");
        }
        tokenizer.end();
        tokenizer.close();
        // The offset is read after end(), so it is the final offset. It stays the full input
        // length even if the loop stopped early.
        return tokens + "end " + offset.endOffset();
    }

    private static long hits(String index, String term) {
        return client.prepareSearch(index).setQuery(QueryBuilders.termQuery("content", term)).get().getHits().getTotalHits();
    }

    @Test
    public void nodeListsThePlugin() {
        // Reads the first plugin of the only node, which assumes this plugin is the first one
        // listed.
        PluginInfo info = client.admin().cluster().prepareNodesInfo().setPlugins(true).get()
                .getNodes()[0].getPlugins().getPluginInfos().get(0);
        assertEquals("hg-content-analyzer-plugin", info.getName());
        assertEquals("Analyze Hubgets conversation content.", info.getDescription());
    }

    @Test
    public void prebuiltTokenizerAnalyzesWithoutIndex() {
        // Offsets count the dropped tags. "{hg:b}" spans 3 to 8, so "Ana" starts at 9, and ","
        // follows the seven-character "{/hg:b}" at 19.
        assertEquals("Hi[0,2] Ana[9,12] ,[19,20] see[21,24] a[25,26] b[32,33]",
                analyze("Hi {hg:b}Ana{/hg:b}, see a{hg:i}b"));
    }

    @Test
    public void phoneTokenizerTypeFindsDocuments() {
        client.admin().indices().prepareCreate("calls")
                .setSettings(Settings.builder()
                        .put("analysis.analyzer.content.tokenizer", "phone")
                        .put("analysis.tokenizer.phone.type", "phone_tokenizer"))
                .addMapping("call", "content", "type=string,analyzer=content")
                .get();
        client.prepareIndex("calls", "call", "1")
                .setSource("content", "Call John {hg:tel}+40 721 234 567{/hg:tel}").setRefresh(true).get();
        // "0721" matches only through the national form the phone tokenizer derives from "+40
        // 721". "0731" matches nothing.
        assertEquals(1, hits("calls", "0721"));
        assertEquals(1, hits("calls", "4072123"));
        assertEquals(1, hits("calls", "John"));
        assertEquals(0, hits("calls", "0731"));
    }

    @Test
    public void telNumbersBecomePrefixNgrams() {
        // The number keeps its whole span 13 to 28. It then gives prefixes of its digits from
        // three long up, and the 0-led national form in descending length. Each prefix ends at the
        // offset of its last digit, for example 40721 at 20.
        assertEquals("Call[0,4] +40 721 234 455[13,28] 407[13,18] 4072[13,19] 40721[13,20] 407212[13,22]"
                + " 4072123[13,23] 40721234[13,24] 407212344[13,26] 4072123445[13,27] 40721234455[13,28]"
                + " 0721234455[13,28] 072123445[13,27] 07212344[13,26] 0721234[13,24] 072123[13,23] 07212[13,22]"
                + " 0721[13,20] 072[13,19] or[38,40] 0721 55[49,56] 072[49,52] 0721[49,53] 07215[49,55]"
                + " 072155[49,56] now[66,69]",
                analyze("Call {hg:tel}+40 721 234 455{/hg:tel} or {hg:tel}0721 55{/hg:tel} now"));
        // A two-digit number gives only itself, with no prefixes.
        assertEquals("12[8,10] ok[20,22]", analyze("{hg:tel}12{/hg:tel} ok"));
    }

    @Test
    public void activeContentLinkFields() throws IOException {
        // Known link parameters are decoded and tokenized, but offsets point at the encoded text:
        // "J%C3%B6rg" spans 69 to 78. The rest of the URL and the unknown "ext" key give no tokens
        // of their own.
        assertEquals("see[0,3] John[44,48] Doe[51,54] Jörg[69,78] 12[83,85] http://a.b/c[90,110]"
                + " 0721[61,65] 072[61,64] 0721[61,65] x[111,112]",
                analyze("see https://x.hubgets.com/at/a1/action?name=John%20Doe&phone=0721&nm=J%C3%B6rg&ext=12&url=http%3A%2F%2Fa.b%2Fc x"));
        // A bad escape such as "%zz" is kept as written. The unknown "foo" key is skipped.
        assertEquals("a%zz[27,31]", analyze("https://x/at/y/action?name=a%zz&foo=1"));
        assertEquals("end[28,31]", analyze("https://x/at/y/action?foo=1 end"));
        Tokenizer tokenizer = new HubgetsContentTokenizer();
        // The input is 43 characters long, so the end offset is 43 even though only one token was
        // taken.
        assertEquals("a[27,28] end 43", tokenize(tokenizer, new StringReader("https://x/at/y/action?name=a%20b&phone=0721"), 1));
        // The same instance is reused after close, which checks that reset clears the earlier
        // state.
        assertEquals("ok[0,2] end 2", tokenize(tokenizer, new StringReader("ok"), 9));
    }

    @Test
    public void plainTextSplitsAtWhitespaceAndDropsTags() throws IOException {
        assertEquals("one[0,3] two[5,8] a[9,10] b[16,17] c[26,27]",
                analyze("one \ttwo a{hg:i}b {/hg:i} c"));
        assertEquals("", analyze(" \n "));
        // HTMLStripCharFilter corrects the offsets, so they and the end value 34 refer to the
        // original text with its HTML.
        assertEquals("x[3,8] 0721[17,21] 072[17,20] 0721[17,21] end 34", tokenize(new HubgetsContentTokenizer(),
                new HTMLStripCharFilter(new StringReader("<b>x</b> {hg:tel}0721{/hg:tel}<br>")), 9));
    }
}
