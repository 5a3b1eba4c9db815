// Stand-in for Doordeck's token library.
package com.doordeck.token

import com.doordeck.token.dto.UnlockRequest
import com.doordeck.token.exception.IllegalTokenException
import com.doordeck.token.verfiers.CertificateChainVerifier
import com.doordeck.token.verfiers.JwtClaimVerifier
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory
import com.nimbusds.jose.util.X509CertChainUtils
import com.nimbusds.jwt.SignedJWT
import java.util.Date
import java.util.UUID

/** Remembers the jti values it has seen until their tokens expire. */
class JtiCache {
    private val expiries = HashMap<String, Date>()

    @Synchronized
    fun add(jti: String, expiry: Date): Boolean {
        val now = Date()
        expiries.values.removeIf { it.before(now) }
        return expiries.putIfAbsent(jti, expiry) == null
    }
}

class UnlockTokenProcessor(
    private val chainVerifier: CertificateChainVerifier,
    private val claimVerifiers: List<JwtClaimVerifier>
) {
    fun process(jwt: String): UnlockRequest {
        val jws = SignedJWT.parse(jwt)
        val chain = X509CertChainUtils.parse(jws.header.x509CertChain.orEmpty())
        if (chain.isEmpty()) throw IllegalTokenException("No x5c")
        chainVerifier.verify(chain)
        val verifierFactory = DefaultJWSVerifierFactory()
        if (!runCatching { jws.verify(verifierFactory.createJWSVerifier(jws.header, chain[0].publicKey)) }.getOrDefault(false))
            throw IllegalTokenException("Invalid signature")
        val claims = jws.jwtClaimsSet
        claimVerifiers.forEach { it.verify(claims) }
        return UnlockRequest(UUID.fromString(claims.subject), UUID.fromString(claims.issuer))
    }
}
