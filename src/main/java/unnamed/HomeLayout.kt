package unnamed

import dralalio.launcher.core.LauncherComponent

/** The layout of the home page: its grid. */
class HomeLayout(launcher: LauncherComponent) {

    class Page(val grid: Any)

    /**
     * The row count is read from the preferences when the layout is built.
     */
    val page = Page(GridConfig(launcher.preferences))
}
