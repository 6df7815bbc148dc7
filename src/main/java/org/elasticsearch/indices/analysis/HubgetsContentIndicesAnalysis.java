/*
 * Adds a pre-built tokenizer named "hg_content_tokenizer" to the indices analysis service when the
 * component is constructed, so any index can use it without defining it in its own settings.
 */
package org.elasticsearch.indices.analysis;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.phone.segmentation.HubgetsContentTokenizer;
import org.elasticsearch.common.component.AbstractComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.analysis.PreBuiltTokenizerFactoryFactory;
import org.elasticsearch.index.analysis.TokenizerFactory;

public class HubgetsContentIndicesAnalysis extends AbstractComponent {

    @Inject
    public HubgetsContentIndicesAnalysis(Settings settings, IndicesAnalysisService indicesAnalysisService){
        super(settings);

        indicesAnalysisService.tokenizerFactories().put(
                "hg_content_tokenizer",
                new PreBuiltTokenizerFactoryFactory(new TokenizerFactory() {
                    @Override
                    public String name() {
                        return "hg_content_tokenizer";
                    }

                    @Override
                    public Tokenizer create() {
                        // Each call builds a new instance, since the tokenizer holds matcher,
                        // queue and phone-stream state for the text it is reading.
                        return new HubgetsContentTokenizer();
                    }
                })
        );
    }
    
}
