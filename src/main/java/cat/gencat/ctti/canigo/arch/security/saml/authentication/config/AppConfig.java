package cat.gencat.ctti.canigo.arch.security.saml.authentication.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring context that joins the SAML capturing filter and its validator.
 */
@Configuration
@ComponentScan("cat.gencat.ctti.canigo.arch.security.saml.authentication")
public class AppConfig {
}
