/*
 * Starts the application twice against a local HTTPS server that answers like a Spring Cloud
 * Config Server, expecting the greeting property to load when the truststore trusts the server's
 * key and startup to fail when it does not.
 */
package se.rallarel.dept44.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;

import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class ConfigClientBootstrapConfigurationTest {

	@Test
	void readsConfigurationOverHttpsOnlyWhenTruststoreHoldsCertificate() throws Exception {
		var password = "secret".toCharArray();
		// Port 0 lets the system pick a free port, which start reads back for the config URI.
		var server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContextBuilder.create()
				.loadKeyMaterial(getClass().getResource("/server.p12"), password, password).build()));
		server.createContext("/", exchange -> {
			// Mirrors the config server's environment response, in which each property source maps
			// property names to values.
			var body = "{\"propertySources\":[{\"name\":\"app\",\"source\":{\"greeting\":\"hello\"}}]}".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			assertEquals("hello", start(server, "trust.p12").getEnvironment().getProperty("greeting"));
			// With fail-fast set, a failed configuration fetch aborts startup rather than
			// continuing without the property.
			assertThrows(IllegalStateException.class, () -> start(server, "other.p12"));
		} finally {
			// Stopping with no delay frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	private ConfigurableApplicationContext start(HttpsServer server, String truststore) {
		return new SpringApplicationBuilder(getClass()).run("--spring.cloud.config.fail-fast=true",
				"--spring.cloud.config.uri=https://localhost:" + server.getAddress().getPort(),
				"--truststore.location=classpath:" + truststore, "--truststore.password=secret");
	}
}
