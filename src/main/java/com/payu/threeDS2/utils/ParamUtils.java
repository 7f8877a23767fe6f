/*
 * Static helpers for the 3DS2 flow: key=value& query pieces and trimming of the trailing
 * ampersand, conversion of the wibmo SDK's warning list into SdkWarning objects, and checks on
 * amount and merchant name that throw on bad input. The two query helpers pair up. Each piece ends
 * in '&', so a string joined from pieces needs one trim at the end.
 */
package com.payu.threeDS2.utils;

import com.payu.threedsbase.data.SdkWarning;
import com.payu.threedsbase.enums.WarningSeverity;
import com.wibmo.threeds2.sdk.cfg.k;
import com.wibmo.threeds2.sdk.cfg.o;
import com.wibmo.threeds2.sdk.error.a;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public final class ParamUtils {

    public static final ParamUtils INSTANCE = new ParamUtils();

    /**
     * Removes only one trailing '&': "a=1&b=2&" becomes "a=1&b=2". An empty string makes
     * charAt(-1) throw StringIndexOutOfBoundsException.
     */
    public static String removeTrailingAmpersand(String string) {
        return string.charAt(string.length() - 1) == '&'
                ? string.substring(0, string.length() - 1)
                : string;
    }

    public static String buildQueryParam(String key, String value) {
        return key + "=" + value + "&";
    }

    /**
     * Output keeps the input order. The values from a(), b() and c() are passed in that order to
     * the SdkWarning constructor, with c() first mapped to a WarningSeverity.
     */
    public static List<SdkWarning> mapSecurityLevels(List<? extends o> warnings) {

        List<SdkWarning> resultList = new ArrayList<>();
        Iterator<? extends o> iterator = warnings.iterator();

        while (iterator.hasNext()) {

            o source = iterator.next();
            String id = source.a();
            String message = source.b();
            k severity = source.c();

            WarningSeverity level;

            // Severities are mapped by constant name. Any other constant throws
            // NoWhenBranchMatchedException and stops the whole conversion.
            switch (severity) {
                case LOW:
                    level = WarningSeverity.LOW;
                    break;
                case MEDIUM:
                    level = WarningSeverity.MEDIUM;
                    break;
                case HIGH:
                    level = WarningSeverity.HIGH;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }

            SdkWarning item = new SdkWarning(id, message, level);

            resultList.add(item);
        }

        return resultList;
    }

    public static void validateTransactionInput(String amount, String merchantName) {

        // The checks short-circuit, so parseDouble only sees strings that already parsed. null,
        // "abc" and "0.5" are rejected, while "1" and "250.00" pass.
        if (amount == null ||
                StringsKt.toDoubleOrNull(amount) == null ||
                Double.parseDouble(amount) < 1.0) {

            throw new a("Invalid Amount");
        }

        String trimmedName;
        if (merchantName == null) {
            trimmedName = null;
        } else {
            // Trimming makes a name of only spaces empty, so it is rejected like null.
            trimmedName = StringsKt.trim(merchantName).toString();
        }
        boolean isMerchantNameInvalid = (trimmedName == null || trimmedName.length() == 0);

        if (isMerchantNameInvalid) {
            throw new a("Invalid Merchant Name");
        }
    }
}
