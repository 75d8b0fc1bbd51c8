/*
 * Maps an integer index to a details key string; several indices share one key, and any unlisted
 * index returns null.
 */
package unnamed

object DetailsKeys {

  fun getDetailsKey(index: Int): String? {
    return when (index) {
      1 -> "details_mu_bl_add"
      2 -> "details_mu_bl_remove"
      3 -> "details_default_clock"
      14, 15 -> "details_blacklist_add"
      4 -> "details_blacklist_remove"
      // Indices 5, 6 and 9 all give the favorites-add key, so a key cannot be traced back to a
      // single index.
      5 -> "details_favorites_add"
      7 -> "details_favorites_remove"
      6 -> "details_favorites_add"
      10 -> "details_media_expanded"
      11 -> "details_rename"
      12 -> "details_edit_icon"
      17 -> "details_uninstall"
      9 -> "details_favorites_add"
      else -> null
    }
  }

}
