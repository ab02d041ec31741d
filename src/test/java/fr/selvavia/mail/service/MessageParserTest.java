/*
 * Builds a typical rich message by hand: a mixed body holding an alternative of plain text and a
 * related HTML part with a cid image, plus a PDF attachment. It then writes and re-reads the
 * message so that MessageParser works on real MIME bytes. The checks cover what the parser keeps:
 * the HTML in html, the plain alternative in text, the cid image in inline keyed by its
 * Content-ID, and only the attachment-disposition part in attachments.
 */
package fr.selvavia.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.selvavia.mail.model.MailContent;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MessageParserTest {

    @Test
    void multipartPrefersHtmlKeepsTheCidImageInlineAndListsTheAttachment() throws Exception {
        Session s = Session.getInstance(new Properties());
        MimeMessage m = new MimeMessage(s);
        m.setFrom(new InternetAddress("bob@example.org", "Bob"));
        m.setRecipients(Message.RecipientType.TO, "alice@example.org");
        m.setSubject("Devis");

        MimeBodyPart text = new MimeBodyPart();
        text.setText("version texte", "UTF-8");
        MimeBodyPart html = new MimeBodyPart();
        // The img src refers to cid:logo@x, which is the logo part's Content-ID without its angle
        // brackets.
        html.setText("<p>version <b>HTML</b><img src=\"cid:logo@x\"></p>", "UTF-8", "html");
        MimeBodyPart logo = new MimeBodyPart();
        logo.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{1, 2, 3}, "image/png")));
        // Content-ID is set in header form with angle brackets, while the test expects the inline
        // map key "logo@x" without them.
        logo.setContentID("<logo@x>");
        // The inline disposition, plus being inside the related part, is what must keep the image
        // out of the attachment list.
        logo.setDisposition("inline");
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(html);
        related.addBodyPart(logo);
        MimeBodyPart relatedPart = new MimeBodyPart();
        relatedPart.setContent(related);
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(text);
        alternative.addBodyPart(relatedPart);
        MimeBodyPart altPart = new MimeBodyPart();
        altPart.setContent(alternative);
        MimeBodyPart pdf = new MimeBodyPart();
        pdf.setDataHandler(new DataHandler(new ByteArrayDataSource("%PDF-1.4".getBytes(), "application/pdf")));
        pdf.setFileName("devis.pdf");
        pdf.setDisposition("attachment");
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(altPart);
        mixed.addBodyPart(pdf);
        m.setContent(mixed);
        // saveChanges fills in the derived headers, such as Content-Type with its boundaries,
        // before the message is serialized.
        m.saveChanges();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        m.writeTo(bos);

        // Parsing a message read back from the bytes, not the built object, makes the parser see
        // the structure a receiving client would see.
        MailContent c = MessageParser.parse(new MimeMessage(s, new ByteArrayInputStream(bos.toByteArray())));
        assertNotNull(c.html);
        assertTrue(c.html.contains("<b>HTML</b>"));
        assertEquals("version texte", c.text.trim());
        assertEquals(1, c.inline.size());
        assertEquals(3, c.inline.get("logo@x").data.length);
        assertEquals(1, c.attachments.size());
        assertEquals("devis.pdf", c.attachments.get(0).name);
        assertEquals("application/pdf", c.attachments.get(0).contentType);
        // The sender is rendered as "Name <address>" from the personal name and address set on
        // From.
        assertEquals("Bob <bob@example.org>", c.from);
    }
}
