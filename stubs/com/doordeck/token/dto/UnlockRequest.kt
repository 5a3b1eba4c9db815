// Stand-in for Doordeck's token library.
package com.doordeck.token.dto

import java.util.UUID

data class UnlockRequest(private val deviceId: UUID, private val userId: UUID) {
    fun deviceId() = deviceId
    fun userId() = userId
}
