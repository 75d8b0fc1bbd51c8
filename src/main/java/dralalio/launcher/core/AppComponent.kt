/*
 * Builds the launcher's shared objects from the dependencies handed in, and serves as a coroutine
 * scope on the main thread. Fields are created eagerly in declaration order, and some receive this
 * component itself, so anything that reads another field during construction must be declared
 * after it. Objects registered through addReleasable are released in the order they were added,
 * and only then is the database shut down.
 */
package dralalio.launcher.core

import dralalio.launcher.backend.model.common.serializersModule
import dralalio.launcher.icon.IconCache
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.FontManager
import dralalio.launcher.util.SimilarLettersSetting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import unnamed.CacheHelper
import unnamed.IconSource
import unnamed.JobRunner
import unnamed.PendingStore
import unnamed.RetryListener
import unnamed.SharedState
import unnamed.UserCache
import unnamed.UserHelper

open class AppComponent(m: LauncherComponent.Dependencies): CoroutineScope, Releasable {
    /**
     * A getter, so the context is rebuilt on each read; it reads scopeHolder, which is set before
     * any field that receives this component.
     */
    override val coroutineContext get() = Dispatchers.Main + scopeHolder.scope

    private val releasableList = mutableListOf<Releasable>()

    fun addReleasable(v: Releasable) {
        releasableList.add(v)
    }

    val similarLettersSetting = SimilarLettersSetting(m)

    private val scopeHolder      = CoroutineScopeHolder()
    final val appContext                 = m.context
    final val database                   = m.database
    final val preferences                = m.preferences
    final val remoteConfig         = m.remoteConfig
    final val cacheHelper            = CacheHelper()
    final val json                     = Json { serializersModule = dralalio.launcher.backend.model.common.serializersModule }
    final val retryListener      = RetryListener(appContext, this)
    final val pendingStore       = PendingStore()
    final val sharedState                = SharedState()
    final val fontManager           = FontManager(appContext, preferences)
    final val jobs                   = JobRunner(m, this)
    final val favoritesLayoutMetrics = FavoritesLayoutMetrics(m)
    final val iconSource                = IconSource.create(appContext)
    final val iconCache              = IconCache(m, iconSource)
    final val iconLoader               = IconLoader(m, UserHelper())
    /**
     * Holds the same object as appContext, since both read m.context.
     */
    final val context                  = m.context
    final val dbInfo                   = m.stateSnapshot
    final val userCache                = UserCache(appContext)

    override fun release() {
        releasableList.forEach {
            it.release()
        }
        // Runs after every registered release, so the database is the last thing shut down.
        database.shutdown()
    }
}
