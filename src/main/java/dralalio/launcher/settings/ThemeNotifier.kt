package dralalio.launcher.settings

import dralalio.launcher.core.LauncherComponent

/**
 * Tells the screens that follow the theme to restyle themselves after a change that keeps the
 * palette (dark text, black theme, font, icon size): the current palette is sent to them again,
 * and the home screen is built anew (message 27), so its rows take the new font and icon size.
 */
class ThemeNotifier(private val component: LauncherComponent) {

    fun refresh() {
        val manager = component.themeManager
        // Setting the current palette again still notifies every observer, because LiveData does
        // not compare values. setValue must run on the main thread.
        manager.themeData.value = manager.currentTheme
        component.messages.post(27)
    }
}
