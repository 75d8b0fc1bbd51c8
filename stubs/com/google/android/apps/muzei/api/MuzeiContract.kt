// Stand-in for the Muzei live wallpaper API, which no registry here serves. It offers only the call
// the launcher makes: the current artwork as a bitmap, read from the Muzei app's artwork provider,
// or null when that app is not there or gives nothing.
package com.google.android.apps.muzei.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

object MuzeiContract {
    object Artwork {
        private val CONTENT_URI: Uri = Uri.parse("content://com.google.android.apps.muzei/artwork")

        @JvmStatic
        fun getCurrentArtworkBitmap(context: Context): Bitmap? = try {
            context.contentResolver.openInputStream(CONTENT_URI)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }
}
