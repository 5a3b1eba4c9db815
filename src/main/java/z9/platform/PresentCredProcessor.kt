/*
 * Contract for handling a credential presented at a device. An implementation gets the Dev, the
 * request and a session. It returns a result that either reports success with the cred, credholder
 * and bit pattern, or carries a failure reason.
 */
package z9.platform

import org.hibernate.Session
import z9.config.KeystoreConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.access.dataformat.BitBuffer
import z9.om.dev.Dev
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef

interface PresentCredProcessor {
    /**
     * present passes a null controller, a null keystoreConfig and an empty logPrefix.
     */
    fun onPresentCred(
        controller: Controller?,
        dbFacade: DbFacade,
        session: Session,
        dev: Dev,
        params: PresentCredDevActionParams,
        daemonGlobals: Z9DaemonGlobals,
        keystoreConfig: KeystoreConfig?,
        logPrefix: String
    ): PresentCredProcessorResult
}

data class PresentCredProcessorResult(
    val success: Boolean,
    val reason: String? = null,
    val credRef: EvtCredRef? = null,
    val credHolderRef: EvtCredHolderRef? = null,
    val bitBuffer: BitBuffer? = null
) {
    /**
     * Success form: success is true and reason is null, but bitBuffer may still be null.
     */
    constructor(credRef: EvtCredRef, credHolderRef: EvtCredHolderRef, bitBuffer: BitBuffer?) :
        this(true, null, credRef, credHolderRef, bitBuffer)
}
