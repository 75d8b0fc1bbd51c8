package unnamed

import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.LauncherUtils
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/**
 * The launcher's background work: the shared thread pool, and the component's scope for jobs.
 */
class JobRunner(dependencies: LauncherComponent.Dependencies, val scope: AppComponent) {

    val database = dependencies.database

    /**
     * Every runner returns the same shared executor.
     */
    fun backgroundExecutor(): Executor = LauncherUtils.backgroundExecutor

    /**
     * Reading the pool's size also makes sure the shared pool exists before the first job.
     */
    fun maxPoolSize(): Int = (backgroundExecutor() as ThreadPoolExecutor).maximumPoolSize
}
