package fr.selvavia.mail.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HtmlSanitizerTest {

    @Test
    void aLinkInAngleBracketsEndsWhereItsUrlEnds() {
        String html = HtmlSanitizer.textToHtml("Le devis : <https://example.com/devis.pdf>\nà bientôt & merci");
        // The brackets are escaped and left outside the link; the closing ">" is not part of the
        // URL.
        assertTrue(html.contains("&lt;<a href=\"https://example.com/devis.pdf\">https://example.com/devis.pdf</a>&gt;"), html);
        assertTrue(html.contains("à bientôt &amp; merci"));
        assertTrue(HtmlSanitizer.textToHtml("voir www.exemple.fr.").contains("href=\"http://www.exemple.fr.\""));
    }
}
