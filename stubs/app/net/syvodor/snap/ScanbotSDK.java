/* Stand-in for the Scanbot SDK's ScanbotSDK entry point (outside code, not served by any registry):
   hands out the draft extractor, document processor and page factory over the app's own storage. */
package net.syvodor.snap;

import android.content.Context;

import net.syvodor.snap.lib.detector.ContourDetector;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageFactory;
import net.syvodor.snap.persistence.PageStoreStrategy;
import net.syvodor.snap.process.DocumentProcessor;
import net.syvodor.snap.process.draft.DocumentDraftExtractor;

public class ScanbotSDK {

    private final PageStoreStrategy pageStoreStrategy;
    private final DocumentStoreStrategy documentStoreStrategy;

    public ScanbotSDK(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        pageStoreStrategy = new PageStoreStrategy(appContext);
        documentStoreStrategy = new DocumentStoreStrategy(appContext);
    }

    public DocumentDraftExtractor documentDraftExtractor() {
        return new DocumentDraftExtractor();
    }

    public DocumentProcessor documentProcessor() {
        return new DocumentProcessor(pageStoreStrategy, documentStoreStrategy, new ContourDetector());
    }

    public PageFactory pageFactory() {
        return new PageFactory(pageStoreStrategy);
    }
}
