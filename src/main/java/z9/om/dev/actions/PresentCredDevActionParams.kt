/*
 * One presentation request: the claimed technology and the raw credential bytes, either of which
 * may be null.
 */
package z9.om.dev.actions

import z9.om.cred.CredTechnology

class PresentCredDevActionParams(val credTechnology: CredTechnology?, val credContents: ByteArray?)
