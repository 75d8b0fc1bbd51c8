package dralalio.launcher.util

class IntValueSetter : ValueSetter() {
	
	override fun setValue(value: Any) {
		// Any Number is accepted and truncated to an Int, so 2.9 is stored as 2; anything that
		// isn't a Number throws ClassCastException.
		setIntValue((value as Number).toInt())
	}
	
	fun setIntValue(value: Int) {
		super.setValue(value)
	}
	
}
