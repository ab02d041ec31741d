/*
 * Recipient text field that suggests contacts for the entry being typed after the last comma or
 * semicolon. Each insert or removal calls suggest, which later asks AddressBook.search for at most
 * 8 matches and shows them in a non-focusable popup under the field. Arrow keys move the
 * selection, while Enter, Tab or a click call apply, and Escape or focus loss hides the popup.
 * apply replaces the current entry with the chosen one and raises the applying flag so its own
 * setText does not start a new search.
 */
package fr.selvavia.mail.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Champ de destinataires avec autocomplétion au fil de la saisie (après {@code ,} ou {@code ;}). */
class AddressField extends JTextField {
    private final JPopupMenu popup = new JPopupMenu();
    private final DefaultListModel<String> model = new DefaultListModel<>();
    private final JList<String> list = new JList<>(model);
    /**
     * True only while apply rewrites the text; suggest returns at once while it is set.
     */
    private boolean applying;

    AddressField() {
        putClientProperty("JTextField.placeholderText", "nom@domaine.fr, autre@domaine.fr");
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFocusable(false);
        list.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent e) { apply(); } });
        JScrollPane sp = new JScrollPane(list);
        sp.setBorder(null);
        popup.add(sp);
        popup.setFocusable(false);

        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { suggest(); }
            public void removeUpdate(DocumentEvent e) { suggest(); }
            public void changedUpdate(DocumentEvent e) { }
        });
        // Tab would otherwise go to focus traversal before this listener sees it: it accepts the
        // suggestion while they show, and moves the focus as usual otherwise.
        setFocusTraversalKeysEnabled(false);
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                // With the popup hidden, only Tab is handled here, doing the traversal that
                // setFocusTraversalKeysEnabled(false) turned off; other keys keep their default
                // handling.
                if (!popup.isVisible()) {
                    if (e.getKeyCode() != KeyEvent.VK_TAB) return;
                    if (e.isShiftDown()) transferFocusBackward(); else transferFocus();
                    e.consume();
                    return;
                }
                int i = list.getSelectedIndex();
                switch (e.getKeyCode()) {
                    // The index is clamped at both ends: with 3 entries, Down from index 2 stays
                    // at 2 and Up from 0 stays at 0.
                    case KeyEvent.VK_DOWN:  list.setSelectedIndex(Math.min(model.size() - 1, i + 1)); e.consume(); break;
                    case KeyEvent.VK_UP:    list.setSelectedIndex(Math.max(0, i - 1)); e.consume(); break;
                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_TAB:   apply(); e.consume(); break;
                    case KeyEvent.VK_ESCAPE: popup.setVisible(false); e.consume(); break;
                    default: break;
                }
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { popup.setVisible(false); }
        });
    }

    /** Jeton en cours : ce qui suit le dernier séparateur. */
    private String currentToken() {
        String t = getText();
        int cut = Math.max(t.lastIndexOf(','), t.lastIndexOf(';'));
        return t.substring(cut + 1).trim();
    }

    private void suggest() {
        if (applying) return;
        // Deferred to a later event-queue turn, so the focus check and the text read happen after
        // the current edit event.
        SwingUtilities.invokeLater(() -> {
            // Ne montrer les suggestions que si le champ a le focus
            if (!isFocusOwner()) return;
            // search returns nothing for a token under 2 characters, which hides the popup below.
            List<String> res = AddressBook.search(currentToken(), 8);
            model.clear();
            res.forEach(model::addElement);
            if (res.isEmpty()) { popup.setVisible(false); return; }
            list.setSelectedIndex(0);
            list.setVisibleRowCount(Math.min(8, res.size()));
            // 24 pixels per row plus 8: 3 results give 80 pixels; the width is at least 320.
            popup.setPopupSize(Math.max(getWidth(), 320), Math.min(8, res.size()) * 24 + 8);
            if (!popup.isVisible()) popup.show(this, 0, getHeight());
            requestFocusInWindow();
        });
    }

    private void apply() {
        String v = list.getSelectedValue();
        if (v == null) return;
        applying = true; // évite que setText relance les suggestions
        String t = getText();
        int cut = Math.max(t.lastIndexOf(','), t.lastIndexOf(';'));
        String head = cut >= 0 ? t.substring(0, cut + 1) + " " : "";
        setText(head + v + ", ");
        applying = false;
        popup.setVisible(false);
    }
}
