package unnamed

import android.appwidget.AppWidgetManager
import android.view.View
import dralalio.launcher.core.LauncherComponent

/**
 * The widget slot of the home screen holding [widget]: the widget's own view, sized to the
 * list's width once the row is laid out. In the edit screen a long press takes the widget away.
 */
class WidgetAdapterItem(launcher: LauncherComponent, private val widget: WidgetTile) : AdapterItem(launcher, 14) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.WidgetViewHolder)
        // A recycled holder may still show an earlier widget's view, so the frame is emptied
        // first.
        holder.frame.removeAllViews()
        // Without provider info the slot is left empty and nothing is sized.
        val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widget.widgetId) ?: return
        widget.updateFromProviderInfo(info)
        val hostView = launcher.widgetManager.widgetHost.createView(context, widget.widgetId, info)
        holder.frame.addView(hostView)
        // The new view has no size yet: its first layout sizes it.
        widget.lastWidth = 0
        // A new width (the first layout, or a rotation) sizes the widget again.
        holder.frame.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                // Once the frame is rebound to another view, the listener removes itself rather
                // than size a stale widget.
                if (hostView.parent !== holder.frame) {
                    v.removeOnLayoutChangeListener(this)
                    return
                }
                // Force a resize only when the width differs from the last layout's. The reset to
                // 0 above makes a real first width count as a change.
                val force = widget.lastWidth != v.width
                widget.lastWidth = v.width
                widget.updateWidgetSize(v, hostView, force)
            }
        })
    }

    override fun onLongClick(holder: TileAdapter.BaseTileViewHolder, view: View): Boolean {
        // Outside the edit screen the long press is not consumed.
        if (launcher.layoutManager.modeId != 6) return false
        launcher.widgetManager.removeWidget()
        return true
    }

    override fun isSameAs(other: AdapterItem): Boolean = other is WidgetAdapterItem && other.widget == widget
}
