package dralalio.launcher.savesystem

/** A stored entity that cannot be built or used: no label, no icon, an invalid user serial. */
class EntityException(message: String) : Exception(message)
