/*
 * Maps every device kind to one table, where the text in the devType column picks the entity
 * class. A device links to a logical parent, a physical parent and an account, and logicalChildren
 * is filled from the children's own logicalParent column.
 */
package z9.om.dev

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import org.hibernate.annotations.DiscriminatorFormula
import org.hibernate.annotations.Proxy
import z9.om.credholder.Account

/**
 * These names are stored as text and double as the discriminator values of Door, CredReader and
 * Controller.
 */
enum class DevType { CRED_READER, DOOR, IO_CONTROLLER }

/**
 * Stored by name in the devMod column. The processor refuses a CRED_READER that carries
 * IO_CONTROLLER_DOORDECK_INTEGRATION, and an IO_CONTROLLER that carries CRED_READER_DOORDECK_TILE.
 */
enum class DevMod { CRED_READER_DOORDECK_TILE, IO_CONTROLLER_DOORDECK_INTEGRATION }

/** Not proxied: getters stay final for smart casts. */
@Entity
@DiscriminatorFormula("devType")
@Proxy(lazy = false)
open class Dev(
    @Id val unid: Long = 0,
    val uuid: String? = null,
    @Enumerated(EnumType.STRING) val devType: DevType? = null,
    @Enumerated(EnumType.STRING) val devMod: DevMod? = null,
    @ManyToOne val logicalParent: Dev? = null,
    @OneToMany(mappedBy = "logicalParent") val logicalChildren: List<Dev> = listOf(),
    @ManyToOne val physicalParent: Dev? = null,
    @ManyToOne val account: Account? = null
)
