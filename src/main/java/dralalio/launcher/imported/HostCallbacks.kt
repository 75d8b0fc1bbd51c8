package dralalio.launcher.imported

import dralalio.launcher.core.LauncherHost

/**
 * Callbacks that the launcher host hands to its parts.
 */
class HostCallbacks(val host: LauncherHost)
