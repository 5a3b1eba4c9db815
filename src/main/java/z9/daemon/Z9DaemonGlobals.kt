/*
 * Empty type; present builds a fresh instance for every onPresentCred call.
 */
package z9.daemon

class Z9DaemonGlobals
