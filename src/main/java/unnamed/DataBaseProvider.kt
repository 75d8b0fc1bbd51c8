package unnamed

import android.content.Context
import androidx.room.Room
import dralalio.launcher.savesystem.sql.DataBase

/**
 * Holds the one DataBase of the process.
 */
object DataBaseProvider {
    @Volatile
    private var instance: DataBase? = null

    fun getInstance(context: Context): DataBase =
        instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, DataBase::class.java, "launcher.db")
                .build()
                .also {
                    it.context = context.applicationContext
                    instance = it
                }
        }
}
