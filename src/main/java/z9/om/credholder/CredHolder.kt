/*
 * Maps accounts and credholders. A credholder has at most one account and owns its creds through a
 * credHolder_unid column on the Cred table.
 */
package z9.om.credholder

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import z9.om.cred.Cred

@Entity
class Account(@Id val unid: Long = 0)

@Entity
class CredHolder(
    @Id val unid: Long = 0,
    val uuid: String? = null,
    @ManyToOne val account: Account? = null,
    @OneToMany @JoinColumn(name = "credHolder_unid") val creds: List<Cred> = listOf()
)
