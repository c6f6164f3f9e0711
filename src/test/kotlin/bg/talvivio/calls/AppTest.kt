/*
 * Runs the app under Robolectric against the test pairing server. One test drives the screen by
 * view index. The other checks that queued and scheduled jobs post the token issued at
 * registration. The test keystore provider is registered in init so that encrypted preferences can
 * create their master key.
 */
package bg.talvivio.calls

import android.view.ViewGroup
import android.widget.TextView
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppTest {
    init {
        Security.addProvider(AndroidKeyStore)
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), and drains the main looper each time so
     * posted runOnUiThread blocks run. On timeout it returns quietly and leaves the caller's
     * assert to fail.
     */
    private fun waitFor(done: () -> Boolean) = repeat(500) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(20)
    }

    @Test
    fun pairsThroughTheScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val result = views.getChildAt(2) as TextView
        // The first case is a freshly issued code, padded with spaces and lowercased, and
        // registration is expected to accept it. The second is a code that was never issued and is
        // expected to fail.
        for ((code, shown) in listOf(" ${PairingServer.issueCode().lowercase()} " to "\u0421\u0434\u0432\u043e\u0435\u043d\u043e.", "NEVERISSUED" to "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u043d\u043e.")) {
            (views.getChildAt(0) as TextView).text = code
            views.getChildAt(1).performClick()
            waitFor { result.text == shown }
            assertEquals(shown, result.text)
        }
    }

    @Test
    fun syncJobsPostTheStoredToken() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(null, SyncScheduler.storedToken(context))
        SyncScheduler.enqueue(context)
        assertTrue(PairingClient.register(context, PairingServer.issueCode()))
        val token = SyncScheduler.storedToken(context)
        // Only calls carrying this test's token are counted, in the order the server recorded
        // them.
        val posted = { PairingServer.calls.filter { it.second == token }.map { it.first } }
        waitFor { posted().size == 3 }
        assertEquals(listOf("sync", "reconciliation", "heartbeat"), posted())
        // Every call recorded so far, from either test, must carry a token the server issued.
        assertTrue(PairingServer.calls.all { it.second in PairingServer.tokens })
    }
}
