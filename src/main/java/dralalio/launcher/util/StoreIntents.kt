package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The intent that shows the store page of [packageName]; the store app (com.android.vending)
 * handles it when installed.
 */
fun createLauncherIntent(context: Context, packageName: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
