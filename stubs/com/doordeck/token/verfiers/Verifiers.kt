// Stand-in for Doordeck's token library.
package com.doordeck.token.verfiers

import com.doordeck.token.JtiCache
import com.doordeck.token.exception.IllegalTokenException
import com.nimbusds.jwt.JWTClaimsSet
import java.security.GeneralSecurityException
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import java.util.UUID

class CertificateChainVerifier(private val trustAnchors: Set<TrustAnchor>) {
    fun verify(chain: List<X509Certificate>) {
        try {
            val parameters = PKIXParameters(trustAnchors).apply { isRevocationEnabled = false }
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(chain), parameters)
        } catch (e: GeneralSecurityException) {
            throw IllegalTokenException("Certificate chain not trusted: ${e.message}")
        }
    }
}

fun interface JwtClaimVerifier {
    fun verify(claims: JWTClaimsSet)
}

abstract class ClaimCheck(private val message: String, private val passes: (JWTClaimsSet) -> Boolean) : JwtClaimVerifier {
    override fun verify(claims: JWTClaimsSet) {
        if (!passes(claims)) throw IllegalTokenException("$message: $claims")
    }
}

private fun isUuid(value: String?) = runCatching { UUID.fromString(value) }.isSuccess

class IssuerVerifier : ClaimCheck("iss is not a user id", { isUuid(it.issuer) })

class SubjectVerifier : ClaimCheck("sub is not a device id", { isUuid(it.subject) })

class TimestampVerifier : ClaimCheck("exp missing or passed, or nbf or iat in the future", {
    val now = Date()
    it.expirationTime?.after(now) == true && it.notBeforeTime?.after(now) != true && it.issueTime?.after(now) != true
})

class UnlockOperationVerifier : ClaimCheck("operation is not an unlock", {
    it.getJSONObjectClaim("operation") == mapOf("type" to "MUTATE_LOCK", "locked" to false)
})

class SuperfluousClaimVerifier : ClaimCheck("Superfluous claims", {
    (it.claims.keys - setOf("iss", "sub", "iat", "nbf", "exp", "jti", "operation")).isEmpty()
})

class JtiVerifier(jtiCache: JtiCache) : ClaimCheck("jti missing or already used", {
    it.jwtid != null && jtiCache.add(it.jwtid, it.expirationTime)
})
