/*
 * Registers the content tokenizer factory under the name "phone_tokenizer" so index analysis
 * settings can refer to it.
 */
package org.elasticsearch.index.analysis;

public class HubgetsContentAnalysisBinderProcessor extends AnalysisModule.AnalysisBinderProcessor {

    @Override
    public void processTokenizers(TokenizersBindings tokenizersBindings) {
        tokenizersBindings.processTokenizer("phone_tokenizer", HubgetsContentTokenizerFactory.class);

    }
    
}
