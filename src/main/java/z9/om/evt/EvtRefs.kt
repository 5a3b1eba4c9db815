/*
 * Value snapshots for results. The secondary constructors copy a cred's unid and card number, or a
 * credholder's unid and uuid, and the data-class toString prints them, as in
 * EvtCredHolderRef(unid=1, uuid=…).
 */
package z9.om.evt

import z9.om.cred.Cred
import z9.om.credholder.CredHolder

data class EvtCredRef(val unid: Long, val credNum: Long?) {
    constructor(cred: Cred) : this(cred.unid, cred.cardPin?.credNum)
}

data class EvtCredHolderRef(val unid: Long, val uuid: String?) {
    constructor(credHolder: CredHolder) : this(credHolder.unid, credHolder.uuid)
}
