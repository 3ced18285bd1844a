/*
 * Builds the Smack TCP configuration and the connection for one user and brand domain.
 * createConfigurationBuilder looks up the brand hostname's CNAME and sets host, port, XMPP domain,
 * compression, required TLS and the resource. It also percent-escapes the user identifier into the
 * login name. The caller builds that configuration, passes it to createConnection and stores the
 * result in the connection field. The companion init sets library-wide Smack defaults once, when
 * the class is first used, before any connection here is configured.
 */
package app.xmpp

import app.xmpp.inject.DefaultHelper
import com.garvidor.common.Preconditions
import com.garvidor.library.BuildConfig
import com.garvidor.library.apiclient.models.user.BrandDomain
import com.garvidor.library.apiclient.models.user.User
import com.garvidor.library.util.Strings
import java.io.IOException
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration

import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.jxmpp.stringprep.XmppStringprepException
import org.minidns.hla.ResolverApi
import org.minidns.hla.ResolverResult
import org.minidns.record.CNAME
import timber.log.Timber

class GarvidorConnectionBuilder(

    val user: User,
    private val brandDomain: BrandDomain,

    private val defaultHelper: DefaultHelper,
) {

    /**
     * Never assigned by this class itself; XmppConnectionManager stores the result of
     * createConnection here, and reading it before then throws.
     */
    lateinit var connection: XMPPTCPConnection

    @Throws(
        XmppStringprepException::class
    )
    fun createConfigurationBuilder(user: User): XMPPTCPConnectionConfiguration.Builder {
        val configurationBuilder = XMPPTCPConnectionConfiguration.builder()

        // A failed lookup is logged and treated like an empty answer, so the plain hostname is
        // used as the host instead.
        @Suppress("TooGenericExceptionCaught")
        val resolverResult: ResolverResult<CNAME>? = try {
            ResolverApi.INSTANCE.resolve(brandDomain.hostname, CNAME::class.java)
        } catch (e: IOException) {
            Timber.w(e, Strings.nullToEmpty(e.message))
            null
        }

        // Takes whichever CNAME record the answer set yields first; a null result or an empty set
        // leaves serviceName null.
        val serviceName = resolverResult?.answersOrEmptySet?.firstOrNull()

        // Connect to the CNAME target when the hostname resolves to one
        if (serviceName != null) {
            configurationBuilder.setHost(serviceName.target)
        } else {
            configurationBuilder.setHost(brandDomain.hostname)
        }

        configurationBuilder.setPort(brandDomain.port)
        configurationBuilder.setXmppDomain(brandDomain.domain)
        configurationBuilder.setCompressionEnabled(true)
        // With TLS required, a server that can't negotiate it fails the connection instead of
        // falling back to plaintext.
        configurationBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
        configurationBuilder.setResource(XMPP_RESOURCE)
        val identifier = user.identifier
        // An empty or whitespace-only identifier is rejected here, before it is encoded into the
        // login name.
        Preconditions.checkArgument(!Strings.isEmptyOrWhitespace(identifier))
        configurationBuilder.setUsernameAndPassword(
            encodeForJid(identifier),
            user.password
        )

        return configurationBuilder
    }

    // Percent-escapes characters not allowed in a JID local part; '%' is only escaped when nothing is escaped yet
    private fun encodeForJid(identifier: String): String {
        // '%' is replaced before the other characters so the escapes added later aren't escaped a
        // second time. For example "a b@c" becomes "a%20b%40c". By contrast "x%40y@z" already
        // holds an escape, keeps its '%' and becomes "x%40y%40z".
        return (if (identifier.contains("%25")
            || identifier.contains("%5C")
            || identifier.contains("%40")
            || identifier.contains("%27")
            || identifier.contains("%3E")
            || identifier.contains("%3A")
            || identifier.contains("%2F")
            || identifier.contains("%26")
            || identifier.contains("%22")
            || identifier.contains("%20")
            || identifier.contains("%3C")
        ) identifier else identifier.replace("%", "%25"))
            .replace("\\", "%5C")
            .replace("@", "%40")
            .replace("'", "%27")
            .replace(">", "%3E")
            .replace("<", "%3C")
            .replace(":", "%3A")
            .replace("/", "%2F")
            .replace("&", "%26")
            .replace("\"", "%22")
            .replace(" ", "%20")
    }

    /**
     * The caller stores the result in an XMPPTCPConnection field, so XmppConnection must be of
     * that type. The ack predicate is added before the connection is returned, so it is in place
     * before connect() is called.
     */
    fun createConnection(configuration: XMPPTCPConnectionConfiguration): XmppConnection {
        val xmppConnection = XmppConnection(configuration)
        xmppConnection.addRequestAckPredicate(XmppConnection.ReceiptAckPredicate.INSTANCE)
        Timber.d("GarvidorConnectionBuilder built with user: %s", configuration.username)
        return xmppConnection
    }

    companion object {
        private const val XMPP_RESOURCE: String = "Mobile"

        /**
         * Runs once, when the class is first loaded. Stream management is turned on without
         * resumption, the roster isn't fetched at login, and automatic reconnection and automatic
         * delivery receipts are off. Smack debug output follows the build's FULL_LOG flag. These
         * are defaults, so they reach connections and managers created afterwards.
         */
        init {
            SmackConfiguration.addDisabledSmackClass("org.jivesoftware.smack.debugger.JulDebugger")
            SmackConfiguration.DEBUG = BuildConfig.FULL_LOG
            XMPPTCPConnection.setUseStreamManagementDefault(true)
            XMPPTCPConnection.setUseStreamManagementResumptionDefault(false)
            Roster.setRosterLoadedAtLoginDefault(false)
            ReconnectionManager.setEnabledPerDefault(false)
            DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled)
        }
    }
}
