/*
 * Checks that the message body keeps its own colours when the theme changes. After building a
 * ReaderPanel under one theme, installing another and refreshing the component tree, the body's
 * JEditorPane must still have honorDisplayProperties set to FALSE. With that setting the pane does
 * not take the look-and-feel's font and foreground colour.
 */
package fr.selvavia.mail.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ReaderPanelTest {

    /**
     * Depth-first search for the first JEditorPane in the component tree, or null if none exists.
     * When a match is found inside a sub-container, that subtree is searched twice.
     */
    private static JEditorPane editor(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JEditorPane p) return p;
            if (child instanceof Container sub && editor(sub) != null) return editor(sub);
        }
        return null;
    }

    @Test
    void theBodyKeepsItsOwnColoursAfterAThemeChange() {
        Theme.RKMAIL_LIGHT.install(13);
        ReaderPanel reader = new ReaderPanel(address -> { });
        Theme.OCEAN_DEPTHS.install(13);
        SwingUtilities.updateComponentTreeUI(reader);
        assertEquals(Boolean.FALSE, editor(reader).getClientProperty("JEditorPane.honorDisplayProperties"));
    }
}
