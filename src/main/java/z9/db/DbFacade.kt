/*
 * Reads entities through a Hibernate session the caller supplies and never opens, commits or
 * closes it. A lookup therefore sees whatever that session's transaction already holds, including
 * updates not yet committed.
 */
package z9.db

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Lob
import org.hibernate.Session
import z9.om.credholder.Account
import z9.om.credholder.CredHolder

@Entity
class EncryptionKey(
    @Id val unid: Long = 0,
    val algorithm: String? = null,
    val size: Int = 0,
    @Lob val bytes: ByteArray = ByteArray(0)
)

class DbFacade {
    /**
     * session.get gives null when no EncryptionKey row has that unid.
     */
    fun loadEncryptionKey(session: Session, ref: Long): EncryptionKey? = session.get(EncryptionKey::class.java, ref)

    companion object {
        // Builds HQL from the entity's class name and a uuid property, so clazz must be a mapped
        // entity with that field. uniqueResult gives null for no match and throws if several rows
        // share the uuid. Asking for Dev also returns Door, CredReader and Controller rows.
        fun <T> findByUuid(session: Session, clazz: Class<T>, uuid: String): T? =
            session.createQuery("from ${clazz.name} where uuid = :uuid", clazz).setParameter("uuid", uuid).uniqueResult()

        // Compares account unids only, so a credholder with no account matches just a null
        // account: null == null gives true.
        fun accountsMatch(credHolder: CredHolder, account: Account?): Boolean = credHolder.account?.unid == account?.unid
    }
}
