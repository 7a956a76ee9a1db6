/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which Maven
 * Central does not serve. Consent is not required here: an update succeeds later on the main
 * thread, no form is shown, and ads may be requested once an update has succeeded.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    private var consentInformation: ConsentInformation? = null

    /** One for the app. */
    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation {
        val app = context.applicationContext
        return consentInformation?.takeIf { it.app === app }
            ?: ConsentInformation(app).also { consentInformation = it }
    }

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        // No form is required, so the listener hears at once that nothing went wrong.
        listener.onConsentFormDismissed(null)
    }
}

class ConsentInformation internal constructor(internal val app: Context) {
    private var updated = false

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        successListener: OnConsentInfoUpdateSuccessListener,
        failureListener: OnConsentInfoUpdateFailureListener
    ) {
        Handler(Looper.getMainLooper()).post {
            updated = true
            successListener.onConsentInfoUpdateSuccess()
        }
    }

    /**
     * False until an update succeeds in this process; the real SDK also answers from consent
     * stored in earlier sessions.
     */
    fun canRequestAds() = updated

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }
}

class ConsentRequestParameters {
    class Builder {
        /**
         * The flag is dropped here, while the real builder passes it on to the consent request.
         */
        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class FormError

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}
