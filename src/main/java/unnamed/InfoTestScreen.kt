package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** A test mode listing one of each onboarding prompt, to check how they look. */
class InfoTestScreen(launcher: LauncherComponent) : HomeScreenMode(launcher, 13) {

    /**
     * Eleven rows: types 1 to 12 without 7.
     */
    override suspend fun updateHSIListAndScrollbarAsync() {
        // Type 7 is no prompt (its construction throws), so it is left out.
        setItems((1..12).filter { it != 7 }.map { OnboardingPromptItem(launcher, null, it) })
    }

    override fun getTitle(): CharSequence? = context.getString(R.string.homeact_info_test_title)
}
