// Stand-in for Doordeck's token library.
package com.doordeck.token.exception

class IllegalTokenException(message: String) : Exception(message)
