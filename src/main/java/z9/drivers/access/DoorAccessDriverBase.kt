/*
 * Turns a cred's card number into its binary digits, so 12345 gives 11000000111001. A missing
 * number throws IllegalArgumentException.
 */
package z9.drivers.access

import z9.drivers.access.dataformat.BitBuffer
import z9.om.cred.Cred

object DoorAccessDriverBase {
    fun credToBitBuffer(cred: Cred): BitBuffer =
        BitBuffer(java.lang.Long.toBinaryString(requireNotNull(cred.cardPin?.credNum)))
}
