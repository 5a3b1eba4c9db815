/*
 * Casts after Hibernate.unproxy, so a lazy proxy yields its loaded entity; a class that doesn't
 * match throws ClassCastException.
 */
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    fun <T> proxySafeCast(obj: Any?, clazz: Class<T>): T = clazz.cast(Hibernate.unproxy(obj))
}
