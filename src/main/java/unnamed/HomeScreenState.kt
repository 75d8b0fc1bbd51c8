package unnamed

import dralalio.launcher.core.LauncherComponent

/** The mode the home list is in before its first real mode is entered: no rows. */
class HomeScreenState(launcher: LauncherComponent) : HomeScreenMode(launcher, -1, emptyArray())
