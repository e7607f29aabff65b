package se.rallarel.dept44.configuration;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.cloud.config.client.ConfigServicePropertySourceLocator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import se.rallarel.dept44.security.Truststore;

/**
 * Configuration class providing a custom config service property source locator bean
 */
@Configuration
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ConfigClientBootstrapConfiguration {

	/**
	 * Configures and creates a new {@link ConfigServicePropertySourceLocator} with a custom rest
	 * template containing a HttpClient with a SSL context using certificates set in the truststore.
	 * Hostname verification is disabled.
	 * @see Truststore
	 * @see ConfigClientProperties
	 * @param truststore
	 * @param configClientProperties
	 * @return a {@link ConfigServicePropertySourceLocator}
	 */
	@Bean
	ConfigServicePropertySourceLocator configServicePropertySourceLocator(Truststore truststore, 
			ConfigClientProperties configClientProperties){
		
		var sslContext = truststore.getSSLContext();
		var sslConnectionSocketFactory = SSLConnectionSocketFactoryBuilder.create()
				.setSslContext(sslContext)
				.setHostnameVerifier(new NoopHostnameVerifier())
				.build();
		var httpClientConnectionManager = PoolingHttpClientConnectionManagerBuilder.create()
				.setSSLSocketFactory(sslConnectionSocketFactory).build();
		var httpClient = HttpClients.custom()
				.setConnectionManager(httpClientConnectionManager)
				.evictExpiredConnections()
				.build();
		
		var configServicePropertySourceLocator = new ConfigServicePropertySourceLocator(configClientProperties);
		configServicePropertySourceLocator.setRestTemplate(new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient)));
        return configServicePropertySourceLocator;
    }
	
}
