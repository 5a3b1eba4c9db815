/*
 * Maps creds and their templates. The card number and the technology sit in embedded values, whose
 * columns live in the Cred and CredTemplate tables, and the technology is stored by its name.
 */
package z9.om.cred

import jakarta.persistence.Embeddable
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.ManyToOne

enum class CredTechnology { DOORDECK }

/**
 * cardPin may be null, and so may its credNum; DoorAccessDriverBase.credToBitBuffer throws unless
 * the number is set.
 */
@Entity
class Cred(
    @Id val unid: Long = 0,
    val cardPin: CardPin? = null,
    @ManyToOne val credTemplate: CredTemplate? = null
)

@Embeddable
class CardPin(val credNum: Long? = null)

@Entity
class CredTemplate(@Id val unid: Long = 0, val cardPinTemplate: CardPinTemplate? = null)

@Embeddable
class CardPinTemplate(@Enumerated(EnumType.STRING) val credTechnology: CredTechnology? = null)
