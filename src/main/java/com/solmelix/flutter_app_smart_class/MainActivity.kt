/*
 * Bridges a Flutter UI to native Android work over four method channels: opening this app's page
 * in one store app, decrypting RSA-encrypted credentials, SIP login and video calls through the
 * Linphone core held by NewLinphoneService, and log writing and storage-permission checks through
 * WriteLogClass. configureFlutterEngine registers the handlers and then makes sure the service is
 * running. If the service is not ready, a background thread polls until it is and posts
 * onServiceReady back through mHandler. onServiceReady builds the account creator and listener and
 * clears saved accounts, and configureAccount does nothing until that has run.
 */
package com.solmelix.flutter_app_smart_class

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import org.linphone.core.AccountCreator
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.ProxyConfig
import org.linphone.core.TransportType

class MainActivity : FlutterActivity() {

    /**
     * Created with no Looper argument in configureFlutterEngine, so it posts to the thread that
     * ran that method; the polling and permission threads post their Linphone and permission work
     * back through it.
     */
    private var mHandler: Handler? = null
    /**
     * Registered on the core in onServiceReady; onDestroy removes this same object.
     */
    private var mCoreListener: CoreListenerStub? = null
    /**
     * Stays null until onServiceReady runs, and configureAccount skips login while it is null; its
     * core is also compared so that setup is not repeated for the same core.
     */
    private var mAccountCreator: AccountCreator? = null
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The store channel scans installed packages for one market package; on a match it opens
        // this app's details page in that package, and it replies "false" only when no match is
        // found.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cyqa.smartclassroom.jumptoappstore").setMethodCallHandler { call, result ->
            if (call.method.contentEquals("jumpToAppcationStore")) {
                // 查找已安装的所有应用程序的包名
                var hasHuawei = false
                val packs = packageManager.getInstalledPackages(0)
                for (i in packs.indices) {
                    val pkgName = packs[i].packageName
                    // Only an exact package-name match counts, and the loop stops at the first
                    // match.
                    if (pkgName.isNotEmpty() && pkgName == "com.huawei.appmarket") {
                        hasHuawei = true
                        val uri: Uri = Uri.parse("market://details?id=com.solmelix.flutter_app_smart_class")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.setPackage("com.huawei.appmarket")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        break
                    }
                }
                // The reply is the string "false", not a boolean.
                if (!hasHuawei) {
                    Log.d("————————————————key值", "不存在");
                    result.success("false")
                }
            } else if (call.method.contentEquals("cyqa_zyy_flutter_rsaEncrypt")) {
                val credentials = call.arguments as Map<*,*>
                try {
                    // Decodes an embedded Base64, PKCS#8-encoded RSA private key on every call;
                    // the key factory below turns it into the key the cipher uses.
                    val keyBytes: ByteArray = android.util.Base64.decode("MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDGJoc5BgnmLoKaJH4QGexjKgMGw8t1zAnOndJkKzaSMTW8ju3IFv4jZ/J4M6uaVazJ3hS0ghsRsbR19wxwrPcD2AgPejMd7VWnA2NKyzQu5a7RUNWaw9YXNi5iWaz86nFp4YvIkqXet2es51JW7O7lpSW+F+XsOaP7iv6bcFgJA8BBR2bJqylprLIIgOITmGfqJSH/3sKCvRG1L9EsfVjtWmk+ujPHpe5gEP9mXQT4q0m1t1i+SX3Hej5xxUMoqzHIKNC2pXY+8vQd6ZpNTxdvWA9ZvhAn20pQPeX97ugMeBxm7Ka7UcaevG92ffexL6uaggfG1HBu4n8ZlWvvGUbzHkKBGRVNamRFSeoOALacaXdXx7Xe1sPlTjNkNWY3V5uwkxPDUy3i6ZnlnVv8VF/SMpIJutF6Kijm/TKkjaP+gqSa1rU/zF3Xr5fTxEXty2zkeTab2HuSRck54Wub6TprpQZTDvv8qV9AN+Z8gJ2gPqpiqN+1cW6/cs8rhajksOY2RhMLxNocdQ0gW2tPYXm4O/gYg/T+mnRZVYb5QSG+2LWTnS0KlnDAEHFVN1dCCEVZ4BOlgGqtMdXrhMN4TPRWN/sAnlHgYzGgTL11iF1d8Gu0h3FpTAM2AIxGzV54fq27hHGbIY0oSYShLVmHjLV2EINFh17JMGZuB6O0d58gutePZ/CA4andxKITtRCbXwg3S3R8/Qo+QcahEMyhVtR6nyaZepS7rUNEqoQ3h8AyCrK3RJLsKiZ6zWc8GvhQObldsHrWNUbkMEvc6bD/ltLPqEQVIhXs531CcWqhtxmg2Q1E6+++dwDSum1mI0uc2QVmf22a6fy1v7dcqJcOlDdw9NfeOeSphggh9kfYSeCZxSVTnf5gvFTjtw+fQoTDvhzLGyjuFh9mNQ0pFLIeUUY2Bl92b0togSjoSiiSfgWQ4IwWFA/THmYAg78gcNBGOVzY9PtsGsUPn05Efnbi5aIT87z5r7d6+SVbiQ9mY1kHkmLERUWHfAOFyNrvF/qNLcBhruiR1Z9U5y7QtncV1LvD6OEThQQFgkK+k/7zQh/28LHajdUFh0v88as8Il3ejTYk6Hjy9/kQRdhgp75gUcrhJ6MOCTxKnxwzcY3K1gP5s9TeJsNaRgwg2SJF8fBmheEOlQGMRDh/QTcSmPmgrVjm5x8EPe7YMgAjUn8CVn2GngzlIoo08FtcMnTUXOF358Ad19xDTwWGXzbUjXu7w40VBrQnxzEdr4MGQGBAn+QlXi9UtJnRv4G8x7RmnSsXbwZ+qMi0lGIfKXeZsRhp5ML1Bwnb5M+RXhuL3ArdADrX9FHlPFCPUbw49gxBvgbTf1N0nQcIQqS4mrgb707KnOkNOpIFBi7YiVgCwUqKnT7vvdcCCM9P5bOZuMGnm/TEyikDlGTfJvAhUSDkihqzto+Jbfd66nxIHgjcP/c6Rmz5zH89irqBKHuJpbeQZHwrVOl0JVj6JshOOyyYKJFihvwEeJfm4v/jn3P4KeqagOJNKJu31xZ/4+FNPbz1/Vc9nGlZIpaXAJl98UdmMUunzjmlMeqRvWi9m20rDd==", android.util.Base64.DEFAULT) // 获取RSA Base64编码后的字符串
                    val keySpec = PKCS8EncodedKeySpec(keyBytes)
                    val keyFactory = KeyFactory.getInstance("RSA")
                    val privateKey = keyFactory.generatePrivate(keySpec)

                    // PKCS#1 v1.5 padding in decrypt mode, so each argument must be one ciphertext
                    // block as long as the key's modulus. One cipher serves both values because
                    // doFinal returns it to its initialised state.
                    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                    cipher.init(Cipher.DECRYPT_MODE, privateKey)
                    // A missing map entry becomes the text "null", which does not decrypt and so
                    // ends in the catch.
                    val encryptedPassword: ByteArray = android.util.Base64.decode(credentials["password"].toString(), android.util.Base64.DEFAULT)
                    val decryptedPassword : ByteArray = cipher.doFinal(encryptedPassword)

                    val encryptedUsername: ByteArray = android.util.Base64.decode(credentials["username"].toString(), android.util.Base64.DEFAULT)
                    val decryptedUsername : ByteArray = cipher.doFinal(encryptedUsername)
                    // String(ByteArray) uses the platform default charset, which is UTF-8 on
                    // Android.
                    val dict = mapOf("password" to String(decryptedPassword), "username" to String(decryptedUsername))
                    result.success(dict)
                }catch (ex: Exception) {
                    // Any failure, such as bad Base64, a wrong key or bad padding, is returned
                    // with the method name as the error code.
                    result.error(call.method, ex.message, null)
                }
            }
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "cyqa.smartclassroom.linphone").setMethodCallHandler { call, result ->
            if(call.method.contentEquals("linphoneLoginsServer")) {
                Log.d("linphone", "linphoneLoginsServer")
                WriteLogClass.getInstance().writeLogToFile("linphoneLoginsServer")
                val dict = call.arguments as Map<*, *>
                if (NewLinphoneService.isReady()) {
                    Log.d("linphone", "登录进来 检测read")
                    configureAccount(
                        dict["userName"].toString(),
                        dict["password"].toString(),
                        dict["domain"].toString()
                    )
                } else {
                    // The service is started by its class name, and readiness is then learned only
                    // by polling NewLinphoneService.isReady.
                    startService(
                        Intent()
                            .setClassName(
                                this,
                                "com.solmelix.flutter_app_smart_class.NewLinphoneService"
                            )
                    )
                    Log.d("linphone", "登录进来 检测not read")
                    // Polls every 30 ms with no timeout, so a service that never becomes ready
                    // leaves this thread waiting forever.
                    Thread {
                        Log.d("linphone", "Thread  run")
                        // Wait for Service to be ready
                        while (!NewLinphoneService.isReady()) {
                            try {
                                Thread.sleep(30)
                            } catch (e: InterruptedException) {
                                // An interrupt ends this worker thread with a RuntimeException,
                                // and the login below never runs.
                                throw RuntimeException("waiting thread sleep() has been interrupted")
                            }
                        }
                        // onServiceReady must come before configureAccount, because it creates the
                        // mAccountCreator that configureAccount needs.
                        mHandler!!.post {
                            Log.d("linphone", "Thread   LinphoneService.isReady")
                            onServiceReady()
                            configureAccount(
                                dict["userName"].toString(),
                                dict["password"].toString(),
                                dict["domain"].toString()
                            )
                        }
                    }.start()
                }
            }else if(call.method.contentEquals("linphoneOutgoing")) {
                // The address text is resolved by the core, and a video-enabled call is placed
                // only if interpretUrl returns an address; otherwise nothing is dialed.
                val dict = call.arguments as Map<*, *>
                Log.d("linphone", "linphoneLoginsServerdictdict" + dict)
                WriteLogClass.getInstance().writeLogToFile("linphoneLoginsServerdictdict" + dict)
                val core: Core = NewLinphoneService.getCore()
                val addressToCall = core.interpretUrl(dict["address"].toString());
                // The !! throws if the core returns no call params.
                val videoCallParams = core.createCallParams(null)!!.apply {
                    enableVideo(true)
                }
                if (addressToCall != null) {
                    core.inviteAddressWithParams(addressToCall, videoCallParams);
                }
            }
        }

        // importLog writes the argument map's text to logcat and the log file. The other two
        // methods only update WriteLogClass.hasStoragePermission.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "cyqa.smartclassroom.importLog").setMethodCallHandler { call, result ->
            if (call.method == "importLog") {
                    val dict = call.arguments as Map<*, *>
                    Log.d(
                        "importLog", //key值
                        dict.toString() //打印内容
                    )
                    WriteLogClass.getInstance().writeLogToFile(dict.toString())
            }else if(call.method == "openWriteStorageAutor") {
                checkAndRequestStoragePermissions()
            }else if(call.method == "checkWritePermission") {
                checkWritePermission()
            }
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "cyqa.smartclassroom.errorReport").setMethodCallHandler { call, result ->
            if (call.method == "reportException") {
                // Title and stack are written as two separate entries, and a missing key writes
                // "null".
                val dict = call.arguments as Map<*, *>
                WriteLogClass.getInstance().writeLogToFile(dict["title"].toString())
                WriteLogClass.getInstance().writeLogToFile(dict["stack"].toString())
            }
        }

        // This must be set before the readiness check, because the polling thread posts through
        // it.
        mHandler = Handler()
        // This is the same wait as the login path, but once ready it only runs onServiceReady.
        if (NewLinphoneService.isReady()) {
            Log.d("linphone", "LinphoneService.isReady")
            onServiceReady()
        } else {
            startService(Intent().setClassName(this, "com.solmelix.flutter_app_smart_class.NewLinphoneService"))
            Thread {
                Log.d("linphone", "Thread  run")
                // Wait for Service to be ready
                while (!NewLinphoneService.isReady()) {
                    try {
                        Thread.sleep(30)
                    } catch (e: InterruptedException) {
                        throw RuntimeException("waiting thread sleep() has been interrupted")
                    }
                }
                mHandler!!.post {
                    Log.d("linphone", "Thread   LinphoneService.isReady")
                    onServiceReady()
                }
            }.start()
        }
    }

    private fun onServiceReady() {
        // Startup and login can both reach this. When the creator already belongs to the current
        // core, the guard keeps the listener from being added twice and the accounts from being
        // wiped again.
        if (mAccountCreator?.core == NewLinphoneService.getCore()) return
        mAccountCreator = NewLinphoneService.getCore().createAccountCreator(null)
        mCoreListener = MainActivityOnServiceReadyClosure()
        NewLinphoneService.getCore().addListener(mCoreListener)
        // Every new core starts with its saved accounts cleared, so each login goes through
        // configureAccount.
        deleteLinphoneAccount()
    }

    override fun onDestroy() {
        // The listener is removed only when the service reports ready, since getCore is needed to
        // reach the core.
        if (NewLinphoneService.isReady()) NewLinphoneService.getCore().removeListener(mCoreListener)
        super.onDestroy()
    }

    /**
     * Removes each proxy config in the list and its auth info. With an empty list, the loop is
     * skipped and only the size is logged.
     */
    fun deleteLinphoneAccount() {
        val core = NewLinphoneService.getCore()
        //不管是否注销登录都需要把, 上一次的账号信息删除
        // 计算账号的数量
        val proxyConfigs = core.proxyConfigList
        if (proxyConfigs.isNotEmpty()) {
            Log.d("linphone", "proxyConfigs.isNotEmpty()")
            // Counting from 1 and indexing with i - 1 visits every element once. For 2 configs it
            // reads indices 0 and 1.
            for (i in 1..proxyConfigs.size) {
                Log.d("linphone", "proxyConfigs i = " + i)
                val proxyConfig = proxyConfigs[i - 1]
                proxyConfig?.let {
                    core.removeProxyConfig(it)
                    // Removing the matching auth info as well means no saved credentials remain
                    // for the next login.
                    val authInfo = it.findAuthInfo()
                    authInfo?.let { authInfo ->
                        core.removeAuthInfo(authInfo);
                    }
                }
            }
        }
        Log.d("linphone", "proxyConfigs.size == " + proxyConfigs.size)
    }

    /**
     * Reads the current grant state into the log writer's flag without asking the user.
     */
    fun checkWritePermission() {
        val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        val res = packageManager.checkPermission(permission, packageName)
        if (res == PackageManager.PERMISSION_GRANTED) {
            WriteLogClass.getInstance().hasStoragePermission = true
        } else {
            WriteLogClass.getInstance().hasStoragePermission = false
        }
    }

    /**
     * When the permission is not yet granted, this shows the system request with request code 0
     * and then checks the grant again.
     */
    fun checkAndRequestStoragePermissions() {
        Log.d("TAG","checkAndRequestStoragePermissions")
        val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        val res = packageManager.checkPermission(permission, packageName)
        Log.d("TAG","writerStorage"+ res)
        if (res == PackageManager.PERMISSION_GRANTED) {
            WriteLogClass.getInstance().hasStoragePermission = true
        } else {
            val permissions = ArrayList<String>()
            permissions.add(permission)
            if (permissions.size > 0) {
                ActivityCompat.requestPermissions(
                    this,
                    permissions.toTypedArray(),
                    0
                )
                // The grant is checked again after a fixed 5-second wait on mHandler's thread. If
                // the user answers later, the flag stays false until another check.
                Thread {
                    try {
                        Thread.sleep(5000)
                    } catch (e: InterruptedException) {
                        throw RuntimeException("waiting thread sleep() has been interrupted")
                    }
                    //请求权限并等待5秒后重新检查权限
                    mHandler!!.post {
                        Log.d("TAG","这样能执行吗？")
                        val res = packageManager.checkPermission(permission, packageName)
                        if (res == PackageManager.PERMISSION_GRANTED) {
                            WriteLogClass.getInstance().hasStoragePermission = true
                        } else {
                            WriteLogClass.getInstance().hasStoragePermission = false
                        }
                    }
                }.start()
            }
        }
    }

    /**
     * Login is skipped when the default account's auth info has the same username and the same
     * host. The host is the domain text before the first ':', so "server:5060" is compared as
     * "server".
     */
    fun configureAccount(username: String, password: String, domain: String) {
        // 判断是否是同一个账号会话
        val core = NewLinphoneService.getCore()
        val proxyConfig = core.defaultProxyConfig //获取当前默认账号信息
        val authInfo = proxyConfig?.findAuthInfo()
        //判断登录状态
        authInfo?.let {
            val domainArray = domain.split(":")
            Log.d("linphone", "账号信息username" + username + it.username + "domain" +
                    domainArray[0] + it.domain )
            if (it.username == username && it.domain == domainArray[0]) {
                Log.d("linphone", "表明就是同一个账号 无需再次登录")
                return
            }
            Log.d("linphone", "表明不是同一个账号 需要登录")
        }
        // Reached only when there is no default account or it has no auth info. The fall-through
        // then creates a new account.
        if (authInfo == null) {
            Log.d("linphone", "表明没有账号 需要登录")
        }
        // The creator gets the full domain, port included, and uses TCP. createProxyConfig builds
        // the account in the core, and it becomes the default so the next call can compare against
        // it.
        mAccountCreator?.let {
            it.username = username
            it.password = password
            it.domain = domain
            it.setTransport(TransportType.Tcp)
            val proxyConfigCreated: ProxyConfig = it.createProxyConfig()
            NewLinphoneService.getCore().setDefaultProxyConfig(proxyConfigCreated)
        }
    }

}
