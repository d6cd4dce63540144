/*
 * Creates and starts a Linphone core when the service is created, then stops and drops it on
 * destroy; the core is shared through a static field.
 */
package com.solmelix.flutter_app_smart_class

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.linphone.core.Core
import org.linphone.core.Factory

/** Keeps the Linphone core: ready from its creation until it is destroyed. */
class NewLinphoneService : Service() {

    override fun onCreate() {
        super.onCreate()
        core = Factory.instance().createCore(null, null, this).apply { start() }
    }

    override fun onDestroy() {
        core?.stop()
        // Clearing the field makes isReady false until the next onCreate.
        core = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile
        private var core: Core? = null

        @JvmStatic
        fun isReady() = core != null

        /**
         * Throws NullPointerException while no core exists, so check isReady first.
         */
        @JvmStatic
        fun getCore() = core!!
    }
}
