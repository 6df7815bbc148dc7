/*
 * Binds the indices analysis component as an eager singleton, so its constructor registers the
 * pre-built tokenizer as soon as the module loads.
 */
package org.elasticsearch.indices.analysis;

import org.elasticsearch.common.inject.AbstractModule;

public class HubgetsContentIndicesAnalysisModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(HubgetsContentIndicesAnalysis.class).asEagerSingleton();
    }
}
