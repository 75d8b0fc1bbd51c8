// Stand-in for Firebase Remote Config, which no registry here serves. It never reaches a network:
// it holds the defaults that the app sets and answers reads from them, like the real one does before
// a fetch (a key without a default reads as 0 or "").
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, Any>()

    fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> {
        // This merges into earlier defaults; Firebase replaces them.
        synchronized(defaults) { defaults.putAll(values) }
        return Tasks.forResult(null)
    }

    fun getLong(key: String): Long =
        when (val value = synchronized(defaults) { defaults[key] }) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }

    fun getString(key: String): String = synchronized(defaults) { defaults[key] }?.toString() ?: ""

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
