/*
 * Resolves a present-credential action whose contents are a signed unlock token to a credential
 * holder and credential. It first finds the tile reader and its door from the target device, then
 * walks to the reader's physical integration controller. That controller's RSA certificate becomes
 * the trust root for verifying the token. A verified token's device ID must name the door or
 * target device, and its user ID must name a holder in the door's account. Bad configuration or
 * input throws, while token and holder failures return an unsuccessful result.
 */
package z9.drivers.doordeck

import com.doordeck.token.JtiCache
import com.doordeck.token.UnlockTokenProcessor
import com.doordeck.token.dto.UnlockRequest
import com.doordeck.token.exception.IllegalTokenException
import com.doordeck.token.util.ProductionCertificateHelper
import com.doordeck.token.verfiers.CertificateChainVerifier
import com.doordeck.token.verfiers.IssuerVerifier
import com.doordeck.token.verfiers.JtiVerifier
import com.doordeck.token.verfiers.JwtClaimVerifier
import com.doordeck.token.verfiers.SubjectVerifier
import com.doordeck.token.verfiers.SuperfluousClaimVerifier
import com.doordeck.token.verfiers.TimestampVerifier
import com.doordeck.token.verfiers.UnlockOperationVerifier
import java.security.cert.TrustAnchor
import java.text.ParseException
import org.hibernate.Session
import org.slf4j.LoggerFactory
import z9.config.KeystoreConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DevActionBadRequestException
import z9.drivers.access.DoorAccessDriverBase
import z9.drivers.access.dataformat.BitBuffer
import z9.meta.ObjectModel
import z9.om.cred.CredTechnology
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevType
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.om.dev.types.Door
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef
import z9.platform.PresentCredProcessor
import z9.platform.PresentCredProcessorResult
import z9.util.NullSafe
import z9.xml.ControllerRef
import z9.xml.CredHolderRef
import z9.xml.CredReaderRef
import z9.xml.DevRef
import z9.xml.DoorRef

/**
 * For processing of PresentCred actions for CredReaders with
 * DevMod.CRED_READER_DOORDECK_TILE and IO_CONTROLLERs with
 * DevMod.IO_CONTROLLER_DOORDECK_INTEGRATION
 *
 * Processes the JWT passed to PresentCred and resolves it to a CredHolder and Cred.
 */
class DoordeckPresentCredProcessor(jtiCache: JtiCache) : PresentCredProcessor {
    /**
     * Built once per processor and reused by every call, so the JtiVerifier's use of the injected
     * cache carries state across calls on this instance.
     */
    private val verifiers: List<JwtClaimVerifier> = listOf(
        IssuerVerifier(),
        SubjectVerifier(),
        TimestampVerifier(),
        UnlockOperationVerifier(),
        SuperfluousClaimVerifier(),
        JtiVerifier(jtiCache)
    )

    /**
     * Returns an unsuccessful result with a message when the token fails parsing or verification,
     * or when the holder is missing or in another account. Returns a successful result with the
     * credential, holder and optional bit buffer otherwise.
     */
    override fun onPresentCred(
        controller: Controller?,
        dbFacade: DbFacade,
        session: Session,
        dev: Dev,
        params: PresentCredDevActionParams,
        daemonGlobals: Z9DaemonGlobals,
        keystoreConfig: KeystoreConfig?,
        logPrefix: String
    ): PresentCredProcessorResult {
        logger.info("${logPrefix}onPresentCred ${DevRef(dev)}")
        if (params.credTechnology != CredTechnology.DOORDECK)
            throw DevActionBadRequestException("CredTechnology must be DOORDECK: ${params.credTechnology}")

        val credContents = params.credContents
        // A zero-length array is rejected the same as null.
        if (credContents == null || credContents.isEmpty())
            throw DevActionBadRequestException("CredContents must not be empty")

        logger.info("${logPrefix}onPresentCred: ${DevRef(dev)}: ${credContents.size} bytes")

        // First, locate the CredReader
        val door: Door
        val credReader: CredReader
        // Two entry points: a reader must be a tile whose logical parent is a DOOR, while a door
        // is searched for a tile reader among its logical children.
        if (dev.devType == DevType.CRED_READER) {
            credReader = ObjectModel.proxySafeCast(dev, CredReader::class.java)
            if (credReader.devMod != DevMod.CRED_READER_DOORDECK_TILE)
                throw DevActionBadRequestException("${CredReaderRef(credReader)} has devMod=${credReader.devMod}, expected ${DevMod.CRED_READER_DOORDECK_TILE}")
            if (credReader.logicalParent == null)
                throw DevActionBadRequestException("${CredReaderRef(credReader)} logicalParent is null")
            if (credReader.logicalParent.devType != DevType.DOOR)
                throw DevActionBadRequestException("${CredReaderRef(credReader)} logicalParent ${DevRef(credReader.logicalParent)} is not a DOOR")
            // dev is the reader here, so dev.logicalParent is the DOOR parent checked just above.
            door = ObjectModel.proxySafeCast(dev.logicalParent, Door::class.java)
        } else if (dev.devType == DevType.DOOR) {
            door = ObjectModel.proxySafeCast(dev, Door::class.java)
            // Only devMod is matched, so if several children are tiles the first in list order is
            // used.
            credReader = door.logicalChildren
                .filter { logicalChild -> logicalChild.devMod == DevMod.CRED_READER_DOORDECK_TILE }
                .firstOrNull() as CredReader?
                ?: throw DevActionBadRequestException("No CredReader of DevMod CRED_READER_DOORDECK_TILE found as logical child of ${DoorRef(door)}")
        } else {
            throw DevActionBadRequestException("${DevRef(dev)} not CRED_READER or DOOR")
        }

        // Check the credReader's physical parent
        val credReaderPhysicalParent = credReader.physicalParent
            ?: throw DevActionBadRequestException("${CredReaderRef(credReader)} has no physicalParent")
        // Both the type and the devMod of the physical parent are checked, because only the
        // integration controller holds the key used below.
        if (credReaderPhysicalParent.devType != DevType.IO_CONTROLLER)
            throw DevActionBadRequestException("${CredReaderRef(credReader)} physicalParent ${DevRef(credReaderPhysicalParent)} is not IO_CONTROLLER")
        if (credReaderPhysicalParent.devMod != DevMod.IO_CONTROLLER_DOORDECK_INTEGRATION)
            throw DevActionBadRequestException("${CredReaderRef(credReader)} physicalParent ${DevRef(credReaderPhysicalParent)} does not have devMod IO_CONTROLLER_DOORDECK_INTEGRATION")

        val doordeckIntegration = ObjectModel.proxySafeCast(credReaderPhysicalParent, Controller::class.java)
        logger.info("${logPrefix}doordeckIntegration: ${ControllerRef(doordeckIntegration)}")
        // The key reference lives on the controller's config; the key itself is loaded through
        // dbFacade in the current session.
        if (doordeckIntegration.controllerConfig.encryptionKeyRef == null)
            throw DevActionBadRequestException("${ControllerRef(doordeckIntegration)} has no encryptionKeyRef")
        val encryptionKey = dbFacade.loadEncryptionKey(session, doordeckIntegration.controllerConfig.encryptionKeyRef)
            ?: throw DevActionBadRequestException("Unable to load EncryptionKey for ${ControllerRef(doordeckIntegration)}")
        // Only certificate RSA keys are accepted, in three sizes; for example a key of size 1024
        // fails the set check on the next lines.
        if (encryptionKey.algorithm != "CERT_RSA")
            throw DevActionBadRequestException("Expected CERT_RSA: ${encryptionKey.algorithm}")
        val acceptableKeySizes = setOf(2048, 3072, 4096)
        if (!acceptableKeySizes.contains(encryptionKey.size))
            throw DevActionBadRequestException("Expected size of ${acceptableKeySizes}: ${encryptionKey.size}")

        // The stored key bytes are turned into the single root that the token's certificate chain
        // must lead back to.
        val rootTrustAnchor: TrustAnchor = ProductionCertificateHelper.rootTrustAnchor(encryptionKey.bytes)
        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}")

        // The chain verifier and token processor are rebuilt on each call because the root depends
        // on which controller was reached; the claim verifiers are shared.
        val certChainVerifier = CertificateChainVerifier(setOf(rootTrustAnchor))
        val unlockTokenProcessor = UnlockTokenProcessor(certChainVerifier, verifiers)
        // The credential bytes are read as UTF-8 text holding the token.
        val jwt = String(credContents, Charsets.UTF_8)

        if (logger.isTraceEnabled) logger.trace("${logPrefix}onPresentCred: ${DoorRef(door)}: jwt: $jwt")
        // Parse and token errors become an unsuccessful result carrying the exception text; any
        // other exception from process propagates to the caller.
        val unlockRequest: UnlockRequest = try {
            unlockTokenProcessor.process(jwt)
        } catch (e: ParseException) {
            logger.warn("${logPrefix}Offending jwt: $jwt")
            logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: Unable to parse JWT: $jwt")
            return PresentCredProcessorResult(false, "$e")
        } catch (e: IllegalTokenException) {
            logger.warn("${logPrefix}Offending jwt: $jwt")
            logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: Unable to process JWT: $jwt")
            return PresentCredProcessorResult(false, "$e")
        }

        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: unlockRequest: $unlockRequest")

        // The token's device ID is compared as a string against both the door and the target
        // device. For example, when a reader was targeted, a token naming either the reader or its
        // door passes.
        val devUuidFromRequest = "${unlockRequest.deviceId()}"
        if (!NullSafe.equals(door.uuid, devUuidFromRequest) && !NullSafe.equals(dev.uuid, devUuidFromRequest)) {
            // door equals dev only on the door entry path, so the message names one device there
            // and both otherwise.
            if (door == dev) {
                throw DevActionBadRequestException("Dev UUID mismatch: $devUuidFromRequest does not match ${DoorRef(door)}")
            } else {
                throw DevActionBadRequestException("Dev UUID mismatch: $devUuidFromRequest does not match ${DoorRef(door)} or ${DevRef(dev)}")
            }
        }

        // By definition, the CredHolder's uuid is the same as the DoordeckUser userId, as passed into the request.
        val credHolder = DbFacade.findByUuid(session, CredHolder::class.java, "${unlockRequest.userId()}")
            ?: return PresentCredProcessorResult(false, "CredHolder not found with uuid=${unlockRequest.userId()}")
        // A holder from another account is reported with the same result as a missing one, while
        // the log records both account unids.
        if (!DbFacade.accountsMatch(credHolder, door.account)) {
            logger.warn(
                "${logPrefix}onPresentCred: ${DoorRef(door)}: ${
                    CredHolderRef(credHolder)
                } with uuid=${unlockRequest.userId()} is in account unid=${credHolder.account?.unid}, not the door's account unid=${door.account?.unid}; treating as not found"
            )
            return PresentCredProcessorResult(
                false,
                "CredHolder not found with uuid=${unlockRequest.userId()} in the door's account"
            )
        }
        // The first credential having a credNum and a DOORDECK template is chosen. Having none
        // throws, unlike a missing holder, which returns an unsuccessful result.
        val cred = credHolder.creds
            .filter { cred -> cred.cardPin?.credNum != null }
            .filter { cred -> cred.credTemplate?.cardPinTemplate?.credTechnology == CredTechnology.DOORDECK }
            .firstOrNull()
            ?: throw DevActionBadRequestException(
                "${CredHolderRef(credHolder)}"
                        + "  has no cardPin.credNum, and/or no credTemplate with CredTechnloogy DOORDECK"
            )

        // A conversion failure is only logged; the result still carries the credential and holder,
        // with a null buffer.
        val buffer: BitBuffer? = try {
            DoorAccessDriverBase.credToBitBuffer(cred)
        } catch (e: Exception) {
            logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: Unable to convert cred to bitbuffer: ${e.message}")
            null
        }
        // Successful result built from references to the chosen credential and holder.
        return PresentCredProcessorResult(EvtCredRef(cred), EvtCredHolderRef(credHolder), buffer)
    }

    companion object {
        /**
         * One logger is shared by all instances.
         */
        private val logger = LoggerFactory.getLogger(DoordeckPresentCredProcessor::class.java)
    }
}
