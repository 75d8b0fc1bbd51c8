package dralalio.launcher.savesystem

/** An app record could not be built (no label or no icon). */
class EntityException(message: String) : Exception(message)
