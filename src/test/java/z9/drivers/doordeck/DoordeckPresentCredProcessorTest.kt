/*
 * Runs DoordeckPresentCredProcessor end to end. Tokens are signed with a leaf key, and the leaf's
 * certificate, issued by a generated root, travels in the x5c header. Each call opens a session,
 * may run one native update, presents the token at a Dev found by uuid and then rolls back. Each
 * test asserts on a substring of the returned text.
 */
package z9.drivers.doordeck

import com.doordeck.token.JtiCache
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.util.Base64
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Date
import java.util.UUID
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.db.DbFacade
import z9.om.cred.CredTechnology
import z9.om.cred.CredTechnology.DOORDECK
import z9.om.dev.Dev
import z9.om.dev.actions.PresentCredDevActionParams
import z9.platform.present
import z9.platform.sessionFactory

const val READER = "e0000000-0000-4000-8000-000000000003"
const val USER = "a0000000-0000-4000-8000-00000000000a"

val rootKey = KeyPairGenerator.getInstance("RSA").genKeyPair()
val leafKey = KeyPairGenerator.getInstance("RSA").genKeyPair()

/**
 * The issuer is always CN=root and the serial always 1, whatever the signer. Each certificate is
 * valid for 60 seconds from creation, so the top-level ones expire a minute after this file's
 * values are first set.
 */
fun certificate(key: KeyPair, signer: KeyPair, subject: String = "CN=root"): ByteArray =
    JcaX509v3CertificateBuilder(X500Name("CN=root"), BigInteger.ONE, Date(), Date(Date().time + 60_000), X500Name(subject), key.public)
        .build(JcaContentSignerBuilder("SHA256withRSA").build(signer.private)).encoded

val leaf = certificate(leafKey, rootKey, "CN=leaf")
/**
 * let builds the factory only after root.der has been written in the working directory. The
 * factory is built once and shared by every test.
 */
val sites = File("root.der").writeBytes(certificate(rootKey, rootKey)).let { sessionFactory("../site.sql") }

class DoordeckPresentCredProcessorTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test starts with an
     * empty JtiCache.
     */
    private val processor = DoordeckPresentCredProcessor(JtiCache())

    private fun token(sub: String = READER, iss: String = USER, expiresIn: Long = 60_000): String {
        val now = Date()
        // The claims are exactly iss, sub, iat, nbf, exp, jti and operation, and operation is the
        // unlock map. A random jti makes every token unique.
        val claims = JWTClaimsSet.Builder().issuer(iss).subject(sub).issueTime(now).notBeforeTime(now)
            .expirationTime(Date(now.time + expiresIn)).jwtID("${UUID.randomUUID()}")
            .claim("operation", mapOf("type" to "MUTATE_LOCK", "locked" to false)).build()
        val header = JWSHeader.Builder(JWSAlgorithm.RS256).x509CertChain(listOf(Base64.encode(leaf))).build()
        return SignedJWT(header, claims).apply { sign(RSASSASigner(leafKey.private)) }.serialize()
    }

    /** sql, with values, is rolled back after. */
    private fun present(sql: String? = null, vararg values: Any, contents: String? = token(), dev: String = READER, technology: CredTechnology? = DOORDECK) =
        sites.openSession().use { session ->
            session.beginTransaction()
            // Values bind to ?1, ?2 and so on, in order.
            if (sql != null) session.createNativeMutationQuery(sql).apply { values.forEachIndexed { i, value -> setParameter(i + 1, value) } }.executeUpdate()
            val params = PresentCredDevActionParams(technology, contents?.toByteArray())
            // !! fails the test if no Dev has that uuid. The rollback runs only after present
            // returns normally.
            present(processor, session, DbFacade.findByUuid(session, Dev::class.java, dev)!!, params).also { session.transaction.rollback() }
        }

    private fun assertContains(expected: String, actual: String) = assertTrue(actual.contains(expected), actual)

    @Test
    fun `a good token matches the cred at the reader and at the door`() {
        // The second uuid is a door, and token(dev) puts it in sub. Both devices must yield card
        // number 12345 and its binary form 11000000111001 (8192+4096+32+16+8+1).
        for (dev in listOf(READER, "d0000000-0000-4000-8000-000000000002")) assertContains(
            "credNum=12345), credHolderRef=EvtCredHolderRef(unid=1, uuid=$USER), bitBuffer=BitBuffer(bits=11000000111001)",
            present(contents = token(dev), dev = dev)
        )
    }

    @Test
    fun `tokens that fail a check are refused`() {
        val jwt = token()
        // The first use records the jti in the processor's in-memory cache. Rollback undoes only
        // database work, so the next line meets that jti.
        assertContains("success=true", present(contents = jwt))
        assertContains("Exception: jti", present(contents = jwt))
        assertContains("Exception: exp", present(contents = token(expiresIn = -1000)))
        assertContains("ParseException", present(contents = "not a jwt"))
        // Overwriting the last eight characters changes the signature, while the header and claims
        // still parse.
        assertContains("Invalid signature", present(contents = token().dropLast(8) + "AAAAAAAA"))
        // Replaces the stored key bytes with a certificate self-signed by leafKey. The leaf was
        // signed by rootKey, so its chain no longer validates.
        assertContains("Exception: Certificate", present("update EncryptionKey set bytes = ?1", certificate(leafKey, leafKey)))
    }

    @Test
    fun `the token must name the dev and a credholder with a DOORDECK cred in the door's account`() {
        assertContains("Dev UUID mismatch", present(contents = token("${UUID.randomUUID()}")))
        assertContains("CredHolder not found", present(contents = token(iss = "${UUID.randomUUID()}")))
        // Detaching credholders from accounts is reported the same way as an unknown issuer.
        assertContains("CredHolder not found", present("update CredHolder set account_unid = null"))
        assertContains("has no cardPin", present("update CredTemplate set credTechnology = null"))
    }

    @Test
    fun `requests and site configuration that cannot be processed throw`() {
        assertContains("must be DOORDECK", present(technology = null))
        assertContains("must not be empty", present(contents = ""))
        val setDevMod = "update Dev set devMod = ?1 where devType = ?2"
        assertContains("expected CRED_READER_DOORDECK_TILE", present(setDevMod, "IO_CONTROLLER_DOORDECK_INTEGRATION", "CRED_READER"))
        assertContains("does not have devMod", present(setDevMod, "CRED_READER_DOORDECK_TILE", "IO_CONTROLLER"))
        // No where clause, so the column is cleared on every Dev row.
        assertContains("no encryptionKeyRef", present("update Dev set encryptionKeyRef = null"))
        assertContains("Expected CERT_RSA", present("update EncryptionKey set algorithm = ?1", "RSA"))
        assertContains("Expected size", present("update EncryptionKey set size = ?1", 1024))
    }
}
