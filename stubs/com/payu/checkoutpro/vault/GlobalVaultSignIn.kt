// Stand-in for the saved-options vault's sign-in service: it signs the payer in by the phone number,
// with no OTP step, and keeps the session where the checkout reads it.
package com.payu.checkoutpro.vault

import android.content.Context
import com.payu.ui.model.utils.Utils
import java.util.UUID

object GlobalVaultSignIn {
    /** Signs in a 10-digit phone number: its session token is stored with it. */
    fun signIn(context: Context, phone: String?): Boolean {
        if (phone == null || !phone.matches(Regex("\\d{10}"))) return false
        context.getSharedPreferences(Utils.GLOBAL_VAULT_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(Utils.GLOBAL_VAULT_PHONE, phone)
            .putString(Utils.GLOBAL_VAULT_TOKEN, UUID.randomUUID().toString())
            .commit()
        return true
    }

    fun signOut(context: Context) {
        context.getSharedPreferences(Utils.GLOBAL_VAULT_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit()
    }
}
