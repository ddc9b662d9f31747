/*
 * Rejects a POST whose URL ends in /saml/SSO with 401 unless the validator approves its SAML
 * response; every other request passes straight down the chain. The validator reads the request
 * from Spring's thread-bound context, so it must run on the thread serving that request.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.filter;

import cat.gencat.ctti.canigo.arch.security.saml.authentication.service.SAMLValidatorService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Lets a POST to the ACS endpoint go on only when its SAML response is valid.
 */
@Component
public class SAMLProcessingCapturingFilter extends GenericFilterBean {

    @Autowired
    private SAMLValidatorService samlValidatorService;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Because && short-circuits, the validator only runs after the URL and method tests pass,
        // so other requests never parse XML.
        if (httpRequest.getRequestURL().toString().endsWith("/saml/SSO")
                && "POST".equals(httpRequest.getMethod()) && !samlValidatorService.isValid()) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            // Returning skips the chain, so no later filter or servlet handles the rejected
            // request.
            return;
        }
        chain.doFilter(request, response);
    }

    public SAMLValidatorService getSamlValidatorService() {
        return samlValidatorService;
    }
}
