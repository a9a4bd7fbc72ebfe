/*
 * Shows the documents screen. It reuses the fragment already in the content frame or adds a new
 * one, then builds the presenter with schedulers, the document and user-info repositories, and the
 * SDK's draft extractor and document processor, passing the fragment as the view.
 */
package norravio.android.docscanner.ui.documents

import android.content.Context
import android.content.Intent
import android.os.Bundle
import net.syvodor.snap.ScanbotSDK
import norravio.android.docscanner.Injection
import norravio.android.docscanner.R
import norravio.android.docscanner.ui.base.BaseActivity

class DocumentsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents)

        // After recreation the fragment manager restores the fragment itself, so looking it up
        // first avoids adding a second copy.
        val fragment = supportFragmentManager.findFragmentById(R.id.contentFrame) ?: run {
            DocumentsFragment().also {
                supportFragmentManager.beginTransaction()
                        .add(R.id.contentFrame, it)
                        .commit()
            }
        }

        val sdk = ScanbotSDK(this)
        // The cast expects the fragment in contentFrame to implement DocumentsContract.View; any
        // other fragment there throws ClassCastException.
        DocumentsPresenter(fragment as DocumentsContract.View,
                Injection.provideSchedulerProvider(),
                Injection.provideDocumentRepository(this),
                Injection.provideUserInfoRepository(this),
                sdk.documentDraftExtractor(),
                sdk.documentProcessor())
    }

    companion object {
        fun makeIntent(context: Context): Intent {
            return Intent(context, DocumentsActivity::class.java)
        }
    }

}
