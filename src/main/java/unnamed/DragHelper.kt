package unnamed

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import dralalio.launcher.core.LauncherComponent

/** The label shown at the top of the home screen while a row is dragged. */
class DragHelper(launcher: LauncherComponent, private val root: ViewGroup) {

    private val label = TextView(root.context).apply {
        gravity = Gravity.CENTER
        // 16dp of padding; at density 2.0 that is 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        // The top padding adds the layout's top inset, so the text sits below it.
        setPadding(pad, launcher.favoritesLayoutMetrics.topInset + pad, pad, pad)
        // Hidden until setVisible(true).
        visibility = View.GONE
    }

    init {
        root.addView(label, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    fun showLabel(text: CharSequence) {
        label.text = text
    }

    /** A null value (no drag yet) hides the label. */
    fun setVisible(visible: Boolean?) {
        label.visibility = if (visible == true) View.VISIBLE else View.GONE
    }

    /** A dragged row that was launched takes its label with it. */
    fun setLaunched(launched: Boolean?) {
        // Only hides; a false or null value leaves visibility to setVisible.
        if (launched == true) label.visibility = View.GONE
    }

    fun destroy() {
        // The label was added to root in init, so it stays on screen unless removed here.
        root.removeView(label)
    }
}
