/*
 * Implements a mail compose window with a sender picker, To/Cc/Cci fields, a subject, a rich
 * editor, attachment chips and an action bar. Callers prefill it with the chained setters and then
 * call open(), which records a snapshot of the content so that closing can tell whether anything
 * changed. Sending and saving a draft copy the fields into a MessageBuilder on the Swing thread,
 * run the build and network work through the account's MailService, and return to the Swing thread
 * in whenComplete. While that work runs, the send button is disabled, and send() and
 * closeWithConfirm() read its state to know that work is in progress. draftItem links successive
 * saves and the final send, so the previous stored draft is deleted after each one.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.rules.RuleStore;
import fr.selvavia.mail.service.MailService;
import fr.selvavia.mail.service.MessageBuilder;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Fenêtre de composition : écriture, réponse, brouillons, envoi,
 * pièces jointes (bouton et glisser-déposer), signature, rédaction assistée.
 *
 * L'envoi est asynchrone, avec état « Envoi… » (le bouton est désactivé
 * pendant l'envoi), et passe par le contrôle de sécurité de MainFrame.
 */
public class ComposeWindow extends JFrame {

    /**
     * Owning frame, used to look up each account's MailService, to run the pre-send check, and to
     * report status and refresh views after sending or saving.
     */
    private final MainFrame main;
    private final JComboBox<Account> fromBox;
    private final AddressField to = new AddressField();
    private final AddressField cc = new AddressField();
    private final AddressField bcc = new AddressField();
    private final JTextField subject = new JTextField();
    private final RichEditor editor;
    /**
     * Source of truth for attachments: the chips are rebuilt from this list, the builder copies
     * it, and the snapshot counts it.
     */
    private final List<MailContent.Attachment> attachments = new ArrayList<>();
    private final JPanel attachmentsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
    private final JPanel attachmentsWrap = new JPanel(new BorderLayout());
    private final JButton sendButton = new JButton("Envoyer");
    private final JLabel status = new JLabel(" ");
    /**
     * Cc and Cci rows are always shown or hidden together, by the toggle button or by a non-blank
     * cc(...) prefill.
     */
    private final JPanel ccRow, bccRow;

    /**
     * Threading headers copied from the replied message by replyTo and passed unchanged to every
     * builder.
     */
    private String inReplyTo;
    private String references;
    private MailItem repliedItem;         // marquer ✎ à l'envoi
    private MailContent repliedContent;   // pour la rédaction assistée
    /**
     * Replaced by the item returned from each successful save; the item held here is deleted after
     * a later save, a send or a queued send.
     */
    private MailItem draftItem;           // brouillon à remplacer
    /**
     * Cleared only by a save that closes the window, so no second confirmation is offered for that
     * close.
     */
    private boolean dirtyCheck = true;
    /**
     * Stays empty until open() records the prefilled state, so prefilled content never counts as
     * an unsaved change.
     */
    private String initialSnapshot = "";

    public ComposeWindow(MainFrame main, Account account) {
        super("Nouveau message");
        this.main = main;
        setIconImages(Ui.appIcons());
        // Closing does nothing by default, so every close request goes through closeWithConfirm(),
        // which decides whether to prompt, save or stay open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        AppConfig cfg = AppConfig.get();
        // Files handed to the editor reach the same addFiles path as the button and window drops,
        // so they become attachments.
        editor = new RichEditor(cfg.composeFont, cfg.composeFontSize, this::addFiles);

        // ---- en-tête
        fromBox = new JComboBox<>(cfg.accounts.toArray(new Account[0]));
        fromBox.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Account a) {
                    // A blank display name shows only the address; otherwise the name, two spaces
                    // and the address in angle brackets are shown.
                    setText(a.displayName.isBlank() ? a.email : a.displayName + "  <" + a.email + ">");
                    setIcon(new ColorDot(a.color()));
                }
                return this;
            }
        });
        // The account is selected before the listener is added, so this initial choice does not
        // trigger a signature swap; the initial signature is inserted near the end of the
        // constructor.
        if (account != null) fromBox.setSelectedItem(account);
        // Changing the sender replaces the signature block in the editor with the newly selected
        // account's signature.
        fromBox.addActionListener(e -> {
            Account selected = (Account) fromBox.getSelectedItem();
            if (selected != null) editor.replaceSignature(selected.signature);
        });

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(new EmptyBorder(10, 12, 8, 12));
        GridBagConstraints lc = new GridBagConstraints();
        lc.anchor = GridBagConstraints.WEST; lc.insets = new Insets(3, 0, 3, 10);
        GridBagConstraints fc = new GridBagConstraints();
        // REMAINDER makes each field end its grid row, so every label and field pair takes one
        // line.
        fc.fill = GridBagConstraints.HORIZONTAL; fc.weightx = 1; fc.gridwidth = GridBagConstraints.REMAINDER; fc.insets = new Insets(3, 0, 3, 0);

        JButton showCc = new JButton("Cc / Cci");
        showCc.setFocusable(false);
        showCc.putClientProperty("JButton.buttonType", "borderless");
        fields.add(new JLabel("De"), lc); fields.add(fromBox, fc);
        fields.add(new JLabel("À"), lc);
        JPanel toRow = new JPanel(new BorderLayout(6, 0));
        toRow.add(to, BorderLayout.CENTER);
        toRow.add(showCc, BorderLayout.EAST);
        fields.add(toRow, fc);

        // Each Cc or Cci row is a single panel that holds its own label, so one setVisible call
        // hides the label and the field together.
        ccRow = row(fields, "Cc", cc, lc, fc);
        bccRow = row(fields, "Cci", bcc, lc, fc);
        ccRow.setVisible(false); bccRow.setVisible(false);
        showCc.addActionListener(e -> {
            // The new state is taken from the Cc row alone and applied to both rows, which keeps
            // them in step.
            boolean show = !ccRow.isVisible();
            ccRow.setVisible(show); bccRow.setVisible(show);
            fields.revalidate();
        });

        fields.add(new JLabel("Objet"), lc); fields.add(subject, fc);
        // The window title follows the subject on every insert or removal; attribute changes do
        // not alter the text, so they are ignored.
        subject.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateTitle(); }
            public void removeUpdate(DocumentEvent e) { updateTitle(); }
            public void changedUpdate(DocumentEvent e) {}
        });

        // ---- barre d'actions
        sendButton.putClientProperty("JButton.buttonType", "default");
        sendButton.setFont(sendButton.getFont().deriveFont(Font.BOLD));
        sendButton.setToolTipText("Envoyer (" + (Ui.isMac() ? "Cmd" : "Ctrl") + "+Entrée)");
        sendButton.addActionListener(e -> send());
        JButton attach = new JButton("Joindre des fichiers…");
        attach.addActionListener(e -> chooseFiles());
        JButton draft = new JButton("Enregistrer le brouillon");
        draft.addActionListener(e -> saveDraft(false));
        JButton ai = new JButton("Rédiger avec " + AiAssist.label() + "…");
        ai.setToolTipText("Rédiger, répondre ou reprendre votre texte avec votre clé Claude ou ChatGPT (Réglages > Assistant IA)");
        ai.addActionListener(e -> aiAssist());

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        actions.add(sendButton); actions.add(attach); actions.add(draft); actions.add(ai);
        status.setForeground(UIManager.getColor("Label.disabledForeground"));
        JPanel actionBar = new JPanel(new BorderLayout());
        actionBar.setBorder(new MatteBorder(0, 0, 1, 0, UIManager.getColor("Component.borderColor")));
        actionBar.add(actions, BorderLayout.WEST);
        actionBar.add(status, BorderLayout.EAST);
        status.setBorder(new EmptyBorder(0, 0, 0, 12));

        JPanel top = new JPanel(new BorderLayout());
        top.add(actionBar, BorderLayout.NORTH);
        top.add(fields, BorderLayout.CENTER);

        // ---- pièces jointes (chips avec croix)
        attachmentsPanel.setOpaque(false);
        JLabel attLabel = new JLabel("Pièces jointes");
        attLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        attLabel.setBorder(new EmptyBorder(0, 4, 0, 6));
        attachmentsWrap.setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(1, 0, 0, 0, UIManager.getColor("Component.borderColor")),
            new EmptyBorder(4, 8, 4, 8)));
        attachmentsWrap.add(attLabel, BorderLayout.WEST);
        attachmentsWrap.add(attachmentsPanel, BorderLayout.CENTER);
        attachmentsWrap.setVisible(false);

        JPanel root = new JPanel(new BorderLayout());
        root.add(top, BorderLayout.NORTH);
        root.add(editor, BorderLayout.CENTER);
        root.add(attachmentsWrap, BorderLayout.SOUTH);
        setContentPane(root);

        // ---- glisser-déposer de fichiers sur la fenêtre
        root.setTransferHandler(new TransferHandler() {
            public boolean canImport(TransferSupport s) {
                return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            public boolean importData(TransferSupport s) {
                try {
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) s.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    addFiles(files);
                    return true;
                } catch (Exception ex) { return false; }
            }
        });

        // ---- raccourcis
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(Ui.key(KeyEvent.VK_ENTER), "send");
        root.getActionMap().put("send", Ui.action("send", e -> send()));
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(Ui.key(KeyEvent.VK_S), "draft");
        root.getActionMap().put("draft", Ui.action("draft", e -> saveDraft(false)));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { closeWithConfirm(); }
        });

        // ---- corps initial : deux lignes vides + signature en HTML riche
        Account a = (Account) fromBox.getSelectedItem();
        editor.setHtml("<p></p><p></p>" + RichEditor.signatureBlock(a == null ? "" : a.signature));

        setSize(900, 720);
        setLocationRelativeTo(main);
    }

    /**
     * Builds a full-width row with its own label. The label gets the preferred width of an "Objet"
     * label, so the Cc and Cci rows share one label width.
     */
    private static JPanel row(JPanel fields, String label, JComponent field, GridBagConstraints lc, GridBagConstraints fc) {
        JPanel p = new JPanel(new BorderLayout(10, 0));
        JLabel l = new JLabel(label);
        l.setPreferredSize(new Dimension(new JLabel("Objet").getPreferredSize().width, l.getPreferredSize().height));
        p.add(l, BorderLayout.WEST);
        p.add(field, BorderLayout.CENTER);
        // The shared constraints are cloned so that setting gridx does not leak into later uses of
        // fc; gridx 0 starts the panel in the label column, and it spans the whole row.
        GridBagConstraints c = (GridBagConstraints) fc.clone();
        c.gridx = 0;
        fields.add(p, c);
        return p;
    }

    private void updateTitle() {
        setTitle(subject.getText().isBlank() ? "Nouveau message" : subject.getText());
    }

    // ------------------------------------------------------------ préremplissage

    public ComposeWindow to(String value) { to.setText(value == null ? "" : value); return this; }
    public ComposeWindow cc(String value) {
        cc.setText(value == null ? "" : value);
        // A non-blank Cc prefill reveals both rows. Cci has no prefill setter, so it starts empty.
        if (!cc.getText().isBlank()) { ccRow.setVisible(true); bccRow.setVisible(true); }
        return this;
    }
    public ComposeWindow subject(String value) { subject.setText(value == null ? "" : value); return this; }
    public ComposeWindow body(String innerHtml) { editor.setHtml(innerHtml); return this; }
    /**
     * c is dereferenced at once, so it must be non-null; its message id and references become the
     * reply's threading headers.
     */
    public ComposeWindow replyTo(MailItem item, MailContent c) { this.repliedItem = item; this.repliedContent = c; this.inReplyTo = c.messageId; this.references = c.references; return this; }
    public ComposeWindow draft(MailItem item) { this.draftItem = item; return this; }
    /**
     * The chips are refreshed at once, so an attachment added before open() is already shown.
     */
    public void addAttachment(MailContent.Attachment a) { this.attachments.add(a); refreshAttachments(); }

    // ----------------------------------------------------------------- rédaction assistée

    /**
     * Compose via l'API (clé Claude ou ChatGPT). Le texte rédigé remplace ce
     * qu'il y avait au-dessus de la signature.
     */
    void aiAssist() {
        // Gathers the user's own text. With a signature element, the siblings before it are walked
        // backwards and prepended, so their order is kept, each followed by a blank line.
        Document page = Jsoup.parse(editor.getBodyHtml());
        Element sig = page.getElementById("rk-sig");
        StringBuilder mine = new StringBuilder();
        if (sig != null) {
            // Tout ce qui précède la signature.
            for (Element el = sig.previousElementSibling(); el != null; el = el.previousElementSibling())
                mine.insert(0, MessageBuilder.toPlainText(Jsoup.parse(el.outerHtml())) + "\n\n");
        } else if (repliedContent == null) {
            mine.append(MessageBuilder.toPlainText(page));
        }
        Account a = (Account) fromBox.getSelectedItem();
        String sender = senderBlock(a);
        // The signature counts only when its element exists and holds visible text.
        boolean hasSig = sig != null && !sig.text().isBlank();
        AiAssist.compose(this, main, sender, hasSig, to.getText(), subject.getText(),
            repliedContent, mine.toString().trim(), text -> {
                String html = AiAssist.toHtml(text);
                // The editor is parsed again when the text arrives, so the replacement applies to
                // the content at that moment, not to the page read earlier.
                Document doc = Jsoup.parse(editor.getBodyHtml());
                Element newSig = doc.getElementById("rk-sig");
                if (newSig != null) {
                    // Remplace tout ce qui précède la signature par le texte proposé.
                    for (Element sibling = newSig.previousElementSibling(); sibling != null; ) {
                        Element prev = sibling.previousElementSibling();
                        sibling.remove();
                        sibling = prev;
                    }
                    // An empty paragraph keeps a gap between the proposed text and the signature.
                    newSig.before(html + "<p></p>");
                    editor.setHtml(doc.body().html());
                } else {
                    // With no signature element, the proposed text is put in front of the whole
                    // existing body, which is kept.
                    editor.setHtml(html + "<p></p>" + doc.body().html());
                }
                status.setText("Texte proposé par " + AiAssist.label() + " : relisez avant d'envoyer");
                editor.pane().requestFocusInWindow();
            });
    }

    /**
     * En-tête de l'expéditeur pour la rédaction assistée : nom affiché (ou
     * adresse), suivi du nom du compte débarrassé des mots génériques
     * (« pro », « perso »…) s'il apporte quelque chose.
     */
    static String senderBlock(Account a) {
        // Returns the person line, plus the account name when it adds something. Example: a name
        // of "Atelier Bois pro" loses the standalone word "pro" and becomes "Atelier Bois", which
        // follows the person on a second line.
        if (a == null) return "";
        String person = a.displayName == null || a.displayName.isBlank() ? a.email : a.displayName.trim();
        // The lookarounds match a word only when no letter or hyphen touches it, so "Proxi" is
        // kept while "E-mail" or "PERSO" (case-insensitive) are removed; runs of spaces are then
        // collapsed.
        String org = (a.name == null ? "" : a.name)
            .replaceAll("(?iu)(?<![\\p{L}-])(pro|professionnel|perso|personnel|personal|contact|boîte|boite|mail|e-mail|email|compte)(?![\\p{L}-])", " ")
            .replaceAll("\\s+", " ").trim();
        // The account name is dropped when it is empty, equals the person, is contained in the
        // person string, or looks like an address.
        boolean useless = org.isEmpty() || org.equalsIgnoreCase(person)
            || person.toLowerCase().contains(org.toLowerCase()) || org.contains("@");
        return useless ? person : person + "\n" + org;
    }

    // --------------------------------------------------------------------- envoi

    public void open() {
        // The snapshot comes before showing the window, so prefilled fields count as unchanged.
        initialSnapshot = snapshot();
        setVisible(true);
        // Focus is requested after the window is shown: the To field when it is blank, otherwise
        // the editor.
        SwingUtilities.invokeLater(() -> {
            if (to.getText().isBlank()) to.requestFocusInWindow();
            else editor.pane().requestFocusInWindow();
        });
    }

    private String snapshot() {
        // Covers To, Cc, subject, body HTML and the attachment count; Cci, the sender and which
        // files are attached, at equal count, do not count as changes.
        return to.getText() + "|" + cc.getText() + "|" + subject.getText() + "|" + editor.getBodyHtml() + "|" + attachments.size();
    }

    private void chooseFiles() {
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(true);
        fc.setDialogTitle("Joindre des fichiers");
        // Cancelling the dialog adds nothing.
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) addFiles(List.of(fc.getSelectedFiles()));
    }

    private void addFiles(List<File> files) {
        for (File f : files) {
            // A folder is reported and skipped, and the remaining files are still processed.
            if (f.isDirectory()) {
                JOptionPane.showMessageDialog(this,
                    "« " + f.getName() + " » est un dossier : compressez-le en .zip pour l'envoyer.",
                    "Postelia", JOptionPane.WARNING_MESSAGE);
                continue;
            }
            // A file that cannot be read shows an error and is skipped; the chips are rebuilt
            // once, after the whole batch.
            try { attachments.add(MessageBuilder.fromFile(f)); }
            catch (Exception e) { Ui.error(this, e); }
        }
        refreshAttachments();
    }

    /**
     * Rebuilds every chip from the list on each call, so the panel never drifts from attachments.
     */
    private void refreshAttachments() {
        attachmentsPanel.removeAll();
        long total = 0;
        for (MailContent.Attachment a : attachments) {
            // The total adds the raw byte counts. Example: three 8 MiB files give 25165824 bytes,
            // which is over 20*1024*1024 = 20971520, so the warning is shown.
            total += a.data.length;
            // Chip avec nom de fichier + croix de suppression.
            JPanel chip = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            chip.putClientProperty("FlatLaf.style", "arc: 12; background: darken($Panel.background,5%)");
            chip.setBorder(new EmptyBorder(2, 8, 2, 2));
            chip.add(new JLabel(a.name + "  (" + a.sizeLabel() + ")"));
            JButton rm = new JButton("×");
            rm.putClientProperty("JButton.buttonType", "toolBarButton");
            rm.setToolTipText("Retirer");
            // Each remove button captures its own attachment, drops it from the list, and rebuilds
            // the chips.
            rm.addActionListener(e -> { attachments.remove(a); refreshAttachments(); });
            chip.add(rm);
            attachmentsPanel.add(chip);
        }
        if (total > 20 * 1024 * 1024) {
            JLabel warn = new JLabel("Total " + MailContent.humanSize(total) + " : risque de refus au-delà de 20 Mo");
            warn.setForeground(new Color(0xC0392B));
            attachmentsPanel.add(warn);
        }
        // The whole attachment strip is hidden when the list is empty.
        attachmentsWrap.setVisible(!attachments.isEmpty());
        attachmentsWrap.revalidate();
        attachmentsWrap.repaint();
    }

    /**
     * Copies every field on the Swing thread, so the background task reads only this builder and
     * never the components. The font comes from the configuration.
     */
    private MessageBuilder builder() {
        MessageBuilder b = new MessageBuilder();
        b.to = to.getText(); b.cc = cc.getText(); b.bcc = bcc.getText();
        b.subject = subject.getText();
        b.bodyHtml = editor.getBodyHtml();
        b.fontFamily = AppConfig.get().composeFont;
        b.fontSizePt = AppConfig.get().composeFontSize;
        b.attachments.addAll(attachments);
        b.inReplyTo = inReplyTo;
        b.references = references;
        return b;
    }

    private void send() {
        // Blocks a second send while a send or save is running; this also covers the keyboard
        // shortcut.
        if (!sendButton.isEnabled()) return;
        // Contrôle de sécurité de MainFrame.
        if (!main.ensureCanSend(this)) return;
        Account a = (Account) fromBox.getSelectedItem();
        // Without a selected account, nothing happens.
        if (a == null) return;
        // A non-blank To, Cc or Cci field is enough to pass; the addresses are not checked here.
        if (to.getText().isBlank() && cc.getText().isBlank() && bcc.getText().isBlank()) {
            JOptionPane.showMessageDialog(this, "Ajoutez au moins un destinataire.", "Postelia", JOptionPane.WARNING_MESSAGE);
            to.requestFocusInWindow();
            return;
        }
        // A blank subject asks for confirmation, and any answer other than yes cancels the send.
        if (subject.getText().isBlank()) {
            if (JOptionPane.showConfirmDialog(this, "Envoyer sans objet ?", "Postelia",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        }
        MessageBuilder b = builder();
        MailService svc = main.service(a);
        setBusy(true, "Envoi en cours…");
        // Copied into locals so the background task uses the reply and draft as they were when
        // send was pressed.
        MailItem replied = repliedItem;
        MailItem oldDraft = draftItem;
        // Runs on the account service: it builds the message, then either sends it or queues it.
        // The returned tag, "QUEUED" or "SENT", picks the branch in whenComplete.
        svc.submit(() -> {
            MimeMessage m = b.build(a, svc.composeSession());
            if (!MainFrame.sendOrQueue(svc, a, m)) {
                // Réseau ou VPN coupé : le message est dans la boîte d'envoi (et on nettoie le
                // brouillon). On queueing, the old draft is deleted here too, because the window is
                // closed afterwards and nothing else would remove it.
                if (oldDraft != null) deleteDraft(oldDraft);
                return "QUEUED";
            }
            // Carnet d'adresses.
            for (Address ad : m.getAllRecipients()) {
                if (ad instanceof InternetAddress ia) {
                    AddressBook.add(ia.getPersonal(), ia.getAddress());
                    // Les destinataires sont retenus comme contacts à qui l'on a écrit.
                    RuleStore.get().markWritten(ia.getAddress());
                }
            }
            // Marquer ✎ l'original.
            if (replied != null && replied.account == a) {
                try {
                    svc.setFlag(replied.folder, new long[]{replied.uid}, Flags.Flag.ANSWERED, true);
                } catch (Exception ignored) {}
            }
            // Supprimer le brouillon devenu envoyé.
            if (oldDraft != null) deleteDraft(oldDraft);
            return "SENT";
        }).whenComplete((result, err) -> SwingUtilities.invokeLater(() -> {
            if (err != null) {
                setBusy(false, " ");
                Ui.error(this, err);
            } else if ("QUEUED".equals(result)) {
                dispose();
                main.outboxChanged();
                main.status("Envoi impossible pour l'instant (réseau ou VPN) : message gardé dans la boîte d'envoi, renvoi automatique", true);
                JOptionPane.showMessageDialog(main,
                    "<html>Le message n'a pas pu partir (connexion ou VPN).<br>"
                        + "Il est gardé dans la <b>boîte d'envoi</b> (bouton en bas de la fenêtre) "
                        + "et partira automatiquement dès que possible.</html>",
                    "Boîte d'envoi", JOptionPane.INFORMATION_MESSAGE);
            } else {
                dispose();
                main.status("Message envoyé depuis " + a.email);
                main.refreshIfShowing(a);
            }
        }));
    }

    /**
     * Runs on the caller's thread, which is inside the submitted tasks here; any deletion failure
     * is ignored.
     */
    private void deleteDraft(MailItem d) {
        try {
            main.service(d.account).delete(d.folder, new long[]{d.uid});
        } catch (Exception ignored) {}
    }

    /**
     * thenClose is true only when called from closeWithConfirm after a yes answer.
     */
    private void saveDraft(boolean thenClose) {
        Account a = (Account) fromBox.getSelectedItem();
        if (a == null) return;
        MailService svc = main.service(a);
        MessageBuilder b = builder();
        setBusy(true, "Enregistrement…");
        MailItem oldDraft = draftItem;
        svc.submit(() -> {
            MimeMessage m = b.build(a, svc.composeSession());
            // The new draft is stored before the old one is deleted, so a failed save leaves the
            // previous draft in place.
            MailItem saved = svc.saveDraft(m);
            if (oldDraft != null) deleteDraft(oldDraft);
            return saved;
        }).whenComplete((r, err) -> SwingUtilities.invokeLater(() -> {
            setBusy(false, err == null ? "Brouillon enregistré" : " ");
            if (err != null) { Ui.error(this, err); return; }
            // Le brouillon enregistré est celui que remplace le prochain enregistrement ou l'envoi.
            draftItem = r;
            // After a save, the current content becomes the baseline, so an immediate close does
            // not prompt again.
            initialSnapshot = snapshot();
            main.refreshIfShowing(a);
            if (thenClose) {
                dirtyCheck = false;
                dispose();
            }
        }));
    }

    /**
     * Besides showing the message, busy mode disables the send button, which send() and
     * closeWithConfirm() treat as work in progress.
     */
    private void setBusy(boolean busy, String msg) {
        sendButton.setEnabled(!busy);
        status.setText(msg);
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
    }

    private void closeWithConfirm() {
        // Prompts only when checking is on, the content differs from the baseline, and no work is
        // running. Yes saves and closes asynchronously, No discards, and Cancel or a dismissed
        // dialog keeps the window open.
        if (dirtyCheck && !snapshot().equals(initialSnapshot) && sendButton.isEnabled()) {
            int choice = JOptionPane.showConfirmDialog(this,
                "Enregistrer ce message dans les brouillons ?", "Fermer",
                JOptionPane.YES_NO_CANCEL_OPTION);
            if (choice == JOptionPane.YES_OPTION) saveDraft(true);
            else if (choice == JOptionPane.NO_OPTION) dispose();
            return;
        }
        // While a send or save is running, a close request is ignored.
        if (sendButton.isEnabled()) dispose();
    }

    /** Puce ronde de couleur pour le sélecteur d'expéditeur. */
    static class ColorDot implements Icon {
        private final Color c;
        ColorDot(Color c) { this.c = c; }
        public void paintIcon(Component comp, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c);
            g2.fillOval(x + 1, y + 1, 9, 9);
            g2.dispose();
        }
        public int getIconWidth() { return 12; }
        public int getIconHeight() { return 11; }
    }
}
