package dralalio.launcher.savesystem

/** A change to the saved launcher items. */
class SaveChange {
    /** What the change does to an item: add it, or remove it by hiding, disabling or deleting it. */
    enum class SaveAction { ADD, REMOVE_HIDE, REMOVE_DISABLE, REMOVE_DELETE }
}
