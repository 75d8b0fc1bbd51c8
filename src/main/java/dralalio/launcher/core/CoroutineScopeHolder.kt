/*
 * Holds a SupervisorJob, so one failing child job does not cancel the others.
 */
package dralalio.launcher.core

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

class CoroutineScopeHolder {
    val scope: CompletableJob = SupervisorJob()
}
