// Stand-in for the Sesame search integration library, which no registry here serves. It shows the
// integration dialog that the app configures; with no Sesame app behind it, both buttons close it.
package ninja.sesame.lib.bridge.v1

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater

object SesameFrontend {

    private var layoutRes = 0
    private var positiveId = 0
    private var negativeId = 0

    @JvmStatic
    fun setIntegrationDialog(context: Context, layoutRes: Int, positiveId: Int, negativeId: Int) {
        this.layoutRes = layoutRes
        this.positiveId = positiveId
        this.negativeId = negativeId
    }

    @JvmStatic
    fun showIntegrationDialog(activity: Activity) {
        val view = LayoutInflater.from(activity).inflate(layoutRes, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<android.view.View>(positiveId)?.setOnClickListener { dialog.dismiss() }
        view.findViewById<android.view.View>(negativeId)?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
