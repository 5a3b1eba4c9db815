/*
 * Empty type that onPresentCred takes, possibly null, as its keystore configuration.
 */
package z9.config

class KeystoreConfig
