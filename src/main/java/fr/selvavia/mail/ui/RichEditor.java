/*
 * Provides a reusable rich-text mail editor: a JTextPane with an HTML editor kit and a toolbar
 * that applies fonts, sizes, colours, styles, alignment, lists, links and images at the caret or
 * over the selection. Toolbar edits go through css(), run() or insertHtml(), and each returns
 * focus to the pane. Caret moves call syncToolbar(), which sets the syncingToolbar flag so that
 * updating the font box does not re-apply a style to the text. Paste and drop go through
 * RichTransferHandler, which sends files to onFiles or inserts images inline and otherwise uses
 * the pane's original handler. getBodyHtml() turns the Swing markup into body HTML with font tags
 * rewritten as styled spans.
 */
package fr.selvavia.mail.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Éditeur riche réutilisable : JTextPane en mode HTML (Swing, sans navigateur)
 * muni d'une barre d'outils de mise en forme — police, taille, couleur, gras,
 * italique, souligné, alignement, listes puces/numérotées, liens et images.
 *
 * Les fichiers déposés ou collés sont remontés via {@code onFiles}, sauf une
 * image seule collée, qui est insérée dans le texte.
 */
public class RichEditor extends JPanel {

    /**
     * Preset sizes only; the box is editable, and its listener accepts any whole number from 6 to
     * 96.
     */
    private static final String[] SIZES =
        {"8","9","10","11","12","14","16","18","20","24","28","36","48"};

    /** Palette de couleurs proposée par le sélecteur rapide. */
    private static final Color[] SWATCHES = {
        new Color(0x000000), new Color(0x434343), new Color(0x999999), new Color(0xffffff),
        new Color(0xc0392b), new Color(0xe67e22), new Color(0xf2b705), new Color(0x27ae60),
        new Color(0x16a085), new Color(0x2980b9), new Color(0x1d3e7a), new Color(0x8e44ad),
        new Color(0xd35490), new Color(0x7f5539), new Color(0x2c3e50), new Color(0x95a5a6)
    };

    private final JTextPane pane = new JTextPane();
    private final RichKit kit;
    private final Consumer<List<File>> onFiles;
    private final JComboBox<String> fontBox;
    private final JComboBox<String> sizeBox = new JComboBox<>(SIZES);
    /**
     * True while syncToolbar() changes the combo boxes, so that their listeners skip applying CSS
     * to the document.
     */
    private boolean syncingToolbar;
    private final String defaultFont;

    public RichEditor(String defaultFont, int defaultSizePt, Consumer<List<File>> onFiles) {
        super(new BorderLayout());
        this.onFiles = onFiles;

        // The body rule uses the caller's font and size, and the zero paragraph margins make each
        // Enter-created paragraph look like a plain line break.
        kit = new RichKit(
            "body { font-family: '" + defaultFont + "'; font-size: " + defaultSizePt
                + "pt; color: #1f2933; margin: 10px; }",
            "p { margin-top: 0; margin-bottom: 0; }",
            "blockquote { margin-left: 6px; padding-left: 10px; "
                + "border-left: 2px solid #c8c8c8; color: #444444; }");

        this.defaultFont = defaultFont;
        // Makes the pane render pt and px lengths as CSS units, so the sizes chosen in the size
        // box show at their real scale.
        pane.putClientProperty("JEditorPane.w3cLengthUnits", Boolean.TRUE);
        pane.setEditorKit(kit);
        pane.setBackground(Color.WHITE);
        pane.setForeground(new Color(0x1f2933));
        pane.setCaretColor(Color.BLACK);
        // Starts from one empty paragraph so the caret has a block to type into.
        pane.setText("<html><body><p></p></body></html>");
        // Wraps the pane's own handler so that plain text import and all export still use the
        // default behaviour.
        pane.setTransferHandler(new RichTransferHandler(pane.getTransferHandler()));
        installKeys();

        // Listes de polices : polices courantes installées en tête,
        // le reste des polices installées à la suite.
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames();
        // Insertion order matters: retainAll removes the common names that are not installed, and
        // addAll then appends every installed family, skipping duplicates. The common ones that
        // remain therefore stay at the front; if Calibri is missing and Arial is installed, Arial
        // comes first and is not listed a second time.
        LinkedHashSet<String> fonts = new LinkedHashSet<>(List.of(
            "Arial", "Calibri", "Verdana", "Tahoma", "Trebuchet MS", "Georgia",
            "Times New Roman", "Courier New", "Helvetica", "Segoe UI"));
        fonts.retainAll(List.of(families));
        fonts.addAll(List.of(families));
        fontBox = new JComboBox<>(fonts.toArray(new String[0]));
        // The listeners are attached after the initial selection, so setting up the boxes applies
        // no CSS to the document.
        fontBox.setSelectedItem(defaultFont);
        // Menu déroulant : vingt lignes visibles, largeur fixée par un prototype.
        fontBox.setMaximumRowCount(20);
        fontBox.setPrototypeDisplayValue("Times New Roman XX");
        fontBox.setToolTipText("Police");
        fontBox.addActionListener(e -> {
            if (!syncingToolbar && fontBox.getSelectedItem() != null)
                css(CSS.Attribute.FONT_FAMILY, (String) fontBox.getSelectedItem());
        });
        sizeBox.setEditable(true);
        sizeBox.setSelectedItem(String.valueOf(defaultSizePt));
        // De même, la zone de saisie de taille garde trois chiffres de large.
        sizeBox.setPrototypeDisplayValue("888");
        sizeBox.setToolTipText("Taille");
        sizeBox.addActionListener(e -> {
            if (syncingToolbar) return;
            try {
                // Non-numeric input is ignored through the caught exception, and out-of-range
                // values are dropped: "13" applies 13pt, while "120" changes nothing.
                int s = Integer.parseInt(String.valueOf(sizeBox.getSelectedItem()).trim());
                if (s >= 6 && s <= 96) css(CSS.Attribute.FONT_SIZE, s + "pt");
            } catch (NumberFormatException ignored) {}
        });

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(0, 0, 1, 0, UIManager.getColor("Component.borderColor")),
            new EmptyBorder(3, 6, 3, 6)));

        tb.add(fontBox);
        tb.addSeparator(new Dimension(4, 0));
        tb.add(sizeBox);
        tb.addSeparator();
        // Each StyledEditorKit action is fired through run(), which makes the pane the event
        // source, so the action edits this pane.
        tb.add(styleButton("G", Font.BOLD,   "Gras (Ctrl+B)",      new StyledEditorKit.BoldAction()));
        tb.add(styleButton("I", Font.ITALIC, "Italique (Ctrl+I)",  new StyledEditorKit.ItalicAction()));
        JButton u = styleButton("S", Font.PLAIN, "Souligné (Ctrl+U)", new StyledEditorKit.UnderlineAction());
        // The underline on the "S" label comes from a TextAttribute map, because deriveFont(style)
        // cannot express underline.
        u.setFont(u.getFont().deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
        tb.add(u);
        tb.add(colorButton());
        tb.addSeparator();
        tb.add(textButton("Gauche", "Aligner à gauche", e -> run(new StyledEditorKit.AlignmentAction("l", StyleConstants.ALIGN_LEFT))));
        tb.add(textButton("Centre", "Centrer", e -> run(new StyledEditorKit.AlignmentAction("c", StyleConstants.ALIGN_CENTER))));
        tb.add(textButton("Droite", "Aligner à droite", e -> run(new StyledEditorKit.AlignmentAction("r", StyleConstants.ALIGN_RIGHT))));
        tb.addSeparator();
        tb.add(textButton("• Liste", "Liste à puces", e -> insertList("ul")));
        tb.add(textButton("1. Liste", "Liste numérotée", e -> insertList("ol")));
        tb.addSeparator();
        tb.add(textButton("Lien", "Insérer un lien", e -> insertLink()));
        tb.add(textButton("Image", "Insérer une image dans le texte", e -> chooseImage()));
        tb.add(textButton("Effacer format", "Retire la mise en forme du texte sélectionné", e -> clearFormat()));

        // Deferred with invokeLater so syncToolbar reads the caret and document after the current
        // event has finished updating them.
        pane.addCaretListener(e -> SwingUtilities.invokeLater(this::syncToolbar));

        JScrollPane sp = new JScrollPane(pane);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(18);

        add(tb, BorderLayout.NORTH);
        add(sp, BorderLayout.CENTER);
    }

    /** Pane éditable. */
    public JTextPane pane() { return pane; }

    /** Charge le contenu du corps (HTML interne). */
    public void setHtml(String bodyInnerHtml) {
        // The caller passes only the body content, and the caret is reset to the start of the new
        // text.
        pane.setText("<html><body>" + bodyInnerHtml + "</body></html>");
        pane.setCaretPosition(0);
    }

    /** Contenu du corps en HTML, balises {@code <font>} converties en spans stylés CSS. */
    public String getBodyHtml() {
        // Re-parses the pane's HTML with Jsoup and rewrites each font element as a span whose
        // style keeps its face, size and colour.
        Document d = Jsoup.parse(pane.getText());
        for (Element f : d.select("font")) {
            StringBuilder st = new StringBuilder();
            String face = f.attr("face");
            String size = f.attr("size").trim();
            String color = f.attr("color");
            if (!face.isBlank()) st.append("font-family:").append(face).append(';');
            // Sizes already given in pt or px are kept as they are. A legacy size from 1 to 7 maps
            // through the table, so "3" becomes 12pt. Any other size value, such as "+1", is
            // dropped.
            if (size.matches("\\d+(\\.\\d+)?(pt|px)")) st.append("font-size:").append(size).append(';');
            else if (size.matches("[1-7]"))
                st.append("font-size:").append(new int[] {8, 10, 12, 14, 18, 24, 36}[Integer.parseInt(size) - 1]).append("pt;");
            if (!color.isBlank()) st.append("color:").append(color).append(';');
            f.tagName("span");
            f.clearAttributes();
            // A font tag with no usable attributes becomes a bare span.
            if (st.length() > 0) f.attr("style", st.toString());
        }
        return d.body().html();
    }

    // -------- applications CSS directes (police, taille, couleur) --------

    private void css(CSS.Attribute attr, String value) {
        // The stylesheet converts the CSS value into an attribute set. With a selection, the set
        // is merged into that range, because replace is false; with none, it goes into the input
        // attributes so it applies to the next typed text.
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        SimpleAttributeSet set = new SimpleAttributeSet();
        doc.getStyleSheet().addCSSAttribute(set, attr, value);
        int s = pane.getSelectionStart(), e = pane.getSelectionEnd();
        if (s != e) doc.setCharacterAttributes(s, e - s, set, false);
        else ((StyledEditorKit) pane.getEditorKit()).getInputAttributes().addAttributes(set);
        pane.requestFocusInWindow();
    }

    /** True si le texte du document est vide ou ne contient que des blancs. */
    public boolean isBlank() {
        // The length check avoids reading text when the document is empty; otherwise text made
        // only of newlines or spaces, such as an empty paragraph, also counts as blank.
        return pane.getDocument().getLength() == 0 || getPlain().isBlank();
    }

    private String getPlain() {
        // Returns "" if the read fails.
        try { return pane.getDocument().getText(0, pane.getDocument().getLength()); }
        catch (BadLocationException e) { return ""; }
    }

    /** Remplace le contenu de la signature (balise #rk-sig du document). */
    public void replaceSignature(String sigHtml) {
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        // Finds the element by the id written by signatureBlock(); a document without that block
        // is left unchanged.
        javax.swing.text.Element el = doc.getElement("rk-sig");
        if (el == null) return;
        try {
            // A null or blank signature becomes an empty paragraph, so the block still has
            // content.
            doc.setInnerHTML(el, sigHtml == null || sigHtml.isBlank() ? "<p></p>" : sigHtml);
        } catch (Exception ex) { /* structure inattendue : on laisse tel quel */ }
    }

    // -------- actions de la barre d'outils --------

    private void run(Action a) {
        // Calls the action directly with the pane as source and then gives focus back to the pane.
        a.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, ""));
        pane.requestFocusInWindow();
    }

    private JButton styleButton(String label, int style, String tip, Action a) {
        JButton b = new JButton(label);
        b.setFont(b.getFont().deriveFont(style));
        b.setToolTipText(tip);
        // Toolbar buttons do not take focus, so clicking one keeps the pane's caret and selection
        // in place.
        b.setFocusable(false);
        b.addActionListener(e -> run(a));
        return b;
    }

    private JButton textButton(String label, String tip, ActionListener al) {
        JButton b = new JButton(label);
        b.setToolTipText(tip);
        b.setFocusable(false);
        b.addActionListener(al);
        return b;
    }

    /** Bouton « A » teinté de la dernière couleur appliquée, ouvrant une palette de swatches. */
    private JButton colorButton() {
        JButton b = new JButton("A");
        b.setFont(b.getFont().deriveFont(Font.BOLD));
        // Starts with the same red as the fifth swatch.
        b.setForeground(new Color(0xc0392b));
        b.setToolTipText("Couleur du texte");
        b.setFocusable(false);
        b.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            // Two rows of eight cells, matching the sixteen entries of SWATCHES.
            JPanel grid = new JPanel(new GridLayout(2, 8, 3, 3));
            grid.setBorder(new EmptyBorder(6, 6, 6, 6));
            for (Color c : SWATCHES) {
                JButton sw = new JButton();
                sw.setPreferredSize(new Dimension(22, 22));
                sw.setBackground(c);
                sw.putClientProperty("JButton.buttonType", "square");
                sw.setFocusable(false);
                // Closes the popup before applying the colour so the selection is styled after the
                // menu is gone.
                sw.addActionListener(ev -> { menu.setVisible(false); applyColor(c, b); });
                grid.add(sw);
            }
            menu.add(grid);
            JMenuItem more = new JMenuItem("Autre couleur…");
            more.addActionListener(ev -> {
                // The chooser opens on the button's current tint; cancelling returns null and
                // changes nothing.
                Color c = JColorChooser.showDialog(this, "Couleur du texte", b.getForeground());
                if (c != null) applyColor(c, b);
            });
            menu.add(more);
            // Opens the palette just below the button.
            menu.show(b, 0, b.getHeight());
        });
        return b;
    }

    private void applyColor(Color c, JButton b) {
        b.setForeground(c);
        // The mask drops alpha, and %06x pads with zeros, so black gives "#000000" and
        // Color(0x2980b9) gives "#2980b9".
        css(CSS.Attribute.COLOR, String.format("#%06x", c.getRGB() & 0xffffff));
    }

    private void insertList(String tag) {
        // Each line of the selection becomes one list item, so "a" and "b" on separate lines give
        // two items; with no selection or a blank one, a single empty item is inserted.
        HTML.Tag t = tag.equals("ul") ? HTML.Tag.UL : HTML.Tag.OL;
        try {
            String selected = pane.getSelectedText();
            String li = (selected != null && !selected.isBlank())
                ? "<li>" + String.join("</li><li>", Ui.esc(selected).split("\\R")) + "</li>"
                : "<li></li>";
            // The selected text is removed before the list is inserted at the caret, so it is
            // replaced and not duplicated.
            if (selected != null) pane.replaceSelection("");
            HTMLEditorKit.InsertHTMLTextAction a = new HTMLEditorKit.InsertHTMLTextAction(
                "list", "<" + tag + ">" + li + "</" + tag + ">", HTML.Tag.BODY, t);
            // Any failure while building or inserting the list only beeps.
            run(a);
        } catch (Exception ex) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Asks for a link address and its label, with the label pre-filled from the selection, and
     * inserts an anchor at the caret.
     */
    private void insertLink() {
        String sel = pane.getSelectedText();
        JTextField url = new JTextField("https://", 30);
        JTextField text = new JTextField(sel == null ? "" : sel, 30);
        JPanel p = new JPanel(new GridLayout(4, 1, 0, 4));
        p.add(new JLabel("Adresse du lien")); p.add(url);
        p.add(new JLabel("Texte affiché")); p.add(text);
        if (JOptionPane.showConfirmDialog(this, p, "Insérer un lien",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        String u = url.getText().trim();
        if (u.isEmpty() || u.equals("https://")) return;
        if (!u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
            u = u.contains("@") ? "mailto:" + u : "https://" + u;
        // A blank label falls back to the address itself.
        String label = text.getText().isBlank() ? u : text.getText();
        if (sel != null) pane.replaceSelection("");
        insertHtml("<a href=\"" + Ui.esc(u) + "\">" + Ui.esc(label) + "</a>", HTML.Tag.A);
    }

    private void clearFormat() {
        int s = pane.getSelectionStart(), e = pane.getSelectionEnd();
        if (s == e) return;
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        // Replacing with an empty set and replace true removes every character attribute in the
        // range; without a selection, nothing happens.
        doc.setCharacterAttributes(s, e - s, new SimpleAttributeSet(), true);
        pane.requestFocusInWindow();
    }

    private void chooseImage() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "gif"));
        // Cancelling the dialog inserts nothing.
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) insertImageFile(fc.getSelectedFile());
    }

    void insertImageFile(File f) {
        try {
            // ImageIO returns null for unrecognised content, and that null is turned into an error
            // passed to Ui.error.
            BufferedImage img = ImageIO.read(f);
            if (img == null) throw new IllegalArgumentException("Format d'image non reconnu.");
            insertImageTag(f, img.getWidth(), img.getHeight());
        } catch (Exception e) { Ui.error(this, e); }
    }

    /**
     * Flattens a pasted image onto a white, opaque RGB canvas and writes it to a temporary PNG
     * deleted at JVM exit. The inserted tag references that file by URI.
     */
    void insertImage(Image image) {
        try {
            BufferedImage bi = new BufferedImage(
                image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
            File f = File.createTempFile("image-collee-", ".png");
            f.deleteOnExit();
            ImageIO.write(bi, "png", f);
            insertImageTag(f, bi.getWidth(), bi.getHeight());
        } catch (Exception e) { Ui.error(this, e); }
    }

    private void insertImageTag(File f, int w, int h) {
        int maxW = 640;
        // Images wider than 640 pixels get explicit dimensions scaled by integer arithmetic, so
        // 1280×720 becomes width 640 and height 360; narrower images keep their natural size.
        String size = w > maxW ? " width=\"" + maxW + "\" height=\"" + (h * maxW / w) + "\"" : "";
        insertHtml("<img src=\"" + f.toURI() + "\"" + size + ">", HTML.Tag.IMG);
    }

    private void insertHtml(String html, HTML.Tag tag) {
        try {
            HTMLDocument doc = (HTMLDocument) pane.getDocument();
            // Inserts at the caret with pop and push depth 0, placing the fragment inside the
            // current block.
            kit.insertHTML(doc, pane.getCaretPosition(), html, 0, 0, tag);
        } catch (Exception e) { Ui.error(this, e); }
        // Focus returns to the pane even when the insert fails.
        pane.requestFocusInWindow();
    }

    // -------- raccourcis et synchronisation barre d'outils --------

    private void installKeys() {
        InputMap im = pane.getInputMap();
        ActionMap am = pane.getActionMap();
        // Binds the keys in the pane's focused input map to action names; the matching actions are
        // registered just below.
        im.put(Ui.key(KeyEvent.VK_B), "rk-bold");
        im.put(Ui.key(KeyEvent.VK_I), "rk-italic");
        im.put(Ui.key(KeyEvent.VK_U), "rk-underline");
        am.put("rk-bold", new StyledEditorKit.BoldAction());
        am.put("rk-italic", new StyledEditorKit.ItalicAction());
        am.put("rk-underline", new StyledEditorKit.UnderlineAction());
        // Shift+Entrée : insère un saut de ligne <br> au lieu d'un nouveau bloc <p>.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "rk-br");
        // Inserts a br element inside the current paragraph.
        am.put("rk-br", new HTMLEditorKit.InsertHTMLTextAction(
            "br", "<br>", HTML.Tag.P, HTML.Tag.BR));
    }

    private void syncToolbar() {
        // Reads the character before the caret, so the toolbar shows the style of the text just
        // typed; the value is clamped to 0 at the start of the document.
        int pos = Math.max(0, pane.getCaretPosition() - 1);
        AttributeSet as = ((HTMLDocument) pane.getDocument())
            .getCharacterElement(pos).getAttributes();
        // The guard is reset in finally, so an exception cannot leave the font listener disabled.
        syncingToolbar = true;
        try {
            // The explicit font attribute is checked first and the CSS font-family second; if
            // neither is set, the editor's default font is used.
            Object explicit = as.getAttribute(StyleConstants.FontFamily);
            if (explicit == null) explicit = as.getAttribute(CSS.Attribute.FONT_FAMILY);
            String fam = explicit == null ? defaultFont : explicit.toString();
            if (!fam.isBlank()) {
                // Keeps only the first family, without quotes: "'Times New Roman', serif" becomes
                // "Times New Roman". The box changes only if that name is in its list.
                String first = fam.split(",")[0].replace("'", "").replace("\"", "").trim();
                if (((DefaultComboBoxModel<?>) fontBox.getModel()).getIndexOf(first) >= 0)
                    fontBox.setSelectedItem(first);
            }
        } finally { syncingToolbar = false; }
    }

    // -------- intégration glisser-déposer / collage --------

    private class RichTransferHandler extends TransferHandler {
        private final TransferHandler base;

        RichTransferHandler(TransferHandler base) { this.base = base; }

        @Override
        public boolean canImport(TransferSupport s) {
            // Any file list or image is accepted here, before the default handler is asked.
            if (s.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return true;
            if (s.isDataFlavorSupported(DataFlavor.imageFlavor)) return true;
            return base.canImport(s);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean importData(TransferSupport s) {
            try {
                Transferable t = s.getTransferable();
                if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                    // A single image file that is pasted, not dropped, is inserted inline. Dropped
                    // files, and any other file list, go to onFiles.
                    if (files.size() == 1 && isImage(files.get(0)) && !s.isDrop()) {
                        insertImageFile(files.get(0));
                        return true;
                    }
                    onFiles.accept(files);
                    return true;
                }
                // An image is inserted only when preferImage judges the accompanying text to be
                // worthless; otherwise the paste falls through to normal text handling.
                if (t.isDataFlavorSupported(DataFlavor.imageFlavor) && preferImage(t)) {
                    insertImage((Image) t.getTransferData(DataFlavor.imageFlavor));
                    return true;
                }
            } catch (Exception e) {
                Ui.error(RichEditor.this, e);
                // On error, the problem is reported through Ui.error and the import is refused
                // without trying the default handler.
                return false;
            }
            // Anything not handled above, such as plain or styled text, goes to the original
            // handler.
            return base.importData(s);
        }

        /**
         * Copy, cut and drag-out all delegate to the original handler.
         */
        @Override public int getSourceActions(JComponent c) { return base.getSourceActions(c); }
        @Override public void exportToClipboard(JComponent comp, Clipboard clip, int action) {
            base.exportToClipboard(comp, clip, action);
        }
        @Override public void exportAsDrag(JComponent comp, InputEvent e, int action) {
            base.exportAsDrag(comp, e, action);
        }

        /**
         * Préfère l'image quand le texte qui l'accompagne est absent, vide,
         * illisible ou une simple URL (http, https, file, data).
         */
        private boolean preferImage(Transferable t) {
            if (!t.isDataFlavorSupported(DataFlavor.stringFlavor)) return true;
            try {
                String txt = String.valueOf(t.getTransferData(DataFlavor.stringFlavor)).trim();
                return txt.isEmpty() || txt.matches("(?i)(https?|file|data):\\S*");
            } catch (Exception e) {
                return true;
            }
        }

        private boolean isImage(File f) {
            String n = f.getName().toLowerCase();
            // The check is by file name only, in lower case, so "PHOTO.JPG" counts as an image.
            return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".gif");
        }
    }

    /** Bloc de signature entouré de sa balise stable. */
    static String signatureBlock(String sig) {
        // Wraps the signature in a div with id rk-sig so replaceSignature can find it later. A
        // null or blank signature becomes an empty paragraph.
        return "<div id=\"rk-sig\">"
            + (sig == null || sig.isBlank() ? "<p></p>" : sig) + "</div>";
    }
}
