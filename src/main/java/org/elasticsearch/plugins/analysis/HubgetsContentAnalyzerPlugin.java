/*
 * Exposes a content analysis plugin to Elasticsearch through two hooks: a node-level module
 * carrying indices-wide analysis components, and a binder processor added to each analysis module
 * it is handed.
 */
package org.elasticsearch.plugins.analysis;

import java.util.Collection;
import java.util.Collections;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.index.analysis.AnalysisModule;
import org.elasticsearch.index.analysis.HubgetsContentAnalysisBinderProcessor;
import org.elasticsearch.indices.analysis.HubgetsContentIndicesAnalysisModule;
import org.elasticsearch.plugins.Plugin;

public class HubgetsContentAnalyzerPlugin extends Plugin {
    @Override
    public String name() {
        return "hg-content-analyzer-plugin";
    }

    @Override
    public String description() {
        return "Analyze Hubgets conversation content.";
    }

    @Override
    public Collection<Module> nodeModules() {
        // The explicit type witness yields a List<Module> rather than a list of the concrete
        // subclass, so it fits the declared return type.
        return Collections.<Module>singletonList(new HubgetsContentIndicesAnalysisModule());
    }

    /**
     * Elasticsearch finds this method by its AnalysisModule parameter and calls it reflectively.
     */
    public void onModule(AnalysisModule analysisModule) {
        analysisModule.addProcessor(new HubgetsContentAnalysisBinderProcessor());
    }
}
