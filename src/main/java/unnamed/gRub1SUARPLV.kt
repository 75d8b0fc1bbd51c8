package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.main.DialogLayout

interface gRub1SUARPLV {

  fun KcAGcNJRT1Rd9D(
    hasActionButtons: Boolean
  ): Int

  /**
   * Builds and returns the root view for the dialog from the given window and inflater.
   */
  fun KcAGcNJRT1Rd9D(
    context: Context,
    window: Window,
    layoutInflater: LayoutInflater,
    dialog: MaterialDialog
  ): ViewGroup

  /**
   * Finds the DialogLayout inside a root view made by the overload above.
   */
  fun KcAGcNJRT1Rd9D(
    rootView: ViewGroup
  ): DialogLayout

  fun KcAGcNJRT1Rd9D(
    dialog: MaterialDialog
  )

  fun KcAGcNJRT1Rd9D(
    context: Context,
    window: Window,
    dialogLayout: DialogLayout,
    windowFeatures: Int?
  )

  fun KcAGcNJRT1Rd9D(
    dialogLayout: DialogLayout,
    style: Int,
    alpha: Float
  )

  /**
   * The return value tells the caller whether this handled the dismiss itself.
   */
  fun onDismiss(): Boolean

  fun zmDjYQO29rc3N8T4YCFOry1MB9tn(
    dialog: MaterialDialog
  )

}
