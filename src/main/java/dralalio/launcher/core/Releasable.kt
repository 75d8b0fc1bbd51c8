/*
 * Contract for objects that free their resources when released.
 */
package dralalio.launcher.core

interface Releasable {
    fun release(): Unit
}
