/*
 * Displays one mail message in a Swing panel that switches between three cards: an empty
 * placeholder, a loading notice and the message view. The message view holds a header, an optional
 * calendar banner, an attachment bar and an HTML body. The heavy work comes first: prepareAsync
 * runs prepare on one background thread, which writes inline parts to a temp directory, turns the
 * content into HTML and parses it into an HTMLDocument. The caller then passes the Prepared result
 * to show on the event thread. show stores the content, item and cid map in fields that saveAll
 * and openInBrowser read later, and clear resets the content and item and returns to the empty
 * card.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.service.DaemonThreads;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import org.jsoup.Jsoup;

/** Affichage d'un message : en-tête, corps et pièces jointes. */
public class ReaderPanel extends JPanel {
    /**
     * The cards are registered as "empty", "loading" and "message", and every cards.show call must
     * use one of these exact names.
     */
    private final CardLayout cards = new CardLayout();
    private final JLabel emptyLabel = new JLabel("Aucun message sélectionné", JLabel.CENTER);
    private final JLabel subject = new JLabel();
    private final JLabel from = new JLabel();
    private final JLabel recipients = new JLabel();
    private final JLabel date = new JLabel();
    private final JPanel accountStripe = new JPanel();
    private final JEditorPane body = new JEditorPane() {
        // Un changement de thème réinstalle l'UI, qui remet honorDisplayProperties à vrai : on le refuse à nouveau.
        @Override public void updateUI() {
            super.updateUI();
            putClientProperty("JEditorPane.honorDisplayProperties", Boolean.FALSE);
        }
    };
    private final JPanel attachments = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
    private final JPanel attachmentsWrap = new JPanel(new BorderLayout());
    private final Consumer<String> mailtoHandler;
    private final JPanel bannerSlot = new JPanel(new BorderLayout());
    private BannerFactory bannerFactory;
    private MailContent current;
    private MailItem item;
    /**
     * Starts as an empty immutable map and is replaced by the map from each Prepared in show, so
     * openInBrowser passes the files written for the message currently shown.
     */
    private Map<String, File> currentCids = Map.of();

    /** Produit la bannière d'un message d'agenda (null si non applicable). */
    public interface BannerFactory { JComponent create(MailItem item, MailContent content); }

    /**
     * mailtoHandler receives the address part of activated mailto links, with the prefix already
     * removed. The constructor builds all three cards once.
     */
    public ReaderPanel(Consumer<String> mailtoHandler) {
        this.mailtoHandler = mailtoHandler;
        setLayout(cards);

        emptyLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        add(emptyLabel, "empty");
        JLabel loading = new JLabel("Chargement du message…", JLabel.CENTER);
        loading.setForeground(UIManager.getColor("Label.disabledForeground"));
        add(loading, "loading");

        subject.putClientProperty("FlatLaf.styleClass", "h3");
        // The new size is five points above the label's current size, so a 13 pt default becomes
        // an 18 pt bold subject.
        subject.setFont(subject.getFont().deriveFont(Font.BOLD, subject.getFont().getSize2D() + 5));
        Color dim = UIManager.getColor("Label.disabledForeground");
        recipients.setForeground(dim);
        date.setForeground(dim);
        JPanel lines = new JPanel();
        lines.setOpaque(false);
        lines.setLayout(new BoxLayout(lines, BoxLayout.Y_AXIS));
        lines.add(subject);
        lines.add(Box.createVerticalStrut(6));
        lines.add(from);
        lines.add(Box.createVerticalStrut(2));
        lines.add(recipients);
        lines.add(Box.createVerticalStrut(2));
        lines.add(date);
        JButton browser = new JButton("Ouvrir dans le navigateur");
        browser.setToolTipText("Affiche le message avec sa mise en page d'origine");
        browser.addActionListener(e -> openInBrowser());
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        tools.setOpaque(false);
        tools.add(browser);
        // In the WEST slot of a BorderLayout only the preferred width counts, so this makes a
        // 4-pixel bar that stretches to the header's height and takes the account color in show.
        accountStripe.setPreferredSize(new Dimension(4, 4));
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, UIManager.getColor("Component.borderColor")),
                new EmptyBorder(14, 14, 12, 16)));
        header.add(accountStripe, BorderLayout.WEST);
        header.add(lines, BorderLayout.CENTER);
        header.add(tools, BorderLayout.EAST);

        body.setEditable(false);
        body.setEditorKit(newKit());
        // With FALSE the pane does not take its font and color from the component, so the kit's
        // stylesheet decides them; W3C length units make CSS pt and px sizes follow W3C
        // proportions.
        body.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.FALSE);
        body.putClientProperty("JEditorPane.w3cLengthUnits", Boolean.TRUE);
        // Fixed white whatever the theme, to match the dark text color set in the stylesheet.
        body.setBackground(Color.WHITE);
        body.setBorder(new EmptyBorder(14, 18, 18, 18));
        body.addHyperlinkListener(e -> {
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            // getURL is null when the href cannot form a URL, so the raw description text is used
            // instead.
            String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
            if (url == null) return;
            if (url.startsWith("mailto:")) mailtoHandler.accept(url.substring(7));
            else try { Desktop.getDesktop().browse(new URI(url)); } catch (Exception ex) { Ui.error(this, ex); }
        });
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(null);
        // Each wheel notch or arrow click scrolls 18 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(18);

        attachments.setOpaque(false);
        JLabel attTitle = new JLabel("Pièces jointes");
        attTitle.setBorder(new EmptyBorder(0, 4, 0, 8));
        attTitle.setForeground(UIManager.getColor("Label.disabledForeground"));
        JButton saveAll = new JButton("Tout enregistrer…");
        saveAll.addActionListener(e -> saveAll());
        attachmentsWrap.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, UIManager.getColor("Component.borderColor")),
                new EmptyBorder(6, 10, 6, 10)));
        attachmentsWrap.add(attTitle, BorderLayout.WEST);
        attachmentsWrap.add(attachments, BorderLayout.CENTER);
        attachmentsWrap.add(saveAll, BorderLayout.EAST);

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(header);
        top.add(bannerSlot);
        top.add(attachmentsWrap);
        // Stays hidden until show receives a banner from the factory.
        bannerSlot.setVisible(false);

        JPanel message = new JPanel(new BorderLayout());
        message.add(top, BorderLayout.NORTH);
        message.add(scroll, BorderLayout.CENTER);
        add(message, "message");
        cards.show(this, "empty");
    }

    /**
     * Called for the pane and for every parse, so each document gets a new kit carrying the same
     * four CSS rules.
     */
    private static RichKit newKit() {
        return new RichKit(
                "body { font-family: 'Segoe UI', 'Helvetica Neue', Arial, sans-serif; "
                        + "font-size: 10.5pt; color: #1f2933; }",
                "a { color: #1d5fa8; }",
                "blockquote { margin-left: 8px; padding-left: 10px; "
                        + "border-left: 2px solid #cccccc; color: #555555; }",
                "p { margin-top: 4px; margin-bottom: 8px; }");
    }

    /** Résultat préparé en arrière-plan. */
    public record Prepared(MailContent content, HTMLDocument doc, Map<String, File> cids) {}

    /**
     * A single-thread executor runs preparations one at a time, in the order they are submitted.
     */
    private static final ExecutorService RENDER =
            Executors.newSingleThreadExecutor(DaemonThreads.named("render"));

    /** Analyse/assainit/parse le message hors de l'EDT. */
    public static CompletableFuture<Prepared> prepareAsync(MailContent c) {
        // prepare catches its own parse failures, but an exception thrown while writing inline
        // parts makes the future complete exceptionally.
        return CompletableFuture.supplyAsync(() -> prepare(c), RENDER);
    }

    /**
     * Works in three tiers. First it sanitizes the HTML part, or wraps the text part. On any
     * exception or stack overflow it falls back to plain text: the text part if it is not blank,
     * otherwise text extracted from the HTML with Jsoup. If that parse also fails, it returns an
     * empty default document. The cid map is kept in every tier.
     */
    public static Prepared prepare(MailContent c) {
        File tmp = Ui.sessionTempDir();
        Map<String, File> cids = HtmlSanitizer.writeInline(c, tmp);
        try {
            String html = c.html != null
                    ? HtmlSanitizer.forSwing(c.html, cids, tmp) : HtmlSanitizer.textToHtml(c.text);
            return new Prepared(c, parse(html), cids);
        } catch (Exception | StackOverflowError e) {
            String text = !c.text.isBlank() ? c.text : Jsoup.parse(c.html == null ? "" : c.html).wholeText();
            try {
                return new Prepared(c, parse(HtmlSanitizer.textToHtml(text)), cids);
            } catch (Exception e2) {
                return new Prepared(c, (HTMLDocument) newKit().createDefaultDocument(), cids);
            }
        }
    }

    private static HTMLDocument parse(String html) throws Exception {
        RichKit kit = newKit();
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        // Without this, a meta charset tag in the HTML makes the kit throw ChangedCharSetException
        // while reading from a Reader.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        // A negative priority makes loading synchronous, so the document is complete when read
        // returns and can be handed to the event thread.
        doc.setAsynchronousLoadPriority(-1);
        kit.read(new StringReader(html), doc, 0);
        return doc;
    }

    public void setBannerFactory(BannerFactory f) { this.bannerFactory = f; }
    public MailContent current() { return current; }
    public MailItem item() { return item; }

    public void clear() { current = null; item = null; cards.show(this, "empty"); }
    public void showLoading() { cards.show(this, "loading"); }

    /** Affiche un message déjà préparé. */
    public void show(MailItem item, Prepared p) {
        MailContent c = p.content;
        current = c;
        this.item = item;
        subject.setText(c.subject.isBlank() ? "(sans objet)" : c.subject);
        // The sender is escaped because the label renders HTML markup.
        from.setText("<html><b>" + Ui.esc(c.from) + "</b></html>");
        String rec = "À : " + c.to + (c.cc.isBlank() ? "" : "   Cc : " + c.cc);
        // Long recipient lists are cut at 220 characters plus an ellipsis, while the tooltip keeps
        // the full text; a 300-character list shows its first 220.
        recipients.setText(rec.length() > 220 ? rec.substring(0, 220) + "…" : rec);
        recipients.setToolTipText(rec);
        date.setText(Ui.fullDate(c.date) + "  ·  " + item.account.label());
        accountStripe.setBackground(item.account.color());

        currentCids = p.cids;
        body.setDocument(p.doc);
        bannerSlot.removeAll();
        // A banner is asked for only when the message has calendar data and a factory is set, and
        // the factory may still return null.
        JComponent banner = (c.calendar != null && bannerFactory != null) ? bannerFactory.create(item, c) : null;
        if (banner != null) bannerSlot.add(banner);
        bannerSlot.setVisible(banner != null);
        bannerSlot.revalidate();
        // Puts the caret at the start so the new message opens scrolled to the top.
        body.setCaretPosition(0);

        attachments.removeAll();
        for (MailContent.Attachment a : c.attachments) {
            attachments.add(attachmentButton(a));
        }
        // The whole bar, including its title and save-all button, is hidden when there are no
        // attachments.
        attachmentsWrap.setVisible(!c.attachments.isEmpty());
        attachments.revalidate();
        attachments.repaint();
        cards.show(this, "message");
    }

    private JButton attachmentButton(MailContent.Attachment a) {
        JButton b = new JButton(a.name + "  (" + a.sizeLabel() + ")");
        b.putClientProperty("JButton.buttonType", "roundRect");
        b.setToolTipText("Clic : ouvrir   ·   Clic droit : enregistrer");
        // The extension check ignores case, so "Report.PDF" counts, as does any attachment typed
        // application/pdf.
        boolean pdf = a.name.toLowerCase().endsWith(".pdf")
                || "application/pdf".equals(a.contentType);
        b.addActionListener(e -> {
            if (pdf) PdfViewer.open(this, a.name, a.data);
            else Ui.openBytes(this, a.name, a.data);
        });
        // For PDFs the right-click menu adds an in-app viewer item before the usual open and save
        // items.
        JPopupMenu menu = new JPopupMenu();
        if (pdf) {
            JMenuItem view = new JMenuItem("Afficher dans Messagerie Atlas");
            view.addActionListener(e -> PdfViewer.open(this, a.name, a.data));
            menu.add(view);
        }
        JMenuItem open = new JMenuItem(pdf ? "Ouvrir avec l'application du système" : "Ouvrir");
        open.addActionListener(e -> Ui.openBytes(this, a.name, a.data));
        JMenuItem save = new JMenuItem("Enregistrer sous…");
        save.addActionListener(e -> Ui.saveBytes(this, a.name, a.data));
        menu.add(open); menu.add(save);
        b.setComponentPopupMenu(menu);
        return b;
    }

    private void saveAll() {
        if (current == null || current.attachments.isEmpty()) return;
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Dossier de destination");
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File dir = fc.getSelectedFile();
        try {
            for (MailContent.Attachment a : current.attachments) {
                // Existing files are kept: if "a.pdf" exists the loop tries "a (1).pdf", then "a
                // (2).pdf". A name whose only dot is at index 0, such as ".env", gets the suffix
                // at the end: ".env (1)".
                File f = new File(dir, Ui.safeFileName(a.name));
                int i = 1;
                while (f.exists()) {
                    String n = Ui.safeFileName(a.name);
                    int dot = n.lastIndexOf('.');
                    f = new File(dir, dot > 0 ? n.substring(0, dot) + " (" + (i++) + ")" + n.substring(dot)
                                               : n + " (" + (i++) + ")");
                }
                // A write failure stops the loop and is reported; files already written stay in
                // place and no summary is shown.
                Files.write(f.toPath(), a.data);
            }
            JOptionPane.showMessageDialog(this, current.attachments.size() + " fichier(s) enregistré(s) dans " + dir,
                    "Messagerie Atlas", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) { Ui.error(this, ex); }
    }

    private void openInBrowser() {
        if (current == null) return;
        try {
            // For plain text a UTF-8 meta tag is inserted after the html tag, so the browser
            // decodes the file the same way it is written below.
            String html = current.html != null ? HtmlSanitizer.forBrowser(current.html, currentCids)
                    : HtmlSanitizer.textToHtml(current.text).replace("<html>", "<html><head><meta charset=\"UTF-8\"></head>");
            File f = File.createTempFile("rkmail-", ".html");
            // The temp file is removed when the JVM exits normally, not after the browser has read
            // it.
            f.deleteOnExit();
            Files.writeString(f.toPath(), html, StandardCharsets.UTF_8);
            Desktop.getDesktop().browse(f.toURI());
        } catch (Exception ex) { Ui.error(this, ex); }
    }
}
