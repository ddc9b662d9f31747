/*
 * Tests the doFilter method of SAMLProcessingCapturingFilter against mocked servlet requests. Two
 * cases stub too few request fields, and the call must throw NullPointerException. A third sends a
 * sequence of encoded SAML responses and counts how often the chain continues and how often 401 is
 * sent. setUp recreates the mocks and binds them to the thread before each test. NAME_ASCENDING
 * runs the tests in alphabetical order, so testDoFilter runs first.
 */
package cat.gencat.ctti.canigo.arch.security.saml.authentication.filter;

import cat.gencat.ctti.canigo.arch.security.saml.authentication.config.AppConfig;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The filter comes from the AppConfig Spring context, while the servlet objects are Mockito mocks
 * created for each test.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = {AppConfig.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SAMLProcessingCapturingFilterTest {

    private static final Logger log = LoggerFactory.getLogger(SAMLProcessingCapturingFilterTest.class);

    @Autowired
    private SAMLProcessingCapturingFilter samlProcessingCapturingFilter;

    @Mock
    private HttpServletRequest request;
    @Mock
    private HttpServletResponse response;
    @Mock
    private HttpSession httpSession;
    @Mock
    private FilterChain filterChain;

	@Before
    public void setUp() {
        if (log.isDebugEnabled()) {
            log.debug("Init settingUp");
        }
        // Mocks must be created before they are bound below, or a null request would be passed in.
        MockitoAnnotations.initMocks(this);
        // Binds the mocked request to the current thread so code that reads RequestContextHolder
        // sees it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        // Fails before any test body runs if the context supplied no filter bean or mock creation
        // failed.
        Assert.assertNotNull(samlProcessingCapturingFilter);
        Assert.assertNotNull(request);
        Assert.assertNotNull(response);
        Assert.assertNotNull(filterChain);
        Assert.assertNotNull(httpSession);
    }

    @Test
    public void testDoFilterACSendpoint() throws IOException, ServletException {
        Mockito.when(request.getMethod()).thenReturn(HttpMethod.POST.toString());
        Mockito.when(request.getRequestURL()).thenReturn(new StringBuffer("/saml/SSO"));
        // Checks that the validator service was injected, so a missing service is ruled out as the
        // cause of the expected exception.
        Assert.assertNotNull(samlProcessingCapturingFilter.getSamlValidatorService());
        // Unstubbed mock methods return null, and this path is expected to end in
        // NullPointerException.
        Assert.assertThrows(NullPointerException.class, () -> samlProcessingCapturingFilter.doFilter(request, response, filterChain));
    }

    @Test
    public void testDoFilter() throws IOException, ServletException {
        // Only the URI is stubbed here; getMethod and getRequestURL return null.
        Mockito.when(request.getRequestURI()).thenReturn("/saml/SSO");
        Assert.assertThrows(NullPointerException.class, () -> samlProcessingCapturingFilter.doFilter(request, response, filterChain));
    }

    @Test
    public void testDoFilterSAMLResponse() throws IOException, ServletException {
        Mockito.when(request.getMethod()).thenReturn(HttpMethod.POST.toString());
        Mockito.when(request.getRequestURL()).thenReturn(new StringBuffer("/app/saml/SSO"));
        // Consecutive stubbing: the first call returns the Success response and the second the
        // Requester one. The third and any later call return "not base64".
        Mockito.when(request.getParameter("SAMLResponse")).thenReturn(samlResponse("Success"),
                samlResponse("Requester"), "not base64");
        // Each pass calls the filter with the next stubbed SAMLResponse value.
        for (int i = 0; i < 3; i++) {
            samlProcessingCapturingFilter.doFilter(request, response, filterChain);
            // The default times(1) counts every call made so far. It holds on all three passes
            // only if the chain ran for the first request and not for the second or third.
            Mockito.verify(filterChain).doFilter(request, response);
        }
        // This URL is outside the SAML endpoint. The parameter stub still returns "not base64" if
        // the filter reads it.
        Mockito.when(request.getRequestURL()).thenReturn(new StringBuffer("/app/home"));
        samlProcessingCapturingFilter.doFilter(request, response, filterChain);
        // Across all four calls, 401 must be sent exactly twice and the chain run exactly twice,
        // so the fourth call continued the chain.
        Mockito.verify(response, Mockito.times(2)).sendError(401);
        Mockito.verify(filterChain, Mockito.times(2)).doFilter(request, response);
    }

    // Builds a minimal SAML 2.0 protocol Response and Base64-encodes its default-charset bytes.
    // For example, samlResponse("Requester") yields a status code ending in ":status:Requester".
    private static String samlResponse(String status) {
        return Base64.getEncoder().encodeToString(("<Response xmlns=\"urn:oasis:names:tc:SAML:2.0:protocol\"><Status>"
                + "<StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:" + status + "\"/></Status></Response>").getBytes());
    }
}
