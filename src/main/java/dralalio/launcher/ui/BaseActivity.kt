package dralalio.launcher.ui

/**
 * The base of the home screen: the immersive status bar and the top scrim of [ImmersiveActivity].
 */
typealias BaseActivity = ImmersiveActivity
