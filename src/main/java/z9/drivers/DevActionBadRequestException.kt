/*
 * Exception whose message present returns as the printed result instead of rethrowing it.
 */
package z9.drivers

class DevActionBadRequestException(message: String) : Exception(message)
