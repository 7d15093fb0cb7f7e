/*
 * Tests PDFServlet.doGet by calling it with mocks: a session whose getAttribute reads the shared
 * attributes map, and a response whose output stream copies every byte into body. Each test fills
 * the map, runs get(), then checks either the captured PDF text or the exception thrown. setUp
 * must run before get() so the stream stub and the US locale are in place, and tearDown restores
 * the saved locale because the default is JVM-wide.
 */
package com.melbevan.oar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls doGet as the container does, with a session backed by a map and a response whose output
 * stream collects the PDF bytes.
 */
public class PDFServletTest {
    /**
     * Keys the servlet looks up in the session; a key never put here reads as null.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Receives everything the servlet writes, so size 0 means no byte reached the response.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final HttpServletResponse resp = mock(HttpServletResponse.class);
    private Locale defaultLocale;

    @Before
    public void setUp() throws Exception {
        // The amount is formatted with the default locale's grouping.
        defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // OutputStream's array writes loop over write(int), so overriding that one method captures
        // all output.
        when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }
        });
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    /**
     * Builds new session and request mocks on every call, while attributes and resp stay shared
     * per test instance.
     */
    private void get() throws Exception {
        HttpSession session = mock(HttpSession.class);
        // The lookup runs when the servlet asks, so values put into the map before get() are seen.
        when(session.getAttribute(anyString())).thenAnswer(
                call -> attributes.get(call.getArgument(0)));
        HttpServletRequest req = mock(HttpServletRequest.class);
        // Only getSession(true) is stubbed, so a call to getSession() with no argument would
        // return the mock default of null.
        when(req.getSession(true)).thenReturn(session);
        new PDFServlet().doGet(req, resp);
    }

    @Test
    public void certificateShowsTheSessionValues() throws Exception {
        // The same GIF serves as both logo and border, so this test needs only one readable image.
        String image = new File("src/main/webapp/border.gif").toURI().toString();
        attributes.put("amount", "1234.6");
        attributes.put("programId", "P-77");
        attributes.put("certificateId", "C-42");
        attributes.put("userName", "Ann Smith");
        attributes.put("userPhone", "000-555-0199");
        attributes.put("userAddress1", "1 First Road");
        attributes.put("userAddress2", "Firsttown, AA 11111");
        attributes.put("dealerName", "Second Cars");
        attributes.put("dealerAddress1", "2 Second Road");
        attributes.put("dealerAddress2", "Secondtown, BB 22222");
        attributes.put("offerExpiration", "01/31/2027");
        attributes.put("logoUrl", image);
        attributes.put("borderImageUrl", image);

        get();

        verify(resp).setContentType("application/pdf");
        // Only page 1 is searched, so each expected string must be on the first page.
        String text = new PdfTextExtractor(new PdfReader(body.toByteArray()))
                .getTextFromPage(1);
        for (String expected : new String[] { "$1,235", "Ann Smith",
                "000-555-0199", "1 First Road", "Firsttown, AA 11111",
                "Second Cars", "2 Second Road", "Secondtown, BB 22222",
                "Expires: 01/31/2027", "Certificate ID: C-42",
                "Program ID: P-77", "valid only under program P-77" }) {
            // The message carries the whole extracted text, so a failure shows what was actually
            // rendered.
            assertTrue(expected + " in " + text, text.contains(expected));
        }
    }

    @Test
    public void missingLogoUrlFailsBeforeAnyOutput() throws Exception {
        // logoUrl is left unset and reads as null; an empty body after the exception shows the
        // failure came before any PDF byte was written.
        attributes.put("amount", "400");
        try {
            get();
            fail("expected MalformedURLException");
        } catch (MalformedURLException e) {
            assertEquals(0, body.size());
        }
    }

    @Test
    public void imageThatITextCannotReadFailsTheRequest() throws Exception {
        // A valid arithmetic-coded JPEG, which iText 2.1.7 rejects with a BadElementException.
        attributes.put("amount", "400");
        // The logo is readable, so the failure can only come from the border image.
        attributes.put("logoUrl", new File("src/main/webapp/border.gif").toURI().toString());
        attributes.put("borderImageUrl",
                new File("src/test/resources/arithmetic.jpg").toURI().toString());
        try {
            get();
            fail("expected ServletException");
        } catch (ServletException e) {
            assertTrue(e.getCause() instanceof DocumentException);
        }
    }
}
