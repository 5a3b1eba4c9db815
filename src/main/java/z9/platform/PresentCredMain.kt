/*
 * Sets up a command-line presenter. A SessionFactory over the mapped entities, seeded by a load
 * script, supplies one session, and main finds the Dev once in it. Every input line then goes, as
 * DOORDECK bytes, to one DoordeckPresentCredProcessor through present. present turns each outcome
 * into a line of text.
 */
package z9.platform

import com.doordeck.token.JtiCache
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.AvailableSettings
import org.hibernate.cfg.Configuration
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EncryptionKey
import z9.drivers.DevActionBadRequestException
import z9.drivers.doordeck.DoordeckPresentCredProcessor
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.credholder.Account
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.om.dev.types.Door

/** Hibernate creates the schema, then runs siteSql. */
fun sessionFactory(siteSql: String): SessionFactory = Configuration()
    .apply {
        // Door, CredReader and Controller are registered beside Dev, so rows load as those
        // subclasses according to their devType.
        listOf(
            Account::class, CredHolder::class, Cred::class, CredTemplate::class, EncryptionKey::class,
            Dev::class, Door::class, CredReader::class, Controller::class
        ).forEach { addAnnotatedClass(it.java) }
    }
    .setProperty(AvailableSettings.JAKARTA_HBM2DDL_LOAD_SCRIPT_SOURCE, siteSql)
    .buildSessionFactory()

/**
 * Only DevActionBadRequestException becomes text, namely its message; any other exception reaches
 * the caller. A returned result prints as its data-class text, for example
 * PresentCredProcessorResult(success=true, …).
 */
fun present(processor: PresentCredProcessor, session: Session, dev: Dev, params: PresentCredDevActionParams): String = try {
    "${processor.onPresentCred(null, DbFacade(), session, dev, params, Z9DaemonGlobals(), null, "")}"
} catch (e: DevActionBadRequestException) {
    "${e.message}"
}

/** Presents each line of standard input at the Dev with uuid args[1]; prints the result or the error. */
fun main(args: Array<String>) {
    // Throws with fewer than two arguments and ignores any extra ones.
    val (siteSql, devUuid) = args
    sessionFactory(siteSql).use { sessionFactory ->
        val session = sessionFactory.openSession()
        val dev = DbFacade.findByUuid(session, Dev::class.java, devUuid) ?: return println("No Dev with uuid=$devUuid")
        // One processor, and with it one JtiCache, serves every line, so a token repeated on a
        // later line meets its earlier jti.
        val processor = DoordeckPresentCredProcessor(JtiCache())
        System.`in`.bufferedReader().forEachLine {
            println(present(processor, session, dev, PresentCredDevActionParams(CredTechnology.DOORDECK, it.toByteArray())))
        }
    }
}
