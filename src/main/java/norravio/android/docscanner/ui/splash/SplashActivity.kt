/*
 * Splash screen that sets up Crashlytics through Fabric, shows its layout, and after a one-second
 * background wait opens the documents list and finishes itself.
 */
package norravio.android.docscanner.ui.splash

import android.os.AsyncTask
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import java.lang.ref.WeakReference
import norravio.android.docscanner.R
import norravio.android.docscanner.ui.base.BaseActivity
import norravio.android.docscanner.ui.documents.DocumentsActivity

class SplashActivity : BaseActivity() {

    private var mSplashTask: SplashTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning here restarts the one-second delay: the earlier task
        // is cancelled and does not open the list a second time.
        mSplashTask?.cancel(true)
        mSplashTask = SplashTask(this).apply { execute() }
    }

    private fun showMainUi() {
        startActivity(DocumentsActivity.makeIntent(this))
        // Finishing removes the splash, so Back from the list does not return here.
        finish()
    }

    private class SplashTask(activity: SplashActivity) : AsyncTask<Void, Void, Void>() {

        /**
         * Held weakly so the sleeping task does not keep a destroyed activity alive; if it is
         * gone, nothing opens.
         */
        private val mReference: WeakReference<SplashActivity>

        init {
            mReference = WeakReference(activity)
        }

        override fun doInBackground(vararg params: Void): Void? {
            try {
                // cancel(true) interrupts this sleep; the exception is swallowed and the task
                // returns early.
                Thread.sleep(1000)
            } catch (ignore: Exception) { }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            val activity = mReference.get()
            activity?.showMainUi()
        }
    }
}
