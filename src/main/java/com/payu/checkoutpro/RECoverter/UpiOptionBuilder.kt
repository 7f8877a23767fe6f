package com.payu.checkoutpro.RECoverter

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.checkoutpro.utils.ParamsFactory
import com.payu.india.Model.QuickPay.QuickPayOption

object UpiOptionBuilder {
    /**
     * The name is mapped in one pass, so "GPay" becomes "GooglePay" and does not chain on to
     * "google_pay".
     */
    fun mapUpiAppName(code: String): String =
        when (code) {
            "GPay" -> "GooglePay"
            "GooglePay" -> "google_pay"
            else -> code
        }


    fun buildUpiOptions(context: Context, payment: QuickPayOption): ArrayList<PaymentOption> {
        val paymentOption = UPIOption()
        val paymentOptions: ArrayList<PaymentOption> = ArrayList()
        // A title of "PhonePe-1234" gives "PhonePe", and "GooglePay-x" is stored as "GPay". A
        // title without '-' leaves bankName at its default.
        payment.title()?.split("-")?.takeIf { it.size > 1 }?.let {
            val bankPrefix = it[0]
            paymentOption.bankName = if (bankPrefix == "GooglePay") "GPay" else bankPrefix
        }

        paymentOption.otherParams = ParamsFactory.buildOtherParams(
            "upi", payment.optionCode()
        )
        (paymentOption.otherParams as? HashMap<String, Any>)?.apply {
            put("isL1Option", true)
            put("upiAppName", mapUpiAppName(paymentOption.bankName))
        }
        paymentOption.bankDown = !payment.isActive()
        paymentOption.vpa = payment.subText()
        // Uses the same mapping as upiAppName, so "GPay" gives bankCode "GooglePay".
        paymentOption.bankCode = mapUpiAppName(paymentOption.bankName)
        paymentOption.phoneNumber = payment.phoneNumber()
        if (payment.optionCode() == "INTENT") {
            paymentOption.paymentType = PaymentType.UPI_INTENT
            val bankName = paymentOption.bankName
            // With no application context, the INTENT option is never added.
            context.applicationContext?.let { applicationContext ->
                val upiApps = ArrayList<PaymentOption>()
                val upiIntent = Intent()
                upiIntent.setData(Uri.parse("upi://pay?"))
                val packageManager = applicationContext.packageManager
                val appList = packageManager.queryIntentActivities(upiIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in appList) {
                    try {
                        val packageInfo =
                            applicationContext.packageManager.getPackageInfo(
                                resolveInfo.activityInfo.packageName, 0
                            )
                        applicationContext.packageManager.getApplicationIcon(packageInfo.applicationInfo!!)
                        val upiOption = UPIOption()
                        upiOption.bankName =
                            applicationContext.packageManager.getApplicationLabel(
                                packageInfo.applicationInfo!!
                            ).toString()
                        upiOption.packageName = packageInfo.packageName
                        upiApps.add(upiOption)
                    } catch (e: PackageManager.NameNotFoundException) {
                        // A package that cannot be resolved is skipped, and the remaining apps are
                        // still checked.
                        e.printStackTrace()
                    }
                }
                upiApps
            }?.find { it.bankName.uppercase() == bankName.uppercase() }?.let { installedApp ->
                (installedApp as? UPIOption)?.packageName?.let { packageName ->
                    paymentOption.packageName = packageName
                    // The rename happens after the label match, so the match compares
                    // installed-app labels against "GPay" while the stored option ends up as
                    // "GooglePay".
                    if (paymentOption.bankName == "GPay") {
                        paymentOption.bankName = when (paymentOption.bankName) {
                            "GooglePay" -> "google_pay"
                            "GPay" -> "GooglePay"
                            else -> paymentOption.bankName
                        }
                    }
                    // This is reached only when a matching installed app has a package name.
                    // Otherwise the INTENT option is left out and the returned list is empty.
                    paymentOptions.add(paymentOption)
                }
            }
        } else {
            paymentOption.paymentType = PaymentType.UPI
            paymentOptions.add(paymentOption)
        }
        return paymentOptions
    }
}
