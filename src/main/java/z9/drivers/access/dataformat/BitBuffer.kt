/*
 * Wraps a bit pattern kept as text, such as 11000000111001, and compares by value.
 */
package z9.drivers.access.dataformat

data class BitBuffer(val bits: String)
