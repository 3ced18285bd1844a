/*
 * Keeps one XMPP connection for the app and turns its lifecycle into relay events. connect() picks
 * a path from the current state: it pings when already authenticated, logs in when connected,
 * waits while connecting, or builds a new connection. To build one, the user and brand domain are
 * loaded on the io scheduler, a GarvidorConnectionBuilder is configured, and connectAndLogin
 * registers listeners and connects. Smack callbacks then log in, set fullJid and publish to the
 * relays. The connection field, the connecting flag and the 30-second timeout timer are shared
 * across io, computation and Smack callback threads, and the flag and the timer change together
 * through setConnecting.
 */
package app.xmpp

import android.util.Pair
import app.manager.BrandDomainManager
import app.manager.IntentSender
import app.manager.JidWhitelist
import app.manager.UserManager
import app.xmpp.inject.DefaultHelper
import com.garvidor.common.interfaces.IDisposable
import com.garvidor.library.apiclient.models.user.BrandDomain
import com.garvidor.library.apiclient.models.user.User
import com.garvidor.library.exceptions.GarvidorConnectionError
import com.garvidor.library.util.Strings
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.ReconnectionListener
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.FlexibleStanzaTypeFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.PresenceBuilder
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.sm.StreamManagementException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.ping.PingManager
import org.jivesoftware.smackx.ping.packet.Ping
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.stringprep.XmppStringprepException
import timber.log.Timber

/**
 * Owns the single app-wide XMPP connection and publishes its events through relays.
 */
@Singleton
class XmppConnectionManager @Inject constructor(
    private val senderAuthorizer: JidWhitelist,
    private val userManager: UserManager,
    private val brandDomainManager: BrandDomainManager,
    private val defaultHelper: DefaultHelper,
    private val broadcaster: IntentSender,
) : IDisposable {

    lateinit var connectionBuilder: GarvidorConnectionBuilder
        private set

    /**
     * Cleared on close, close on error, failed ping, failed connect and disconnect, which sends the
     * next connect() down the path that builds a new connection.
     */
    var connection: XMPPConnection? = null
        private set

    /**
     * Emits true only from connectionClosed; disconnect() waits for its first value. A close on
     * error goes to errorRelay instead.
     */
    private val connectionClosedRelay = PublishRelay.create<Boolean?>()
    /**
     * Receives login, connect, parameter-load and timeout failures; messageRelay carries normal
     * messages from allowed senders only.
     */
    @JvmField val errorRelay = PublishRelay.create<Throwable?>()
    @JvmField val messageRelay = PublishRelay.create<Message?>()
    private val connectedRelay = PublishRelay.create<XMPPConnection?>()
    /**
     * Each authenticated callback publishes the connection paired with Smack's resumed flag.
     */
    @JvmField val authenticatedRelay = PublishRelay.create<Pair<XMPPConnection, Boolean>?>()

    private val connectionListener: ConnectionListener = object : ConnectionListener {
        override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
            Timber.d("XmppConnectionManager XMPP authenticated")
            // The field is stored before the relay and broadcast so subscribers see it set;
            // clearing connecting also cancels the timeout timer.
            this@XmppConnectionManager.connection = connection as XMPPTCPConnection

            authenticatedRelay.accept(Pair(connection, resumed))

            broadcaster.sendConnected()
            setConnecting(false)
            fullJid = connection.user
        }

        override fun connected(connection: XMPPConnection) {
            Timber.d("XmppConnectionManager XMPP connected")
            this@XmppConnectionManager.connection = connection as XMPPTCPConnection
            connectedRelay.accept(connection)

            setConnecting(false)
            // Login runs from here only after the flag and timer are cleared, and a failed login
            // is reported through errorRelay.
            loginIfNeeded()
        }

        override fun connectionClosed() {
            Timber.d("XmppConnectionManager connection closed")
            // Clearing the field sends the next connect() down the branch that builds a new
            // connection.
            connection = null
            setConnecting(false)
            connectionClosedRelay.accept(true)
        }

        @Suppress("Detekt.TooGenericExceptionCaught")
        override fun connectionClosedOnError(e: Exception) {
            Timber.d("XmppConnectionManager connection closed on error")
            connection = null
            setConnecting(false)
            errorRelay.accept(e)
        }
    }

    private val reconnectionListener = object : ReconnectionListener {
        override fun reconnectingIn(seconds: Int) {
            Timber.d("XmppConnectionManager reconnecting in %d seconds", seconds)
        }

        // Clearing the flag here lets a later connect() start over instead of taking the
        // "connecting" branch.
        override fun reconnectionFailed(e: Exception) {
            Timber.e(e, "XmppConnectionManager couldn't reconnect: %s", e.message)
            setConnecting(false)
        }
    }

    private var connectDisposable: Disposable? = null
    private var timeoutDisposable: Disposable? = null

    /**
     * Set only through setConnecting in this class. connect() skips its work while it is true, and
     * the timeout timer acts only while it is still true when it fires.
     */
    @JvmField var connecting = false
    /**
     * True from the subscription to disconnect()'s Completable until that Completable completes.
     */
    @JvmField var stopped: Boolean = false

    /**
     * False when there is no connection, so a null connection counts as disconnected.
     */
    val isConnected: Boolean get() = connection?.isConnected == true

    /**
     * Returns EntityFullJid formatted as user_jid`/`resource.
     *
     * @return EntityFullJid of current XMPP connection.
     */
    @JvmField var fullJid: EntityFullJid? = null

    /**
     * Only get and set IQs receive a result reply, so result or error pings produce no further
     * replies. A pong that can't be sent is logged and dropped.
     */
    private fun respondToPing(@Suppress("Detekt.UnusedPrivateMember") packet: Stanza) {
        val ping = packet as IQ
        if (ping.type == IQ.Type.get || ping.type == IQ.Type.set) {
            val pong = IQ.createResultIQ(ping)

            connection?.let {
                if (it.isConnected) {
                    try {
                        it.sendStanza(pong)
                    } catch (e: SmackException.NotConnectedException) {
                        Timber.d("XmppConnectionManager not connected, skipping pong, error: %s", e.message)
                    } catch (e: InterruptedException) {
                        Timber.d("XmppConnectionManager not connected, skipping pong, error: %s", e.message)
                    }
                }
            }
        }
    }

    private fun resetStopped() {
        stopped = false
    }

    /**
     * Does nothing when there is no connection or it is already authenticated. Failures, including
     * StackOverflowError, go to errorRelay and leave the connecting flag untouched.
     */
    fun loginIfNeeded() {
        (connection as XMPPTCPConnection?)?.let {
            if (!it.isAuthenticated) {
                try {
                    it.login()
                } catch (e: XMPPException) {
                    errorRelay.accept(e)
                } catch (e: SmackException) {
                    errorRelay.accept(e)
                } catch (e: IOException) {
                    errorRelay.accept(e)
                } catch (e: StackOverflowError) {
                    errorRelay.accept(e)
                } catch (e: InterruptedException) {
                    errorRelay.accept(e)
                }
            }
        }
    }

    /**
     * Calls on this instance run one at a time. When connected and authenticated it pings the
     * server, and a failed ping drops the connection so the next call rebuilds it. When connected
     * but not authenticated it logs in. While connecting it does nothing. Otherwise it builds a
     * connection, or just clears the flag when a connection exists but is down.
     */
    @Synchronized
    fun connect() {
        if (isConnected) {
            Timber.d("XmppConnectionManager already connected. Moving on...")
            if (isConnected && connection?.isAuthenticated == true) {
                Timber.d("XmppConnectionManager already authenticated. Ready to go.")
                try {
                    PingManager.getInstanceFor(connection).pingMyServer()
                } catch (e: SmackException.NotConnectedException) {
                    Timber.e(e, "XmppConnectionManager Smack ping error: %s", e.message)
                    connection = null
                    setConnecting(false)
                } catch (e: InterruptedException) {
                    Timber.e(e, "XmppConnectionManager Smack ping error: %s", e.message)
                    connection = null
                    setConnecting(false)
                }
            } else {
                loginIfNeeded()
            }
        } else if (connecting) {
            Timber.d("XmppConnectionManager is connecting. Hold on...")
        } else {
            val connection = connection
            if (connection == null) {
                Timber.d("XmppConnectionManager no existing XMPP connection available.")
                // The flag is set before the asynchronous load, so overlapping calls hit the
                // "connecting" branch. The timer starts now, so a load that hangs also times out
                // after 30 seconds.
                setConnecting(true)
                startConnectionTimeout()

                val loadUser = userManager.loadUser()
                val loadBrandDomain = brandDomainManager.getDomain()

                // Disposing the previous load keeps a single load-and-connect pipeline active.
                connectDisposable?.let {
                    if (!it.isDisposed) it.dispose()
                }

                // If either Maybe completes empty, the third handler reports
                // CONNECTION_PARAMETERS_LOAD_FAILED; an error from either is forwarded as is.
                // Loading and connecting both run on the io scheduler.
                connectDisposable = Maybe.zip(
                    loadUser,
                    loadBrandDomain, this::createConnection
                )
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        this::connectAndLogin,
                        {
                            setConnecting(false)
                            errorRelay.accept(it)
                        },
                        {
                            setConnecting(false)
                            Timber.e("XmppConnectionManager user or brandDomain is invalid")
                            errorRelay.accept(GarvidorConnectionError(GarvidorConnectionError.CONNECTION_PARAMETERS_LOAD_FAILED, "Stored credentials or connection parameters are invalid"))
                        }
                    )
            } else if (connection.isConnected && !(isConnected && connection?.isAuthenticated == true)) {
                Timber.d("XmppConnectionManager restart connection, XMPP is " + (connection != null))
                try {
                    (connection as XMPPTCPConnection).login()
                } catch (e: XMPPException) {
                    setConnecting(false)
                    errorRelay.accept(e)
                } catch (e: SmackException) {
                    setConnecting(false)
                    errorRelay.accept(e)
                } catch (e: IOException) {
                    setConnecting(false)
                    errorRelay.accept(e)
                } catch (e: InterruptedException) {
                    setConnecting(false)
                    errorRelay.accept(e)
                }
            } else {
                // A connection that exists but isn't connected is kept; only the flag and timer
                // are cleared here.
                setConnecting(false)
            }
        }
    }

    /**
     * The 3000 ms reply timeout is applied as soon as this is called. The Completable itself stays
     * lazy until subscribed. The relay is listed first so mergeArray subscribes to it before the
     * disconnect action runs, because a PublishRelay doesn't replay a close that has already been
     * emitted. Subscribing marks the manager stopped and clears connecting, and completion resets
     * stopped. With no connection this completes at once.
     */
    fun disconnect(): Completable {
        return connection?.let {
            it.replyTimeout = 3000

            Completable.mergeArray(
                connectionClosedRelay.firstOrError().ignoreElement(),
                Completable.fromAction { disconnectConnection(it) }
            )
                .doOnSubscribe(this::markStopped)
                .doOnComplete(this::resetStopped)
                .subscribeOn(Schedulers.io())
        } ?: Completable.complete()
    }

    /**
     * Returns true only when the acknowledgement was sent. A null connection, a non-TCP
     * connection, stream management not being enabled, a lost connection or an interrupt all give
     * false.
     */
    fun acknowledgeStream(): Boolean {
        val connection = connection
        if (connection == null) {
            Timber.d("XmppConnectionManager sendSmAcknowledgment can't send, connection is null")
            return false
        } else if (connection !is XMPPTCPConnection) {
            Timber.e("XmppConnectionManager connection is not XMPPTCPConnection")
            return false
        } else {
            try {
                connection.sendSmAcknowledgement()
                return true
            } catch (e: StreamManagementException.StreamManagementNotEnabledException) {
                Timber.w(e, "XmppConnectionManager sendSmAcknowledgment error: %s", e.message)
            } catch (e: SmackException.NotConnectedException) {
                Timber.w(e, "XmppConnectionManager sendSmAcknowledgment error: %s", e.message)
            } catch (e: InterruptedException) {
                Timber.w(e, "XmppConnectionManager sendSmAcknowledgment error: %s", e.message)
            }
        }
        return false
    }

    /**
     * Silently does nothing while the connection field is null, which is why connectAndLogin
     * stores the field before adding listeners.
     */
    fun addStanzaListener(listener: StanzaListener, filter: StanzaFilter) {
        connection?.addAsyncStanzaListener(listener, filter)
    }

    /**
     * Returns false both when there is no connection and when sending throws.
     */
    fun sendStanza(stanza: Stanza): Boolean {
        try {
            connection?.let {
                it.sendStanza(stanza)
                return true
            }
        } catch (e: SmackException.NotConnectedException) {
            Timber.w(e, "XmppConnectionManager sendStanza error: %s", e.message)
        } catch (e: InterruptedException) {
            Timber.w(e, "XmppConnectionManager sendStanza error: %s", e.message)
        }
        return false
    }

    /**
     * Acts as the zip combiner, so it runs on the io scheduler, where the builder's DNS lookup
     * happens. Configuration exceptions are only logged, and the builder is stored either way; the
     * returned true is what triggers connectAndLogin.
     */
    private fun createConnection(user: User, brandDomain: BrandDomain): Boolean {
        Timber.d("XmppConnectionManager loaded User: $user")
        Timber.d("XmppConnectionManager loaded BrandDomain: $brandDomain")
        Timber.d("XmppConnectionManager creating new XMPP connection")
        val connectionBuilder = GarvidorConnectionBuilder(
            user,
            brandDomain,
            defaultHelper
        )

        @Suppress("TooGenericExceptionCaught")
        try {
            val configurationBuilder = connectionBuilder.createConfigurationBuilder(connectionBuilder.user)
            connectionBuilder.connection = connectionBuilder.createConnection(configurationBuilder.build())
        } catch (e: XMPPException) {
            Timber.e(e, Strings.nullToEmpty(e.message))
        } catch (e: XmppStringprepException) {
            Timber.e(e, Strings.nullToEmpty(e.message))
        }

        this.connectionBuilder = connectionBuilder
        return true
    }

    /**
     * Listeners are registered and the field set before connect(), so callbacks and stanza
     * listeners all reach this connection; the connected callback then triggers login. On success
     * the connecting flag stays set until a listener clears it; any caught failure clears the
     * field and the flag at the end, so the next connect() builds a new connection.
     */
    private fun connectAndLogin(value: Boolean) {
        Timber.d("XmppConnectionManager connecting and logging in")
        val connection = connectionBuilder.connection

        // A connection that is already up is disconnected first, so connect() below starts from a
        // closed state.
        if (connection.isConnected) {
            Timber.d("XmppConnectionManager Disconnecting existing connection")
            connection.disconnect()
        }

        @Suppress("MagicNumber")
        connection.replyTimeout = 15000 // millis
        @Suppress("TooGenericExceptionCaught")
        try {
            connection.addConnectionListener(connectionListener)
            ReconnectionManager.getInstanceFor(connection).addReconnectionListener(reconnectionListener)
            this.connection = connection

            addPresenceListener()
            addPingListener()
            addMessageListener()

            // On success the method returns with the flag still set. The connected callback then
            // clears it and starts the login.
            connection.connect()
            return
        } catch (e: SmackException.ConnectionException) {
            Timber.w(e, "XmppConnectionManager connect error: %s", e.message)
            errorRelay.accept(e)
        } catch (e: SmackException.NoResponseException) {
            Timber.w(e, "XmppConnectionManager connect error: %s", e.message)
            errorRelay.accept(e)
        } catch (e: InterruptedException) {
            Timber.w(e, "XmppConnectionManager connect error: %s", e.message)
            errorRelay.accept(e)
        } catch (e: IOException) {
            Timber.w(e, "XmppConnectionManager connect error: %s", e.message)
            errorRelay.accept(e)
        } catch (e: XMPPException) {
            Timber.e(e, "XmppConnectionManager connect error: %s", e.message)
            errorRelay.accept(e)
        } catch (e: SmackException) {
            Timber.e(e, "XmppConnectionManager connect error: %s", e.message)
            errorRelay.accept(e)
        }
        // Reached only after a caught failure, so the next connect() builds a new connection
        // instead of reusing this one.
        this.connection = null
        setConnecting(false)
    }

    /**
     * The field is cleared here as well, whether or not the connectionClosed callback fires.
     */
    private fun disconnectConnection(connection: XMPPConnection) {
        Timber.d("XmppConnectionManager disconnecting XMPP...")
        (connection as XMPPTCPConnection).disconnect()
        this.connection = null
    }

    /**
     * Subscription hook of disconnect: clearing the connecting flag also stops the timeout timer.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun markStopped(disposable: Disposable) {
        setConnecting(false)
        stopped = true
    }

    @Suppress("UNUSED_PARAMETER")
    private fun isConnecting(l: Long): Boolean {
        return connecting
    }

    /**
     * Messages from senders that JidWhitelist rejects are logged and dropped. Those it allows are
     * cast and published on messageRelay.
     */
    fun addMessageListener() {
        val typeFilter = AndFilter(MessageTypeFilter.NORMAL, object : FlexibleStanzaTypeFilter<Stanza>() {
            override fun acceptSpecific(stanza: Stanza): Boolean {
                return (stanza as Message).type == Message.Type.normal
            }
        })

        addStanzaListener({ stanza: Stanza ->
            if (!senderAuthorizer.isAllowed(stanza.from)) {
                Timber.e("XmppConnectionManager got new smackMessage from unauthorized sender: %s", stanza.from)
            } else {
                Timber.d("XmppConnectionManager received valid stanza: %s", stanza.toString())
                messageRelay.accept(stanza as Message)
            }
        }, typeFilter)
    }

    /**
     * Routing every change through here keeps the timer in step with the flag: true restarts the
     * 30-second timeout and false cancels it.
     */
    fun setConnecting(connecting: Boolean) {
        @Suppress("KotlinConstantConditions")
        this.connecting = connecting

        if (connecting) startConnectionTimeout() else cancelConnectionTimeout()
    }

    fun addPingListener() {
        addStanzaListener(this::respondToPing, StanzaTypeFilter(Ping::class.java))
    }

    /**
     * Only subscribe requests from allowed senders are answered, with a subscribed presence that
     * reuses the request's stanza id. All other presences are ignored.
     */
    fun addPresenceListener() {
        addStanzaListener({ request ->
            val subscribe = request as Presence

            if (subscribe.type == Presence.Type.subscribe && senderAuthorizer.isAllowed(subscribe.from)) {
                val approval = PresenceBuilder.buildPresenceFrom(subscribe, request.getStanzaId())
                    .to(subscribe.from)
                    .ofType(Presence.Type.subscribed)
                    .build()

                sendStanza(approval)
            }
        }, StanzaTypeFilter(Presence::class.java))
    }

    /**
     * Stops a pending load-and-connect and the timer; it doesn't disconnect the connection.
     */
    override fun dispose() {
        connectDisposable?.let {
            if (!it.isDisposed)  it.dispose()
        }
        cancelConnectionTimeout()
    }

    /**
     * Emits true for each connected callback and never emits false.
     */
    fun connectionStates(): Observable<Boolean> = connectedRelay.map { true }

    /**
     * After 30 seconds, if still connecting, the connection is disconnected and
     * CONNECTION_TIMEOUT is published once that completes.
     */
    fun startConnectionTimeout() {
        cancelConnectionTimeout()
        // Example: connect() starts the timer at t=0 and the flag is still set at t=30.
        // disconnect() then runs, or completes at once when there is no connection, and
        // CONNECTION_TIMEOUT is published afterwards.
        timeoutDisposable = Observable
            .timer(XMPP_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS, Schedulers.computation())
            .filter(this::isConnecting)
            // Once fired, the timeout is no longer cancelled, so its own disconnect, which clears
            // the flag, doesn't dispose it.
            .doOnNext { timeoutDisposable = null }
            .concatMapCompletable { disconnect() }
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    errorRelay.accept(GarvidorConnectionError(GarvidorConnectionError.CONNECTION_TIMEOUT, "XMPP connection timeout"))
                },
                { e -> Timber.e(e, "XmppConnectionManager startConnectionTimeout error: %s", e.message) }
            )
    }

    fun cancelConnectionTimeout() {
        // The field is cleared when a live timer is disposed here or when the timer fires.
        timeoutDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                timeoutDisposable = null
            }
        }
    }

    companion object {
        /**
         * Seconds the connecting flag may stay set before the timer disconnects and reports a
         * timeout.
         */
        private const val XMPP_CONNECTION_TIMEOUT_SECONDS = 30L
    }
}
