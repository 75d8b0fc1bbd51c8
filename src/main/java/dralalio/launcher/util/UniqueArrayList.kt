/*
 * List that keeps each element at most once, checked with contains, so every add is linear in the
 * list's size. Bulk adds funnel through the single-element add, and the replacing methods throw.
 */
package dralalio.launcher.util

import java.util.function.UnaryOperator

// ArrayList that ignores duplicate elements and does not allow replacing them
class UniqueArrayList<E>: ArrayList<E> {
	
	constructor(): super()
	
	constructor(initialCapacity: Int): super(initialCapacity)
	
	override fun removeAt(index: Int): E {
		return super.removeAt(index)
	}
	
	override val size: Int
		get() {
			return super.size
		}
	
	override fun add(index: Int, element: E) {
		// A duplicate at any index is dropped silently, leaving the list unchanged.
		if (contains(element)) return
		
		return super.add(index, element)
	}
	
	override fun add(element: E): Boolean {
		if (contains(element)) return false
		
		return super.add(element)
	}
	
	override fun set(index: Int, element: E): E {
		throw java.lang.UnsupportedOperationException()
	}
	
	override fun addAll(index: Int, elements: Collection<E>): Boolean {
		throw java.lang.UnsupportedOperationException()
	}
	
	override fun addAll(elements: Collection<E>): Boolean {
		var modified = false
		// Duplicates within elements are filtered too, since each goes through add; the result is
		// true if any element was appended.
		for (element: E in elements) {
			if (add(element)) {
				modified = true
			}
		}
		
		return modified
	}
	
	override fun replaceAll(unaryOperator: UnaryOperator<E>) {
		throw java.lang.UnsupportedOperationException()
	}
	
}
