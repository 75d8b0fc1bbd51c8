/*
 * Adapts a Kotlin function into a View.OnClickListener, passing each clicked view to it.
 */
package dralalio.launcher.stream

import android.view.View

class ClickDelegate(private val callback: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        return callback(v)
    }
}
