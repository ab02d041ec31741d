/*
 * HTML editor kit whose stylesheet copies the default rules and adds the caller's, so these rules
 * stay with this kit's documents. Its view factory renders img elements with FitImageView.
 */
package fr.selvavia.mail.ui;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/** Kit HTML avec sa propre feuille de style, enrichie des règles fournies. */
class RichKit extends HTMLEditorKit {
    private final StyleSheet own = new StyleSheet();

    RichKit(String... rules) {
        // The default sheet is linked first, then each rule is added in argument order.
        own.addStyleSheet(super.getStyleSheet());
        for (String r : rules) own.addRule(r);
    }

    /**
     * Documents created by the kit use this sheet.
     */
    @Override public StyleSheet getStyleSheet() { return own; }

    // Les images sont rendues par FitImageView.
    private static final ViewFactory FACTORY = new HTMLEditorKit.HTMLFactory() {
        @Override public View create(Element e) {
            return e.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG
                ? new FitImageView(e) : super.create(e);
        }
    };

    @Override public ViewFactory getViewFactory() { return FACTORY; }
}
