/*
 * Kotlin == equality: two nulls are equal, one null against a value is not, and otherwise equals
 * decides.
 */
package z9.util

object NullSafe {
    fun equals(a: Any?, b: Any?): Boolean = a == b
}
