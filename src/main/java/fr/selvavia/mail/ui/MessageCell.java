/*
 * Paints a two-line message row for a mail list: sender and date on top, and below them the
 * subject beside a right-hand column of clip, flag and context pill. One instance serves every
 * row; the renderer call only stores the item and selection state that paintComponent reads back.
 * Text too wide for its space is cut with an ellipsis found by binary search.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.service.Classifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/** Ligne de liste : expéditeur, date, sujet et étiquette de contexte — deux lignes serrées, avec une bande de couleur du compte pour les vues unifiées. */
class MessageCell extends JComponent implements ListCellRenderer<MailItem> {
    private static final Color FLAG_RED = new Color(0xD64545);
    private MailItem item;
    /**
     * Bold font cache keyed on the identity of the last base font, so deriveFont runs only when
     * the list font changes.
     */
    private Font boldBase, boldFont;
    private boolean selected, focused, showAccount;

    void setShowAccount(boolean b) { this.showAccount = b; }

    @Override
    public Component getListCellRendererComponent(JList<? extends MailItem> list, MailItem value, int index, boolean isSelected, boolean cellHasFocus) {
        this.item = value;
        this.selected = isSelected;
        // Selection colours follow focus of the whole list, not cellHasFocus, so a selected row
        // turns inactive once the list loses focus.
        this.focused = list.hasFocus();
        setFont(list.getFont());
        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        Font f = getFont() != null ? getFont() : UIManager.getFont("List.font");
        FontMetrics fm = getFontMetrics(f);
        // Width is a nominal minimum; height fits two text lines plus padding, e.g. a font height
        // of 16 gives 16*2+18 = 50 pixels.
        return new Dimension(200, fm.getHeight() * 2 + 18);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (item == null) return;
        // Paints on a copy so the hints, colours and fonts set here stay out of the list's own
        // graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        int w = getWidth(), h = getHeight();
        Color bg = selected
                ? UIManager.getColor(focused ? "List.selectionBackground" : "List.selectionInactiveBackground")
                : UIManager.getColor("List.background");
        Color fg = selected
                ? UIManager.getColor(focused ? "List.selectionForeground" : "List.selectionInactiveForeground")
                : UIManager.getColor("List.foreground");
        // On a selected row, secondary text takes the selection foreground to stay readable.
        Color dim = selected ? fg : UIManager.getColor("Label.disabledForeground");
        if (bg == null) bg = Color.WHITE;
        if (fg == null) fg = Color.BLACK;
        if (dim == null) dim = Color.GRAY;

        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        // séparateur fin sous chaque ligne
        g.setColor(UIManager.getColor("Component.borderColor") != null ? UIManager.getColor("Component.borderColor") : Color.LIGHT_GRAY);
        g.fillRect(14, h - 1, w - 14, 1);

        int x = 22; // à droite de la pastille non-lu
        if (showAccount) {
            g.setColor(item.account.color());
            g.fillRoundRect(3, 8, 3, h - 16, 3, 3);
        }

        Font base = getFont();
        if (base != boldBase) {
            boldBase = base;
            boldFont = base.deriveFont(Font.BOLD);
        }
        Font bold = boldFont;
        FontMetrics fmB = g.getFontMetrics(bold);
        FontMetrics fm = g.getFontMetrics(base);
        // Baselines: the first line sits 8 pixels below the top using the bold ascent, the second
        // one plain line height plus 2 lower.
        int line1 = 8 + fmB.getAscent();
        int line2 = line1 + fm.getHeight() + 2;

        // pastille non-lu
        if (!item.seen) {
            g.setColor(Ui.unreadColor());
            g.fillOval(9, line1 - fmB.getAscent() / 2 - 4, 8, 8);
        }

        // date à droite
        String date = Ui.formatDate(item.date);
        g.setFont(base);
        g.setColor(item.seen ? dim : fg);
        // Measured first because its width dw bounds the sender text.
        int dw = fm.stringWidth(date);
        g.drawString(date, w - dw - 12, line1);

        // expéditeur (gras si non lu)
        String who = item.from != null && !item.from.isBlank() ? item.from : item.fromAddress;
        g.setFont(item.seen ? base : bold);
        g.setColor(fg);
        // Sender room lies between x and the date plus gaps: width 400 and a 60-pixel date leave
        // 400-22-60-24 = 294 pixels.
        g.drawString(clip(who, item.seen ? fm : fmB, w - x - dw - 24), x, line1);

        // colonne droite de la deuxième ligne : trombone et drapeau, puis l'étiquette de contexte
        int right = w - 12;
        if (item.hasAttachment) {
            Ui.paintClip(g, right - 9, line2 - fm.getAscent() + 1, dim);
            right -= 16;
        }
        if (item.flagged) {
            g.setColor(FLAG_RED);
            g.fillRect(right - 7, line2 - fm.getAscent() + 2, 3, fm.getAscent());
            g.fillPolygon(new int[]{right - 4, right + 3, right - 4},
                    new int[]{line2 - fm.getAscent() + 2, line2 - fm.getAscent() + 5, line2 - fm.getAscent() + 8}, 3);
            right -= 14;
        }

        // étiquette de contexte, à gauche du trombone/drapeau
        String tag = Classifier.label(item.category);
        if (!tag.isEmpty()) {
            Font small = base.deriveFont(Font.BOLD, base.getSize2D() - 2f);
            FontMetrics sfm = g.getFontMetrics(small);
            int tw = sfm.stringWidth(tag) + 10, th = sfm.getHeight();
            // The pill uses a font two points smaller with 5 pixels of padding per side, and is
            // centred on the plain ascent of line two.
            int tx = right - tw, ty = line2 - fm.getAscent() + (fm.getAscent() - th) / 2 + 2;
            g.setColor(item.category == Classifier.AD ? new Color(0xE8833A) : new Color(0x7A8794));
            g.fillRoundRect(tx, ty, tw, th, th, th);
            g.setColor(Color.WHITE);
            g.setFont(small);
            g.drawString(tag, tx + 5, ty + sfm.getAscent());
            right -= tw + 6;
        }

        // sujet, limité par la colonne droite
        String subj = item.subject != null && !item.subject.isBlank() ? item.subject : "(sans objet)";
        if (item.answered) subj = "↩ " + subj;
        g.setFont(base);
        g.setColor(item.seen ? dim : fg);
        g.drawString(clip(subj, fm, right - x - 6), x, line2);

        g.dispose();
    }

    /**
     * Returns s unchanged when it fits in max pixels, an empty string when max is 10 or less, and
     * otherwise the longest prefix that fits with the ellipsis, possibly the ellipsis alone.
     */
    private static String clip(String s, FontMetrics fm, int max) {
        if (max <= 10) return "";
        if (fm.stringWidth(s) <= max) return s;
        String ell = "…";
        int lo = 0, hi = s.length();
        while (lo < hi) {
            // Rounding mid up makes lo = mid always move forward, so the search ends; lo is the
            // longest length known to fit, hi the longest still possible.
            int mid = (lo + hi + 1) / 2;
            if (fm.stringWidth(s.substring(0, mid)) + fm.stringWidth(ell) <= max) lo = mid; else hi = mid - 1;
        }
        return s.substring(0, lo) + ell;
    }
}
