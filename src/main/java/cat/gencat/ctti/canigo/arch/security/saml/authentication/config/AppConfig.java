package cat.gencat.ctti.canigo.arch.security.saml.authentication.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring context of the SAML authentication: the capturing filter and its validator service.
 */
@Configuration
@ComponentScan("cat.gencat.ctti.canigo.arch.security.saml.authentication")
public class AppConfig {
}
