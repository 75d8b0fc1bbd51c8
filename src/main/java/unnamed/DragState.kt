package unnamed

import androidx.lifecycle.MutableLiveData

/** A row being dragged: whether its drag label is shown, and whether the drop launched it. */
class DragState {
    /**
     * Both start false, so before any drag the label is hidden and nothing is launched.
     */
    val visible = MutableLiveData<Boolean>(false)
    val launched = MutableLiveData<Boolean>(false)
}
