/*
 * Elasticsearch tokenizer factory that gives analyzers a HubgetsContentTokenizer, passing the
 * index settings and this tokenizer's own name and settings to the base class.
 */
package org.elasticsearch.index.analysis;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.phone.segmentation.HubgetsContentTokenizer;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.assistedinject.Assisted;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.settings.IndexSettingsService;

public class HubgetsContentTokenizerFactory extends AbstractTokenizerFactory {

    @Inject
    public HubgetsContentTokenizerFactory(Index index, IndexSettingsService indexSettingsService, @Assisted String name, @Assisted Settings settings) {
        super(index, indexSettingsService.getSettings(), name, settings);
    }

    @Override
    public Tokenizer create() {
        // Each call builds a fresh tokenizer, because a Lucene tokenizer holds the state of the
        // stream it is reading.
        return new HubgetsContentTokenizer();
    }
}
