/*
 * Builds a one-page PDF certificate from HttpSession attributes and streams it as the response to
 * a GET. If "amount" is absent, doGet first writes a fixed set of values into the session. It then
 * reads every field it prints through SessionHelper.nvl, so an absent attribute becomes an empty
 * string. Builder methods return iText elements that are added in a fixed order to a Document
 * bound to the response stream: intro line, border image, logo, redemption amount, a table of
 * customer, dealer and offer details, and a closing disclaimer. Static text comes from the
 * "messages" resource bundle, with MessageFormat filling placeholders.
 */
package com.melbevan.oar;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class PDFServlet
 */
public class PDFServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Loaded once at class initialisation for the default locale; getString throws
     * MissingResourceException if any key used below is absent from the bundle.
     */
    private static final ResourceBundle bundle = ResourceBundle
            .getBundle("messages");

    /**
     * Black 8pt font for the line under the amount; disclaimerFont is the grey variant used for
     * the closing paragraph.
     */
    private static final Font discFont = FontFactory.getFont("Helvetica", 8,
            Font.NORMAL, Color.BLACK);
    private static final Font disclaimerFont = FontFactory.getFont(
            "Helvetica", 8, Font.NORMAL, new Color(140, 140, 140));

    private static final Font expiresFont = FontFactory.getFont("Helvetica", 10,
            Font.BOLD, Color.RED);
    private static final Font addressFont = FontFactory.getFont("Helvetica", 10,
            Font.BOLD, new Color(140, 140, 140));
    private static final Font offerDetailsFont = FontFactory.getFont(
            "Helvetica", 10, Font.NORMAL, Color.BLACK);
    private static final Font nameFont = FontFactory.getFont("Helvetica", 12,
            Font.BOLD, Color.BLACK);
    /**
     * Used only for the intro paragraph.
     */
    private static final Font introFont = FontFactory.getFont(
            "Helvetica-Bold", 12, Font.BOLD, new Color(102, 102, 102));

    /**
     * Shared by the header line of all three table columns.
     */
    private static final Font addressHeaderFont = FontFactory.getFont(
            "Helvetica", 14, Font.BOLD, new Color(37, 114, 156));
    private static final Font redeemFont = FontFactory.getFont("Helvetica", 14,
            Font.BOLD, new Color(37, 114, 156));
    /**
     * Large face used only for the dollar figure in getRedemptionMessage.
     */
    private static final Font amountFont = FontFactory.getFont("Helvetica", 32,
            Font.BOLD, Color.BLACK);

    /**
     * Writes every attribute doGet reads. "amount" is stored as an Integer, which nvl turns into
     * "400" and doGet parses to 400.0.
     */
    private void stubData(HttpSession session) {
        session.setAttribute("amount", 400);
        session.setAttribute("programId", "123456");
        session.setAttribute("certificateId", "987654");
        session.setAttribute("userName", "Jane Doe");
        session.setAttribute("userPhone", "000-555-0100");
        session.setAttribute("userAddress1", "100 Sample Street");
        session.setAttribute("userAddress2", "Sample City, ST 00000");
        session.setAttribute("dealerName", "Example Motors");
        session.setAttribute("dealerAddress1", "200 Example Avenue");
        session.setAttribute("dealerAddress2", "Example City, ST 00000");
        session.setAttribute("offerExpiration", "08/22/2010");
        session.setAttribute("logoUrl",
                "https://assets.example/img/logos/oar-logo.gif");
        session.setAttribute("borderImageUrl",
                "http://localhost:8080/oar/border.gif");
    }

    /**
     * Simple helper class for dealing with null session attributes.
     * 
     */
    class SessionHelper {
        /**
         * Session whose attributes nvl reads; it is fixed at construction.
         */
        private HttpSession sess;

        public SessionHelper(HttpSession sess) {
            this.sess = sess;
        }

        /**
         * Returns the attribute's toString() form, or "" when it is absent. For example, Integer
         * 400 becomes "400".
         */
        public String nvl(String key) {
            if (sess.getAttribute(key) == null) {
                return "";
            }
            return sess.getAttribute(key).toString();
        }
    }

    /**
     * Creates a PDF with information held in the session
     * 
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // Passing true creates a session when the request has none, so later attribute reads
        // always have a session to work on.
        HttpSession session = req.getSession(true);

        // Only "amount" is checked. A session holding an amount but missing other keys is not
        // refilled, and those fields print as empty strings.
        if (session.getAttribute("amount") == null) {
            stubData(req.getSession(true));
        }

        SessionHelper sh = new SessionHelper(session);

        // Set before the output stream is obtained and written, so the header is in place when the
        // PDF bytes are sent.
        resp.setContentType("application/pdf");

        // Page is 763 by 720 points with 30-point margins on every side, leaving 703 points of
        // width for flowing content.
        Document doc = new Document(new Rectangle(763, 720), 30, 30, 30, 30);

        // Built outside the try block. MalformedURLException is an IOException, so it leaves doGet
        // through its throws clause rather than being wrapped in a ServletException.
        URL logo = new URL(sh.nvl("logoUrl"));
        URL border = new URL(sh.nvl("borderImageUrl"));

        try {
            // Binding the writer must come before open(); otherwise the document has no output to
            // write into.
            PdfWriter.getInstance(doc, resp.getOutputStream());
            doc.open();
            doc.add(getIntro());
            // The border and logo images carry absolute positions, so where they appear does not
            // depend on their place in this sequence. The flowing paragraphs and the table stack
            // in the order they are added.
            doc.add(getBox(doc.getPageSize().getWidth(),
                    doc.getPageSize().getHeight(), border));
            doc.add(getLogo(logo));
            // The amount is parsed from its string form, so a stored Integer, Double or numeric
            // String all work the same way.
            doc.add(getRedemptionMessage(Double.parseDouble(sh.nvl("amount"))));
            doc.add(getTable(getUserAddress(sh.nvl("userName"),
                    sh.nvl("userPhone"), sh.nvl("userAddress1"),
                    sh.nvl("userAddress2"), sh.nvl("offerExpiration")),
                    getDealerAddress(sh.nvl("dealerName"),
                            sh.nvl("dealerAddress1"), sh.nvl("dealerAddress2")),

                    getOfferDetails(sh.nvl("certificateId"),
                            sh.nvl("programId"))));
            doc.add(getDisclaimer(sh.nvl("programId")));
            // Closing writes the PDF trailer to the response stream; skipping it leaves an
            // incomplete file.
            doc.close();
        } catch (DocumentException e) {
            // A DocumentException fails the request, so the client gets an error status rather
            // than a truncated PDF under the already-set content type.
            throw new ServletException(e);
        }
    }

    /**
     * The "disclaimer" message receives programId as its first placeholder. The paragraph is inset
     * 20 points on both sides and spaced 20 points below the table.
     */
    private Paragraph getDisclaimer(String programId) {
        Phrase disclaimer = new Phrase();
        disclaimer.setFont(disclaimerFont);
        disclaimer
                .add(MessageFormat.format(bundle.getString("disclaimer"),
                        programId));

        Paragraph discPara = new Paragraph();
        discPara.setIndentationLeft(20);
        discPara.setIndentationRight(20);
        discPara.setSpacingBefore(20);
        discPara.add(disclaimer);
        return discPara;
    }

    private PdfPTable getTable(Element userAddress, Element dealerAddress,
            Element offerDetails) {
        // Relative widths total 640, so the spacer column gets 20/640 of the table width and the
        // three content columns share the rest.
        PdfPTable table = new PdfPTable(new float[] { 20, 200, 200, 220 });
        table.setHorizontalAlignment(Paragraph.ALIGN_LEFT);

        // Borderless empty spacer. The same cell object is added again to start the second row,
        // giving the indent in both rows.
        PdfPCell cell0 = new PdfPCell();
        // The side constants are distinct bit flags, so summing them equals OR-ing them and clears
        // all four borders.
        cell0.disableBorderSide(Rectangle.TOP + Rectangle.RIGHT
                + Rectangle.BOTTOM + Rectangle.LEFT);
        table.addCell(cell0);

        PdfPCell cell1 = new PdfPCell();
        cell1.setMinimumHeight(100);
        cell1.setPaddingRight(40);
        cell1.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
        cell1.addElement(userAddress);
        cell1.setBorderColor(new Color(211, 211, 211));
        cell1.disableBorderSide(Rectangle.TOP + Rectangle.RIGHT
                + Rectangle.BOTTOM + Rectangle.LEFT);
        // Re-enabling only the right side draws a light-grey vertical divider after this column;
        // cell2 does the same, while cell3 keeps no border.
        cell1.enableBorderSide(Rectangle.RIGHT);
        table.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setMinimumHeight(100);
        cell2.setPaddingRight(40);
        cell2.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
        cell2.addElement(dealerAddress);
        cell2.setBorderColor(new Color(211, 211, 211));
        cell2.disableBorderSide(Rectangle.TOP + Rectangle.RIGHT
                + Rectangle.BOTTOM + Rectangle.LEFT);
        cell2.enableBorderSide(Rectangle.RIGHT);
        table.addCell(cell2);

        PdfPCell cell3 = new PdfPCell();
        cell3.setMinimumHeight(100);
        cell3.setPaddingRight(40);
        cell3.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
        cell3.addElement(offerDetails);
        cell3.disableBorderSide(Rectangle.TOP + Rectangle.RIGHT
                + Rectangle.BOTTOM + Rectangle.LEFT);
        table.addCell(cell3);

        // Starts row two: spacer plus the three-column cell4 fills the four columns exactly, like
        // the four cells of row one.
        table.addCell(cell0);

        PdfPCell cell4 = new PdfPCell();
        cell4.disableBorderSide(Rectangle.TOP + Rectangle.RIGHT
                + Rectangle.BOTTOM + Rectangle.LEFT);
        // Only the bottom edge is drawn, producing a grey horizontal rule under the three content
        // columns.
        cell4.enableBorderSide(Rectangle.BOTTOM);

        cell4.setBorderColor(new Color(211, 211, 211));
        cell4.setMinimumHeight(20);
        cell4.setColspan(3);
        table.addCell(cell4);

        return table;
    }

    /**
     * Header, then certificate and program lines, each filled into its bundle pattern as
     * placeholder {0} and separated by newline chunks.
     */
    private Paragraph getOfferDetails(String certificateId, String programId) {
        Paragraph offerDetails = new Paragraph();
        offerDetails.setIndentationLeft(20);

        Phrase header = new Phrase();
        header.setFont(addressHeaderFont);
        header.add(bundle.getString("column3Header"));
        offerDetails.add(header);
        offerDetails.add(Chunk.NEWLINE);

        Phrase certificate = new Phrase();
        certificate.setFont(offerDetailsFont);
        certificate.add(MessageFormat.format(bundle.getString("certificateId"),
                certificateId));
        offerDetails.add(certificate);
        offerDetails.add(Chunk.NEWLINE);

        Phrase program = new Phrase();
        program.setFont(offerDetailsFont);
        program.add(MessageFormat.format(bundle.getString("programId"),
                programId));
        offerDetails.add(program);
        return offerDetails;
    }

    /**
     * Header from "column2Header", then name in the bold name font and two grey address lines, one
     * per newline.
     */
    private Paragraph getDealerAddress(String dealerName,
            String dealerAddress1, String dealerAddress2) {
        Paragraph dealerAddress = new Paragraph();
        dealerAddress.setIndentationLeft(20);

        Phrase header = new Phrase();
        header.setFont(addressHeaderFont);
        header.add(bundle.getString("column2Header"));
        dealerAddress.add(header);
        dealerAddress.add(Chunk.NEWLINE);

        Phrase name = new Phrase();
        name.setFont(nameFont);
        name.add(dealerName);
        dealerAddress.add(name);
        dealerAddress.add(Chunk.NEWLINE);

        Phrase address1 = new Phrase();
        address1.setFont(addressFont);
        address1.add(dealerAddress1);
        dealerAddress.add(address1);
        dealerAddress.add(Chunk.NEWLINE);

        Phrase address2 = new Phrase();
        address2.setFont(addressFont);
        address2.add(dealerAddress2);
        dealerAddress.add(address2);
        return dealerAddress;
    }

    /**
     * The phone line uses the same bold font as the name. The expiry line is built from a literal
     * "Expires: " prefix rather than the bundle and is set in red.
     */
    private Paragraph getUserAddress(String userName, String userPhone,
            String userAddress1, String userAddress2, String offerExpiry) {
        Paragraph userAddress = new Paragraph();
        userAddress.setIndentationLeft(20);

        Phrase header = new Phrase();
        header.setFont(addressHeaderFont);
        header.add(bundle.getString("column1Header"));
        userAddress.add(header);
        userAddress.add(Chunk.NEWLINE);

        Phrase name = new Phrase();
        name.setFont(nameFont);
        name.add(userName);
        userAddress.add(name);
        userAddress.add(Chunk.NEWLINE);

        Phrase phone = new Phrase();
        phone.setFont(nameFont);
        phone.add(userPhone);
        userAddress.add(phone);
        userAddress.add(Chunk.NEWLINE);

        Phrase address1 = new Phrase();
        address1.setFont(addressFont);
        address1.add(userAddress1);
        userAddress.add(address1);
        userAddress.add(Chunk.NEWLINE);

        Phrase address2 = new Phrase();
        address2.setFont(addressFont);
        address2.add(userAddress2);
        userAddress.add(address2);
        userAddress.add(Chunk.NEWLINE);

        Phrase expiration = new Phrase();
        expiration.setFont(expiresFont);
        expiration.add("Expires: " + offerExpiry);
        userAddress.add(expiration);

        return userAddress;
    }

    /**
     * Builds the bundle "redeem" text, then the whole-dollar amount on its own line, then the
     * "redemptionDisclaimer" text beneath.
     */
    private Paragraph getRedemptionMessage(double amount) {
        Paragraph redeemIntro = new Paragraph();
        redeemIntro.setFont(redeemFont);
        redeemIntro.add(bundle.getString("redeem"));
        redeemIntro.setSpacingAfter(20);

        Phrase amt = new Phrase();
        amt.setFont(amountFont);
        // Default-locale formatter with no fraction digits, so the amount is rounded and grouped.
        // With a US English locale, 1234.6 prints as "$1,235" and 400.0 prints as "$400".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        amt.add("$" + nf.format(amount));

        Paragraph redeem = new Paragraph();
        redeem.setSpacingBefore(20);
        redeem.setIndentationLeft(20);

        redeem.add(redeemIntro);
        redeem.add(Chunk.NEWLINE);
        redeem.add(amt);

        Phrase disclaimer = new Phrase();
        disclaimer.setFont(discFont);
        disclaimer.add(bundle.getString("redemptionDisclaimer"));

        redeem.add(Chunk.NEWLINE);
        redeem.add(disclaimer);
        // Overrides nothing set earlier on this paragraph; the 20-point spacing after is the gap
        // before the table.
        redeem.setSpacingAfter(20);
        return redeem;
    }

    private Image getLogo(URL logo) throws BadElementException,
            MalformedURLException, IOException {
        Image img = Image.getInstance(logo);

        // Coordinates place the image's lower-left corner 540 points from the left edge and 580
        // points up from the bottom, near the top right of the 720-point-high page.
        img.setAbsolutePosition(540, 580);
        return img;
    }

    private Image getBox(float pageWidth, float pageHeight, URL border)
            throws BadElementException, MalformedURLException, IOException {
        Image img = Image.getInstance(border);
        // Places the image's top edge 70 points below the top of the page. For example, a
        // 200-point-tall image on the 720-point page gets y = 450 and its top sits at 650.
        img.setAbsolutePosition(20, pageHeight - img.getHeight() - 70);
        return img;
    }

    /**
     * Wraps the bundle "instructions" text in a paragraph so it flows at the top margin as the
     * first element.
     */
    private Paragraph getIntro() {
        Phrase intro1 = new Phrase(bundle.getString("instructions"));
        Paragraph intro = new Paragraph();
        intro.setFont(introFont);
        intro.add(intro1);
        return intro;
    }
}
