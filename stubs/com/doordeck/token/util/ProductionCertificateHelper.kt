// Stand-in for Doordeck's token library.
package com.doordeck.token.util

import java.security.cert.CertificateFactory
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

object ProductionCertificateHelper {
    fun rootTrustAnchor(bytes: ByteArray): TrustAnchor =
        TrustAnchor(CertificateFactory.getInstance("X.509").generateCertificate(bytes.inputStream()) as X509Certificate, null)
}
