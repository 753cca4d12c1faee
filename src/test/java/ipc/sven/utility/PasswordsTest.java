/*
 * Hashes a password with a fresh salt and checks that only the exact characters verify, letter
 * case included. Then it issues a user token through TokenProvider and checks its subject and a
 * future expiry. Tokens signed with another key, or not signed at all, must be rejected with
 * JwtException.
 */
package ipc.sven.utility;

import static org.junit.Assert.*;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.UUID;

import org.junit.Test;

/** Password hashes and user tokens accept only the genuine secret; user tokens expire. */
public class PasswordsTest {

    @Test
    public void onlyTheRightPasswordMatches() {
        byte[] salt = Passwords.getNextSalt();
        byte[] hash = Passwords.hash("secret".toCharArray(), salt);
        assertTrue(Passwords.isExpectedPassword("secret".toCharArray(), salt, hash));
        assertFalse(Passwords.isExpectedPassword("Secret".toCharArray(), salt, hash));
    }

    @Test
    public void userTokenMustBeSignedWithTheServerKey() {
        String token = TokenProvider.getUserToken(UUID.randomUUID(), "admin", "admin", "test", UUID.randomUUID());
        assertEquals("admin", TokenProvider.verifyUserToken(token).getSubject());
        assertTrue(TokenProvider.verifyUserToken(token).getExpiration().after(new Date()));
        // Same subject and algorithm but a different key, so only the signature can cause the
        // rejection.
        String otherKey = Jwts.builder().setSubject("admin")
                .signWith(SignatureAlgorithm.HS512, Passwords.base64Encode("another key".getBytes())).compact();
        assertThrows(JwtException.class, () -> TokenProvider.verifyUserToken(otherKey));
        assertThrows(JwtException.class, () -> TokenProvider.verifyUserToken(Jwts.builder().setSubject("admin").compact()));
    }
}
