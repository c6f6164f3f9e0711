/*
 * Builds a one-screen layout in code with a text field, a button and a result line. A click calls
 * PairingClient.register on a new thread and shows one of two fixed texts, chosen by the boolean
 * it returns.
 */
package bg.talvivio.calls

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = EditText(this).apply { hint = "\u041a\u043e\u0434" }
        val result = TextView(this)
        val button = Button(this).apply { text = "\u0421\u0434\u0432\u043e\u0438" }
        button.setOnClickListener {
            // The text is read here on the UI thread, before the worker starts, because the worker
            // touches views only through runOnUiThread.
            val typed = code.text.toString()
            Thread {
                val paired = PairingClient.register(this, typed)
                runOnUiThread { result.text = if (paired) "\u0421\u0434\u0432\u043e\u0435\u043d\u043e." else "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u043d\u043e." }
            }.start()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // This add order fixes child indices 0, 1 and 2, and AppTest finds the field, button
            // and result by those indices.
            listOf(code, button, result).forEach(::addView)
        })
    }
}
