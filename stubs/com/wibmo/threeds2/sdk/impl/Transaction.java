// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.impl;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import com.wibmo.threeds2.sdk.c;
import com.wibmo.threeds2.sdk.event.ErrorMessage;
import com.wibmo.threeds2.sdk.p;
import com.wibmo.threeds2.sdk.q;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONObject;

/** A transaction; the challenge has no UI and reports from the challenge parameters it is given. */
final class Transaction implements p {
    private final q params;
    private volatile boolean closed;

    Transaction(String sdkAppID, String sdkReferenceNumber, String dsId, PublicKey dsKey,
                String messageVersion, String locale) {
        ECPublicKey ephemeral;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            ephemeral = (ECPublicKey) generator.generateKeyPair().getPublic();
        } catch (Exception e) {
            throw new com.wibmo.threeds2.sdk.error.d("Ephemeral key generation failed: " + e.getMessage());
        }
        String deviceData;
        try {
            deviceData = new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("locale", locale)
                    .put("timeZone", TimeZone.getDefault().getID())
                    .toString();
        } catch (Exception e) {
            throw new com.wibmo.threeds2.sdk.error.d("Device data collection failed");
        }
        params = new q(UUID.randomUUID().toString(), sdkAppID, sdkReferenceNumber, ephemeral, dsKey, dsId,
                messageVersion, deviceData);
    }

    @Override
    public q b() {
        if (closed) throw new com.wibmo.threeds2.sdk.error.d("Transaction closed");
        return params;
    }

    @Override
    public void a(Activity activity, com.wibmo.threeds2.sdk.cfg.e challenge, c receiver, int timeoutMinutes) {
        if (activity == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: activity is null");
        if (challenge == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: challengeParameters is null");
        if (receiver == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: receiver is null");
        if (timeoutMinutes < 5) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: timeout must be at least 5 minutes");
        if (closed) throw new com.wibmo.threeds2.sdk.error.d("Transaction closed");
        Runnable outcome = outcome(challenge, receiver);
        new Handler(Looper.getMainLooper()).post(outcome);
    }

    private Runnable outcome(com.wibmo.threeds2.sdk.cfg.e challenge, c receiver) {
        if (isBlank(challenge.getThreeDSServerTransId()) || isBlank(challenge.getAcsTransId())
                || isBlank(challenge.getAcsRefNumber())) {
            return () -> receiver.c(new com.wibmo.threeds2.sdk.event.e("Invalid challenge parameters"));
        }
        // The signature is not checked in this stub, unlike an EMV 3DS SDK, which verifies the ACS
        // signature on this content before using it.
        JSONObject payload = decodePayload(challenge.getAcsSignedContent());
        if (payload == null || !payload.has("acsTransID")) {
            return protocolError(receiver, "Invalid ACS signed content");
        }
        if (!challenge.getAcsTransId().equals(payload.optString("acsTransID"))) {
            return protocolError(receiver, "ACS transaction id mismatch");
        }
        if (payload.has("challengeCancel")) {
            return () -> {
                receiver.e(com.wibmo.threeds2.sdk.event.a.THREEDS_ACS_LOADED);
                receiver.b(new com.wibmo.threeds2.sdk.event.c("Challenge cancelled by the user", null));
            };
        }
        String transStatus = payload.isNull("transStatus") ? null : payload.optString("transStatus");
        String sdkTransID = params.sdkTransID;
        return () -> {
            receiver.e(com.wibmo.threeds2.sdk.event.a.THREEDS_ACS_LOADED);
            receiver.d(new com.wibmo.threeds2.sdk.event.c(sdkTransID, transStatus));
        };
    }

    private static Runnable protocolError(c receiver, String description) {
        return () -> receiver.g(new com.wibmo.threeds2.sdk.event.d(new ErrorMessage(description)));
    }

    /** Payload of an unsigned compact JWS "header.payload.", or null when unreadable. */
    private static JSONObject decodePayload(String jws) {
        if (jws == null) return null;
        String[] parts = jws.split("\\.", -1);
        if (parts.length != 3 || parts[1].isEmpty()) return null;
        try {
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public void close() {
        closed = true;
    }
}
