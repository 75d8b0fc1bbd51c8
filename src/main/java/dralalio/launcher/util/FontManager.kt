/*
 * Keeps one user-chosen font file in the app's files directory and its display name in shared
 * preferences. A Typeface is loaded into a cache at construction and after every install or reset,
 * and the getters read that cache. installFont first reads the name and size from the content
 * provider, then copies the stream to a temporary file and checks that it loads. Only then does it
 * swap that file in for the current font, keeping the old file aside until the swap succeeds, and
 * finally saves the name and reloads the cache.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import dralalio.launcher.R
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use

class FontManager(
        private val context: Context,
        private val preferences: SharedPreferences
) {
    companion object {
        private const val KEY_CUSTOM_FONT_NAME = "dralalio.launcher.key.CUSTOM_FONT_NAME"
        /**
         * Byte limit on the size reported by the provider: a font reported as 70,000,000 bytes is
         * rejected before anything is copied.
         */
        private const val MAX_FONT_SIZE = 64000000L
    }

    /**
     * Null when there is no font file or it failed to load; only reloadTypeface changes it.
     */
    private var customTypeface: Typeface? = null

    init {
        reloadTypeface()
    }

    /**
     * A missing file, an exception from createFromFile, or a result identical to Typeface.DEFAULT
     * all count as a failed load and give null.
     */
    private fun loadTypeface(file: File) = if (file.exists()) {
        try {
            val typeface = Typeface.createFromFile(file)
            if (typeface !== Typeface.DEFAULT) {
                typeface
            } else null
        } catch (e: RuntimeException) {
            // Could not load custom font.
            null
        }
    } else null

    private fun reloadTypeface() {
        customTypeface = loadTypeface(launcherFontFile)
    }

    private val launcherFontFile: File
        get() = File(context.filesDir, "launcher_font.ttf")

    fun getTypeface(): Typeface? {
        return customTypeface
    }

    /**
     * This checks the stored name, not the file, so the empty name saved for blank display names
     * still counts as a custom font.
     */
    fun hasCustomFont(): Boolean {
        return null != preferences.getString(KEY_CUSTOM_FONT_NAME, null)
    }

    fun getTypefaceOrDefault(): Typeface {
        return customTypeface ?: Typeface.DEFAULT
    }

    /**
     * If no name is stored, the default resource is used; an empty stored name falls through to
     * the fallback resource.
     */
    fun getFontName(): String {
        var fontName = preferences.getString(KEY_CUSTOM_FONT_NAME, null)
        if (fontName == null) {
            fontName = context.getString(R.string.font_name_default)
        }

        if (fontName!!.isEmpty()) {
            fontName = context.getString(R.string.font_name_fallback)
        }
        return fontName!!
    }

    fun createPickFontIntent() = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")

    fun installFont(uri: Uri): Boolean {
        val info = readFontInfo(uri) ?: return false

        if (info.size > MAX_FONT_SIZE)
            return false

        val tempFile = File(context.filesDir, "launcher_font_tmp.ttf")

        val inputStream = context.contentResolver.openInputStream(uri)
        if (inputStream != null) {
            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            // The new file is checked before the current font is touched, so a file that will not
            // load never replaces a working one.
            if (null == loadTypeface(tempFile)) {
                tempFile.delete()
                return false
            }

            // The current file is renamed aside rather than deleted so it can be restored if the
            // swap fails.
            var oldFile: File? = null
            if (launcherFontFile.exists()) {
                oldFile = File(launcherFontFile.parent, "launcher_font_old.ttf")
                if (!launcherFontFile.renameTo(oldFile))
                    oldFile = null
            }

            if (!tempFile.renameTo(launcherFontFile)) {
                oldFile?.renameTo(launcherFontFile)
                tempFile.delete()
                return false
            }

            oldFile?.delete()

            // The name and cache are updated only after the file is in place.
            saveFontName(info.name)
            reloadTypeface()
            return true
        } else {
            return false
        }
    }

    private fun saveFontName(name: String?) {
        // A null or blank name is stored as an empty string rather than removed, which keeps
        // hasCustomFont true.
        val storedName: String = if (name == null || name.isBlank()) {
            // Store empty
            ""
        } else {
            stripExtension(name)
        }
        preferences.edit().putString(KEY_CUSTOM_FONT_NAME, storedName).apply()
    }

    class FontInfo(val name: String?, val size: Long)

    private fun readFontInfo(uri: Uri): FontInfo? {
        try {
            // The query passes a null projection, and only the first row's display name and size
            // are read.
            val cursor = context.contentResolver.query(uri, null, null, null, null)
                    ?: return null
            return cursor.use { cursor1 ->
                if (cursor1.moveToFirst()) {
                    val name = cursor1.getString(cursor1.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    val size = cursor1.getLong(cursor1.getColumnIndex(OpenableColumns.SIZE))
                    FontInfo(name, size)
                } else null
            }
        } catch (e: SecurityException) {
            // A permission failure returns null without being reported; every other exception is
            // reported first.
            return null
        } catch (e: Exception) {
            e.report()
            return null
        }
    }

    fun resetFont() {
        // Putting null removes the key, so hasCustomFont becomes false; the reload then finds no
        // file and clears the cache.
        preferences.edit().putString(KEY_CUSTOM_FONT_NAME, null).apply()
        launcherFontFile.delete()
        reloadTypeface()
    }

    /**
     * Cuts at the first dot, so "My.Font.ttf" becomes "My".
     */
    private fun stripExtension(name: String): String {
        return if (name.contains('.')) {
            name.substring(0, name.indexOf('.'))
        } else {
            name
        }
    }
}
