/*
 * Unchecked error naming an unmatched case label; a null Int label prints as null.
 */
package dralalio.launcher.util

class SwitchCaseException(private val caseLabel: String?) : RuntimeException() {
	
	constructor(caseValue: Int?): this(caseValue?.toString())
	
	override val message: String
		get() = "switch default type error: case $caseLabel"
	
}
