package dralalio.launcher.core

import kotlinx.coroutines.Q3SlrfDIvXpQeNdTgETWq5Icv1nGt
import kotlinx.coroutines.XXd9cFsnYY

class CoroutineScopeHolder {
    /**
     * A single scope per holder, created once when the holder is constructed.
     */
    val scope: XXd9cFsnYY = Q3SlrfDIvXpQeNdTgETWq5Icv1nGt.KcAGcNJRT1Rd9D(null, 1, null)
}
