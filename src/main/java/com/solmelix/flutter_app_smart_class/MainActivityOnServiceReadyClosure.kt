/*
 * Reacts to Linphone SIP registration changes: Ok and Failed go to logcat and, through
 * WriteLogClass, to the log file, while other states go to logcat only.
 */
package com.solmelix.flutter_app_smart_class

import android.util.Log
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.ProxyConfig
import org.linphone.core.RegistrationState

class MainActivityOnServiceReadyClosure internal constructor() : CoreListenerStub() {

    override fun onRegistrationStateChanged(core: Core, cfg: ProxyConfig, state: RegistrationState, message: String) {

        if (state == RegistrationState.Ok) {
            Log.d("linphone","loginSipsuccese")
            WriteLogClass.getInstance().writeLogToFile("linphoneLoginSipsuccese")

        } else if (state == RegistrationState.Failed) {
            Log.d("linphone","loginSipFailed")
            WriteLogClass.getInstance().writeLogToFile("linphoneLoginSipFailed")

        } else {
            // Any other state is logged by its toString text and is not written to file.
            Log.d("linphone",state.toString())
        }

    }

}
