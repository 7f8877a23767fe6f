// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk;

import android.util.Base64;
import com.wibmo.threeds2.sdk.pojo.AuthenticationRequestParameters;
import com.wibmo.threeds2.sdk.pojo.EphemeralPublicKey;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Date;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/** Builds the device-data packet (AReq SDK parameters). */
public final class n {
    private static final String JWE_HEADER = "{\"alg\":\"RSA-OAEP-256\",\"enc\":\"A256GCM\"}";
    private static final SecureRandom RANDOM = new SecureRandom();

    private n() {
    }

    public static AuthenticationRequestParameters b(q params, Date date) {
        if (params == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: params is null");
        if (date == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: date is null");
        if (params.ephemeralPublicKey == null || params.dsPublicKey == null) {
            throw new com.wibmo.threeds2.sdk.error.d("Missing transaction keys");
        }
        String deviceData;
        try {
            JSONObject json = new JSONObject(params.deviceDataJson == null ? "{}" : params.deviceDataJson);
            json.put("timestamp", date.getTime());
            json.put("sdkTransID", params.sdkTransID);
            deviceData = json.toString();
        } catch (Exception e) {
            throw new com.wibmo.threeds2.sdk.error.d("Invalid device data");
        }

        AuthenticationRequestParameters out = new AuthenticationRequestParameters();
        out.sdkAppID = params.sdkAppID;
        out.sdkTransID = params.sdkTransID;
        out.sdkReferenceNumber = params.sdkReferenceNumber;
        out.sdkEncData = encrypt(deviceData.getBytes(StandardCharsets.UTF_8), params.dsPublicKey);
        out.sdkEphemPubKey = jwk(params.ephemeralPublicKey);
        return out;
    }

    /** Compact JWE, RSA-OAEP-256 + A256GCM. */
    private static String encrypt(byte[] plaintext, PublicKey dsKey) {
        try {
            String header = b64(JWE_HEADER.getBytes(StandardCharsets.UTF_8));
            byte[] cek = new byte[32];
            RANDOM.nextBytes(cek);
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);

            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, dsKey, new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] wrappedKey = rsa.doFinal(cek);

            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
            aes.updateAAD(header.getBytes(StandardCharsets.US_ASCII));
            byte[] sealed = aes.doFinal(plaintext);
            byte[] ciphertext = Arrays.copyOfRange(sealed, 0, sealed.length - 16);
            byte[] tag = Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length);
            Arrays.fill(cek, (byte) 0);

            return header + "." + b64(wrappedKey) + "." + b64(iv) + "." + b64(ciphertext) + "." + b64(tag);
        } catch (Exception e) {
            throw new com.wibmo.threeds2.sdk.error.d("Device data encryption failed: " + e.getMessage());
        }
    }

    private static EphemeralPublicKey jwk(ECPublicKey key) {
        EphemeralPublicKey jwk = new EphemeralPublicKey();
        jwk.crv = "P-256";
        jwk.kty = "EC";
        jwk.x = b64(fixed32(key.getW().getAffineX()));
        jwk.y = b64(fixed32(key.getW().getAffineY()));
        return jwk;
    }

    /** Big-endian unsigned bytes, left-padded or trimmed to exactly 32 bytes. */
    private static byte[] fixed32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
