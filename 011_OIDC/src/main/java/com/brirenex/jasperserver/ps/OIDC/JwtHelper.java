package com.brirenex.jasperserver.ps.OIDC;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.okta.jwt.JwtVerifier;
import com.okta.jwt.impl.NimbusJwtVerifier;
import com.okta.jwt.impl.OktaJWTClaimsVerifier;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

/**
 * <p>
 * For internal use.
 * Builds the verifier of the identity provider's tokens (RS256 signature from the provider's key
 * set, issuer, audience, client id, expiry). The key set is read from the JWKS URL when one is
 * set, else from the issuer's discovery document.
 **/
public class JwtHelper {

	private String issuerUrl;
	/**
	 * Used when no audience is set.
	 */
	private String audience = "api://default";
	private String clientId;
	private String jwksUrl;
	/**
	 * Both timeouts are in milliseconds and apply to the discovery and key set requests.
	 */
	private int connectionTimeout = 1000;
	private int readTimeout = 1000;

	public JwtHelper setIssuerUrl(String issuerUrl) {
		this.issuerUrl = issuerUrl != null ? issuerUrl.replaceAll("/$", "") : null;
		return this;
	}

	public JwtHelper setAudience(String audience) {
		this.audience = audience;
		return this;
	}

	public JwtHelper setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public JwtHelper setJWKSUrl(String jwksUrl) {
		this.jwksUrl = jwksUrl;
		return this;
	}

	public JwtHelper setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public JwtHelper setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	/**
	 * @throws IOException when the discovery document cannot be read or parsed
	 */
	public JwtVerifier build() throws IOException {
		// Responses are limited to 51200 bytes (50 KiB).
		DefaultResourceRetriever retriever = new DefaultResourceRetriever(connectionTimeout, readTimeout, 51200);
		URL keySetUrl;
		if (jwksUrl != null) {
			// A configured JWKS URL wins, and the discovery document is never fetched.
			keySetUrl = new URL(jwksUrl);
		} else {
			// The added "/" keeps the issuer's last path segment: ".../oauth2/default" resolves to
			// ".../oauth2/default/.well-known/openid-configuration". Without it, "default" would
			// be replaced.
			URL discoveryUrl = URI.create(issuerUrl + "/").resolve(".well-known/openid-configuration").toURL();
			try {
				keySetUrl = OIDCProviderMetadata.parse(retriever.retrieveResource(discoveryUrl).getContent())
						.getJWKSetURI().toURL();
			} catch (ParseException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		ConfigurableJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<SecurityContext>();
		// Only RS256 tokens are accepted, with keys fetched through the same retriever and limits.
		processor.setJWSKeySelector(new JWSVerificationKeySelector<SecurityContext>(JWSAlgorithm.RS256,
				new RemoteJWKSet<SecurityContext>(keySetUrl, retriever)));
		processor.setJWTClaimsSetVerifier(new OktaJWTClaimsVerifier<SecurityContext>(issuerUrl, audience, clientId));
		return new NimbusJwtVerifier(processor);
	}
}
