/*
 * Issues and checks signed JWTs of two kinds: user tokens signed with HS512 under one class-wide
 * key, and Orchid tokens signed with HS256 under that Orchid's shared secret. Both kinds expire an
 * hour after issue. Orchid token times are set on the Orchid's estimated clock, and
 * verifyOrchidToken repeats that estimate. A token that has expired on the local clock can
 * therefore still pass.
 */
package ipc.sven.utility;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import ipc.sven.db.tables.pojos.Orchid;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenProvider
{
	static final Logger logger = LoggerFactory.getLogger(TokenProvider.class);
	private static final int TOKEN_LIFESPAN_MILLIS = 60 * 60 * 1000;
	private static final String USER_TOKEN_KEY = Passwords.base64Encode("This is not a key".getBytes());
	
	/**
	 * The user id becomes the JWT id and the user name the subject, while role and applicationId
	 * are custom claims. applicationId must be non-null, because toString is called on it.
	 */
	public static String getUserToken(final UUID userId, final String userName, final String role, String issuer, UUID applicationId)
	{
		return Jwts.builder()
				.claim("role", role)
				.claim("applicationId", applicationId.toString())
	            .setId(userId.toString())
	            .setIssuer(issuer)
	            .setIssuedAt(new Date(System.currentTimeMillis()))
	            .setExpiration(new Date(System.currentTimeMillis() + TOKEN_LIFESPAN_MILLIS))
	            .setSubject(userName)
	            .signWith(SignatureAlgorithm.HS512, USER_TOKEN_KEY)
	            .compact();
	}
	
	/**
	 * Throws a JwtException unless the token is signed with the key that getUserToken signs with
	 * and has not expired.
	 */
	public static Claims verifyUserToken(String jwt)
	{
		return Jwts.parser().setSigningKey(USER_TOKEN_KEY).parseClaimsJws(jwt).getBody();
	}
	
	/**
	 * Subtracts the stored offset, in milliseconds, from the local clock. Example: with an offset
	 * of 5000, local time 100000 maps to an Orchid time of 95000.
	 */
	private static Date getOrchidDate(Orchid orchid)
	{
		Date fusionNow = new Date();
		Date orchidNow = new Date(fusionNow.getTime() - orchid.getTimeoffset());
		return orchidNow;
	}
	
	public String getOrchidToken(Orchid orchid)
	{
		return getOrchidToken(orchid, "FUSION");
	}
	
	public String getOrchidToken(Orchid orchid, String issuer)
	{
		Date orchidNow = getOrchidDate(orchid);
		Date orchidTokenExpires = new Date(orchidNow.getTime() + TOKEN_LIFESPAN_MILLIS);
		// jjwt treats the shared-secret string as a Base64-encoded key, which matches
		// verifyOrchidToken Base64-decoding the same string.
		return Jwts.builder()
	            .setId(orchid.getId().toString())
	            .setIssuer(issuer)
	            .setExpiration(orchidTokenExpires)
	            .setIssuedAt(orchidNow)
	            .setHeaderParam("typ","JWT")
	            .signWith(SignatureAlgorithm.HS256, orchid.getSharedsecret())
	            .compact();
	}
	
	public boolean verifyOrchidToken(Orchid orchid, String jwt)
	{
		try 
		{	//This line will throw an exception if it is not a signed JWS (as expected)
			Jwts.parser()         
					.setSigningKey(DatatypeConverter.parseBase64Binary(orchid.getSharedsecret()))
					.parseClaimsJws(jwt).getBody();
			//the getBody call will throw an exception if it is not a claims JWS (as expected)
			return true;
		}
		catch (ExpiredJwtException e) //This allows for skew which is not good practice
		{
			// Example: with an offset of 5000, a token that expired 3000 ms ago locally still has
			// 2000 ms left on the Orchid's clock, so it is accepted.
			Claims claims = e.getClaims();
			Date orchidNow = getOrchidDate(orchid);
			if ( orchidNow.before(claims.getExpiration()))
				return true;
			logger.error(e.getMessage(), e);
		}
		catch (UnsupportedJwtException e)
		{
			logger.error(e.getMessage(), e);
		}
		catch (MalformedJwtException e)
		{
			logger.error(e.getMessage(), e);
		}
		catch (SignatureException e)
		{
			logger.error(e.getMessage(), e);
		}
		catch (IllegalArgumentException e)
		{
			logger.error(e.getMessage(), e);
		}
		// The caught parse failures are logged and reported as false. Other JwtException types are
		// not caught and propagate.
		return false;
	}
}
