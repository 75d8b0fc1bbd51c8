package dralalio.launcher.settings

import dralalio.launcher.core.LauncherAppComponent

/**
 * Tells the screens that follow the theme to restyle themselves after a change that keeps the
 * palette (dark text, black theme, font, icon size): the current palette is sent to them again.
 */
class ThemeNotifier(private val component: LauncherAppComponent) {

    fun refresh() {
        val manager = component.themeManager
        manager.themeData.value = manager.currentTheme
    }
}
