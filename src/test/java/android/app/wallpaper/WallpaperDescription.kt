package android.app.wallpaper

/**
 * Test support only: Robolectric 4.18.1's wallpaper shadow names this API 36 class, which the
 * SDK 35 framework jar lacks; without it no WallpaperManager can be made under SDK 35.
 */
class WallpaperDescription
