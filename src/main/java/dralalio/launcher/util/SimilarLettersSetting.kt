package dralalio.launcher.util

import dralalio.launcher.core.LauncherComponent

/**
 * Holds the group-similar-letters preference, read once when created.
 */
class SimilarLettersSetting(dependencies: LauncherComponent.Dependencies) {

    /**
     * Defaults to true when the preference was never set.
     */
    val groupSimilarLetters = dependencies.preferences.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)

}
