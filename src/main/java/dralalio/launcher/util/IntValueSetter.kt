/*
 * LiveData of Int whose setValue calls are routed through setIntValue to the base setter.
 */
package dralalio.launcher.util

import androidx.lifecycle.MutableLiveData

class IntValueSetter : MutableLiveData<Int>() {
	
	override fun setValue(value: Int) {
		setIntValue(value)
	}
	
	fun setIntValue(value: Int) {
		super.setValue(value)
	}
	
}
