// Stand-in for the Linphone SDK (a whole VoIP engine, not served): only the members that the app
// calls. The core keeps accounts, listeners and placed calls in memory and prints what a real core
// would send; with no SIP server here it answers for the registrar: Progress, then Ok, or Failed
// when the account has no username or domain.
package org.linphone.core

enum class TransportType { Udp, Tcp }

enum class RegistrationState { Progress, Ok, Cleared, Failed }

class AuthInfo(val username: String, val password: String, val domain: String)

class Address(val asString: String)

class CallParams {
    var videoEnabled = false

    fun enableVideo(enabled: Boolean) {
        videoEnabled = enabled
    }
}

class Call(val remoteAddress: Address, val params: CallParams)

class ProxyConfig internal constructor(
    private val core: Core, val username: String, val domain: String, val serverAddr: String, val transport: TransportType
) {
    fun findAuthInfo() = core.authInfoList.find { it.username == username && it.domain == domain }
}

open class CoreListenerStub {
    open fun onRegistrationStateChanged(core: Core, cfg: ProxyConfig, state: RegistrationState, message: String) {}
}

class AccountCreator internal constructor(val core: Core) {
    var username = ""
    var password = ""
    var domain = ""
    private var transport = TransportType.Udp

    fun setTransport(transport: TransportType) {
        this.transport = transport
    }

    /** Adds the account (host:port in [domain]) and its auth info to the core, which registers it. */
    fun createProxyConfig(): ProxyConfig {
        val host = domain.substringBefore(':')
        core.addAuthInfo(AuthInfo(username, password, host))
        val server = "sip:$domain;transport=${transport.name.lowercase()}"
        return ProxyConfig(core, username, host, server, transport).also(core::addProxyConfig)
    }
}

class Core internal constructor() {
    private val listeners = ArrayList<CoreListenerStub>()
    private val proxyConfigs = ArrayList<ProxyConfig>()
    private val authInfos = ArrayList<AuthInfo>()
    private val placedCalls = ArrayList<Call>()
    private var defaultConfig: ProxyConfig? = null

    val proxyConfigList get() = proxyConfigs.toTypedArray()
    val authInfoList get() = authInfos.toTypedArray()
    val calls get() = placedCalls.toTypedArray()
    val defaultProxyConfig get() = defaultConfig

    /**
     * Only prints; a real core starts its engine here.
     */
    fun start() = println("linphone: core started")

    fun stop() = println("linphone: core stopped")

    fun addListener(listener: CoreListenerStub?) {
        listener?.let(listeners::add)
    }

    fun removeListener(listener: CoreListenerStub?) {
        listener?.let(listeners::remove)
    }

    fun createAccountCreator(xmlrpcUrl: String?) = AccountCreator(this)

    fun addAuthInfo(info: AuthInfo) {
        authInfos += info
    }

    fun removeAuthInfo(info: AuthInfo) {
        authInfos -= info
    }

    fun addProxyConfig(config: ProxyConfig) {
        proxyConfigs += config
        println("linphone: REGISTER ${config.serverAddr} From: sip:${config.username}@${config.domain}")
        // Listeners hear these states inside this call; a real core reports them later, from
        // iterate().
        notify(config, RegistrationState.Progress, "Registration in progress")
        if (config.username.isEmpty() || config.domain.isEmpty()) {
            notify(config, RegistrationState.Failed, "Forbidden")
        } else {
            notify(config, RegistrationState.Ok, "Registration successful")
        }
    }

    fun removeProxyConfig(config: ProxyConfig) {
        proxyConfigs -= config
        if (defaultConfig == config) defaultConfig = null
    }

    fun setDefaultProxyConfig(config: ProxyConfig) {
        defaultConfig = config
    }

    /** A SIP URI as given, or a username at the default account's domain. */
    fun interpretUrl(url: String): Address? = when {
        url.isBlank() -> null
        url.startsWith("sip:") -> Address(url)
        '@' in url || defaultConfig == null -> Address("sip:$url")
        else -> Address("sip:$url@${defaultConfig!!.domain}")
    }

    fun createCallParams(call: Call?): CallParams? = CallParams()

    fun inviteAddressWithParams(address: Address, params: CallParams): Call {
        println("linphone: INVITE ${address.asString} video=${params.videoEnabled}")
        return Call(address, params).also(placedCalls::add)
    }

    private fun notify(config: ProxyConfig, state: RegistrationState, message: String) =
        listeners.toList().forEach { it.onRegistrationStateChanged(this, config, state, message) }
}

class Factory private constructor() {
    /**
     * All three arguments are ignored; Linphone's factory reads config from the two paths.
     */
    fun createCore(configPath: String?, factoryConfigPath: String?, context: Any?) = Core()

    companion object {
        private val factory = Factory()

        fun instance() = factory
    }
}
