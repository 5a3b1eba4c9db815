/*
 * Dev subclasses, each picked by its devType text. Controller also embeds a config whose
 * encryptionKeyRef is a plain Long, the kind of id DbFacade.loadEncryptionKey looks up, rather
 * than a mapped relation.
 */
package z9.om.dev.types

import jakarta.persistence.DiscriminatorValue
import jakarta.persistence.Embeddable
import jakarta.persistence.Entity
import z9.om.dev.Dev

@Entity @DiscriminatorValue("DOOR")
class Door : Dev()

@Entity @DiscriminatorValue("CRED_READER")
class CredReader : Dev()

@Entity @DiscriminatorValue("IO_CONTROLLER")
class Controller(val controllerConfig: ControllerConfig = ControllerConfig()) : Dev()

@Embeddable
class ControllerConfig(val encryptionKeyRef: Long? = null)
