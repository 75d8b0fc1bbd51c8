/*
 * Declares the hooks a MaterialDialog hands off to a pluggable behavior: picking a theme resource
 * from the dark flag, building the root view and finding its DialogLayout, sizing the window with
 * an optional maximum width, painting the background with a corner radius, and reacting before
 * show, after show and on dismiss.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.main.DialogLayout

interface DialogBehavior {

  fun getThemeRes(
    isDark: Boolean
  ): Int

  fun createView(
    context: Context,
    window: Window,
    layoutInflater: LayoutInflater,
    dialog: MaterialDialog
  ): ViewGroup

  /**
   * Finds the DialogLayout inside a root view made by createView.
   */
  fun getDialogLayout(
    rootView: ViewGroup
  ): DialogLayout

  fun onPreShow(
    dialog: MaterialDialog
  )

  fun setWindowConstraints(
    context: Context,
    window: Window,
    dialogLayout: DialogLayout,
    maxWidth: Int?
  )

  fun setBackgroundColor(
    dialogLayout: DialogLayout,
    color: Int,
    cornerRadius: Float
  )

  fun onDismiss(): Boolean

  fun onPostShow(
    dialog: MaterialDialog
  )

}
