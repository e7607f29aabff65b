package se.rallarel.dept44.security;

import javax.net.ssl.SSLContext;

import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Truststore read from the PKCS12 file at {@code truststore.location}
 */
@Component
public class Truststore {

	private final SSLContext sslContext;

	public Truststore(@Value("${truststore.location}") Resource location,
			@Value("${truststore.password}") String password) throws Exception {
		sslContext = SSLContextBuilder.create().loadTrustMaterial(location.getURL(), password.toCharArray()).build();
	}

	/**
	 * @return a SSL context trusting the certificates in the truststore
	 */
	public SSLContext getSSLContext() {
		return sslContext;
	}
}
