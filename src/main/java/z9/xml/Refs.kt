/*
 * Printable references to a device or a credholder. DevRef builds its text once, from the runtime
 * class name, such as Door(unid=2, uuid=…). CredHolderRef reads the fields each time it is
 * printed.
 */
package z9.xml

import z9.om.credholder.CredHolder
import z9.om.dev.Dev

class DevRef(dev: Dev) {
    private val text = "${dev.javaClass.simpleName}(unid=${dev.unid}, uuid=${dev.uuid})"

    override fun toString() = text
}

typealias DoorRef = DevRef
typealias CredReaderRef = DevRef
typealias ControllerRef = DevRef

class CredHolderRef(private val credHolder: CredHolder) {
    override fun toString() = "CredHolder(unid=${credHolder.unid}, uuid=${credHolder.uuid})"
}
