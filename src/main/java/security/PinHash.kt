package security

import android.util.Base64

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PBKDF2WithHmacSHA256 with a 256-bit key; hash and salt in Base64. A blank hash or salt never matches. */
fun verifyPin(pin: String, hash: String, salt: String, iterations: Int): Boolean {
    if (hash.isBlank() || salt.isBlank()) return false
    val spec = PBEKeySpec(pin.toCharArray(), Base64.decode(salt, Base64.DEFAULT), iterations, 256)
    val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    return MessageDigest.isEqual(derived, Base64.decode(hash, Base64.DEFAULT))
}
