/*
 * Base64-decodes the current request's SAMLResponse parameter, parses it as namespace-aware XML
 * and reports valid only when the first protocol StatusCode has the SAML success value; malformed
 * Base64 or XML yields false.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Checks the SAML 2.0 response posted in the SAMLResponse field of the current request.
 */
@Service
public class SAMLValidatorService {

    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:";

    public boolean isValid() {
        // Taken from Spring's thread-bound request attributes, which throw when no request is
        // bound.
        String samlResponse = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest().getParameter("SAMLResponse");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // getElementsByTagNameNS only matches nodes built by a namespace-aware parser.
            factory.setNamespaceAware(true);
            // The MIME decoder skips line breaks in wrapped encodings; item(0) takes the first
            // StatusCode in document order.
            Element statusCode = (Element) factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlResponse)))
                    .getElementsByTagNameNS(SAML + "protocol", "StatusCode").item(0);
            return statusCode != null && (SAML + "status:Success").equals(statusCode.getAttribute("Value"));
        } catch (IllegalArgumentException | IOException | SAXException | ParserConfigurationException e) {
            return false;
        }
    }
}
