/*
 * Drives MainActivity through its method channels as the Dart side would, then checks the shared
 * Linphone core, the log file and the intents the activity starts. Robolectric only records the
 * activity's request for NewLinphoneService, so the tests create the service themselves. They then
 * wait on the main looper for what the activity posts once the core exists. Storage is granted or
 * refused through the package's requested permissions before checkWritePermission is sent.
 */
package com.solmelix.flutter_app_smart_class

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.TransportType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * These are the channel names the activity handles; sending to any other name makes send throw,
 * because the messenger looks handlers up with getValue.
 */
private const val STORE = "cyqa.smartclassroom.jumptoappstore"
private const val LINPHONE = "cyqa.smartclassroom.linphone"
private const val LOG = "cyqa.smartclassroom.importLog"

/** The public half of MainActivity's key, as the server has it. */
private const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxiaHOQYJ5i6CmiR+EBnsYyoDBsPLdczbh8HF2yXIB2RGNX7/FT8+szf2e2NcWk75R92we8cXyIqx9uqbcryG1uhp1HLkJ9kEZytjF3rlpOs9CiwGHZdg2QXPIVr3+uK0KdR5WY6DG6t56vdEleReb5gV/mfjax5Ee5oO8ICnByumRi/IgnZ3a5TwBoiglLxnJzzVf/MBjakxvT9RpqhWsV7ZPsLAAM3tGhV+n0CQNIe6uZvWvmE9UYa9JHkkHYJ0DSQEdKwVPtp1JfBokE6aIQldlZpjmuvJyyrxfNKqwbAJXt0JeBoLZMxuN5aoJj+3JLsWgdSmZNKPCq0a5BzIGwIDAQAB"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val services = ArrayList<ServiceController<NewLinphoneService>>()
    private val log get() = WriteLogClass.getInstance().logFile.let { if (it.exists()) it.readText() else "" }
    /**
     * Throws until a service has been created, because getCore asserts that the core is non-null.
     */
    private val core get() = NewLinphoneService.getCore()

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    private fun createService() {
        services += Robolectric.buildService(NewLinphoneService::class.java).create()
    }

    /** The app started, its service created, storage granted or refused as [granted]. */
    private fun start(granted: Boolean = true) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        createService()
        awaitMainLooper()
        grantStorage(granted)
        // Sent after the grant is set, so the log writer takes up the granted or refused state.
        activity.send(LOG, "checkWritePermission", null)
    }

    private fun grantStorage(granted: Boolean) {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).requestedPermissions =
            if (granted) arrayOf(WRITE_EXTERNAL_STORAGE) else arrayOf()
    }

    /**
     * The domain carries host:port, and the account keeps only the host, sip.test, as
     * loginSignsInOverTcpOnceAndLogsOk checks.
     */
    private fun login(user: String) =
        activity.send(LINPHONE, "linphoneLoginsServer", mapOf("userName" to user, "password" to "pw", "domain" to "sip.test:5060"))

    @Test
    fun startAsksForTheServiceThenAddsTheListenerAndRemovesOldAccounts() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(NewLinphoneService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        createService()
        // This account is already on the core before the activity sees the service, and the
        // activity must remove it.
        core.createAccountCreator(null).apply { username = "old"; domain = "sip.test" }.createProxyConfig()
        awaitMainLooper()
        assertTrue(core.proxyConfigList.isEmpty() && core.authInfoList.isEmpty())
        activity.send(LOG, "checkWritePermission", null)
        login("1001")
        // A success line proves that the registration listener was added.
        assertTrue(log.contains("linphoneLoginSipsuccese"))
    }

    @Test
    fun appStoreOpensHuaweiMarketOnlyWhenInstalled() {
        start()
        // With no market app installed, the handler answers with the string false.
        assertEquals(listOf("false"), activity.send(STORE, "jumpToAppcationStore", null))
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.appmarket" })
        // Once the market app is installed, the handler sends no reply but starts a view intent
        // for this app's market page, pinned to that package.
        assertTrue(activity.send(STORE, "jumpToAppcationStore", null).isEmpty())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=com.solmelix.flutter_app_smart_class"), intent.data)
        assertEquals("com.huawei.appmarket", intent.`package`)
    }

    @Test
    fun rsaDecryptsCredentialsAndReportsWhatItCannot() {
        start()
        val public = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
        // Encrypts with the public half and PKCS1 padding, so only the activity's private key can
        // read the values.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, public) }
        fun encrypt(text: String) = Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.DEFAULT)
        val call = mapOf("username" to encrypt("1001"), "password" to encrypt("s3cret"))
        assertEquals(listOf(mapOf("password" to "s3cret", "username" to "1001")), activity.send(STORE, "cyqa_zyy_flutter_rsaEncrypt", call))
        // These bytes were never produced by this key and fail to decrypt; the handler then
        // answers through error, which the messenger turns into a single Exception reply.
        val garbage = mapOf("username" to encrypt("1001"), "password" to Base64.encodeToString(ByteArray(256) { 7 }, Base64.DEFAULT))
        assertTrue(activity.send(STORE, "cyqa_zyy_flutter_rsaEncrypt", garbage).single() is Exception)
    }

    @Test
    fun loginSignsInOverTcpOnceAndLogsOk() {
        start()
        login("1001")
        // A repeated login must leave one account and one success line, as the size and count
        // checks below require.
        login("1001")
        val account = core.defaultProxyConfig!!
        assertEquals(1, core.proxyConfigList.size)
        assertEquals("1001", account.username)
        assertEquals("sip.test", account.domain)
        // The transport is TCP although the account creator starts on UDP, so the login must set
        // it.
        assertEquals(TransportType.Tcp, account.transport)
        assertEquals("pw", account.findAuthInfo()!!.password)
        assertEquals(1, Regex("linphoneLoginSipsuccese").findAll(log).count())
    }

    @Test
    fun loginBeforeTheServiceIsReadyStartsItAndSignsIn() {
        start()
        // Destroying the only service clears the static core, so this login finds isReady false.
        services.removeAt(0).destroy()
        login("1001")
        // Without a core, the login asks Android for the service again and signs in once the
        // service is created.
        assertEquals(NewLinphoneService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        createService()
        awaitMainLooper()
        assertEquals("1001", core.defaultProxyConfig!!.username)
    }

    @Test
    fun loginOnAFirstStartBeforeTheServiceIsReadySignsInOnce() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.send(LOG, "checkWritePermission", null)
        login("1001")
        createService()
        // awaitMainLooper returns after the first post; the pause lets any further post arrive
        // too, so a second sign-in would show in the count.
        Thread.sleep(300)
        awaitMainLooper()
        assertEquals("1001", core.defaultProxyConfig!!.username)
        assertEquals(1, Regex("linphoneLoginSipsuccese").findAll(log).count())
    }

    @Test
    fun outgoingPlacesAVideoCall() {
        start()
        // A full SIP URI is taken by the core as given, without the default account's domain being
        // added.
        activity.send(LINPHONE, "linphoneOutgoing", mapOf("address" to "sip:1002@sip.test"))
        val call = core.calls.single()
        assertEquals("sip:1002@sip.test", call.remoteAddress.asString)
        assertTrue(call.params.videoEnabled)
    }

    @Test
    fun registrationFailedIsLoggedAndProgressIsNot() {
        start()
        // An empty username makes the core report Progress and then Failed; only the failure may
        // reach the log.
        login("")
        assertTrue(log.contains("linphoneLoginSipFailed"))
        assertFalse(log.contains("Progress"))
    }

    @Test
    fun importLogAndErrorReportWriteTheLogFile() {
        start()
        activity.send(LOG, "importLog", mapOf("page" to "home"))
        activity.send("cyqa.smartclassroom.errorReport", "reportException", mapOf("title" to "StateError", "stack" to "#0 main"))
        assertTrue(log.contains("{page=home}"))
        // The title and the stack each end their own line in the log.
        assertTrue(log.contains("StateError\n"))
        assertTrue(log.contains("#0 main\n"))
    }

    @Test
    fun refusedStorageWritesNothingUntilGrantedAfterTheRequest() {
        start(granted = false)
        activity.send(LOG, "importLog", mapOf("page" to "refused"))
        assertEquals("", log)
        activity.send(LOG, "openWriteStorageAutor", null)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(WRITE_EXTERNAL_STORAGE))
        grantStorage(true)
        awaitMainLooper()
        activity.send(LOG, "importLog", mapOf("page" to "granted"))
        assertTrue(log.contains("{page=granted}"))
    }
}
