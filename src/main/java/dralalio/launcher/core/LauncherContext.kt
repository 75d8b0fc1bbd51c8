package dralalio.launcher.core

/** The component handed to list rows and screens. */
typealias LauncherContext = LauncherComponent
