/*
 * Verifies that a signature matches signed data under an RSA public key given as base64 X.509
 * bytes. Empty input returns false. A key that cannot be decoded throws IOException. A platform
 * without RSA or SHA1withRSA throws RuntimeException. A signature that fails to decode or verify
 * returns false.
 */
package com.obtelin.photogallery;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's RSA signature against the app's base64 X.509 public key.
 */
public class Security {
    private static final String TAG = "Security";

    /**
     * True when signature is a valid SHA1withRSA signature of signedData; a key that does not
     * decode is an IOException.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // Any empty argument returns false before the key is decoded.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key;
        try {
            // Base64.decode throws IllegalArgumentException on bad base64, so that case is grouped
            // with a bad key spec as an IOException.
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid key specification: " + e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform's default charset, and the signature must have been made
            // over the same bytes.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException | IllegalArgumentException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
