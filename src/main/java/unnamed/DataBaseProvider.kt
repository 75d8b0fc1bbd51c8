package unnamed

import android.content.Context
import androidx.room.Room
import dralalio.launcher.savesystem.sql.DataBase

/**
 * Holds the DataBase of the application.
 */
object DataBaseProvider {
    @Volatile
    private var instance: DataBase? = null

    /** One database per application (a process has one; each Robolectric test has its own). */
    fun getInstance(context: Context): DataBase {
        val application = context.applicationContext
        // Fast path without the lock; a different application context never reuses this instance
        // and builds its own.
        instance?.takeIf { it.context === application }?.let { return it }
        // Checked again under the lock so two threads never build two databases for one
        // application.
        return synchronized(this) {
            instance?.takeIf { it.context === application }
                ?: Room.databaseBuilder(application, DataBase::class.java, "launcher.db")
                    .build()
                    .also {
                        // Set before publishing, so a reader of instance always sees its owning
                        // application.
                        it.context = application
                        instance = it
                    }
        }
    }
}
