/*
 * Adds AI drafting and summarising to the mail composer, using AiClient for the model calls and
 * AppConfig for consent and writing style. ready gates both dialogs: it checks that a provider is
 * active and, for a non-local provider, asks once for consent and saves it. compose opens a
 * document-modal dialog, and prompt assembles its request from the reply context, draft and
 * instruction, with mailText flattening and capping the quoted message. summarize opens a modeless
 * window instead. Both run AiClient.complete on a SwingWorker, show the latest published piece on
 * the event thread as it arrives, then handle the final text or the error in done.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.service.AiClient;
import fr.selvavia.mail.service.MessageBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jsoup.Jsoup;

/** L'assistant IA intégré au compositeur : rédaction (Claude, ChatGPT ou Ollama) et
 *  résumé, via {@link AiClient}. Consentement et style vivent dans {@link AppConfig}. */
final class AiAssist {
    /** Au-delà, le message cité est tronqué. */
    private static final int MAX_CHARS = 14000;

    /**
     * Static helpers only; never instantiated.
     */
    private AiAssist() {}

    /** Nom du fournisseur actif, « Assistant IA » sinon. */
    static String label() {
        AiClient.Provider p = AiClient.active();
        // A null provider means nothing is configured, the same test ready uses to refuse the
        // call.
        return p == null ? "Assistant IA" : p.shortName();
    }

    // ---------- consentement (envoi de mails vers un service tiers) ----------

    /** Vrai si l'appel IA est possible maintenant : fournisseur configuré, et consentement à l'envoi
     *  de mails vers le service recueilli (une seule fois). Propose d'ouvrir les réglages sinon. */
    static boolean ready(Component parent, MainFrame main) {
        AiClient.Provider p = AiClient.active();
        if (p == null) {
            int r = JOptionPane.showConfirmDialog(parent,
                    "L'assistant IA n'est pas configuré.\nSaisissez votre clé Claude ou ChatGPT, ou choisissez Ollama (local), dans "
                            + "Réglages > Assistant IA.\n\nOuvrir les réglages ?",
                    "Assistant IA", JOptionPane.YES_NO_OPTION);
            // Passes 3 to openSettings only on Yes and only when main is non-null. It returns
            // false either way, so the user has to start the action again after configuring.
            if (r == JOptionPane.YES_OPTION && main != null) main.openSettings(3);
            return false;
        }
        AppConfig cfg = AppConfig.get();
        // Un modèle local ne sort pas de la machine : pas de consentement demandé.
        if (!cfg.aiConsent && !p.local()) {
            // The wording is built from the active provider's label and shortName, so the consent
            // text always names the service that will receive the mail.
            int r = JOptionPane.showConfirmDialog(parent,
                    "<html><body style='width:380px'>Pour rédiger ou résumer, Exemplo Mail envoie à <b>"
                            + p.label + "</b> le texte du message concerné, votre brouillon et votre consigne, "
                            + "avec votre clé personnelle.<br><br>"
                            + "L'envoi se fait directement de cet ordinateur vers " + p.shortName()
                            + " : rien ne passe par Exemplo. Les conditions d'utilisation et de confidentialité de "
                            + p.shortName() + " s'appliquent.<br><br>Continuer et ne plus demander ?</body></html>",
                    "Assistant IA", JOptionPane.YES_NO_OPTION);
            if (r != JOptionPane.YES_OPTION) return false;
            // Consent is stored and saved before returning true, so later calls skip this prompt;
            // answering No leaves it unset and it is asked again next time.
            cfg.aiConsent = true;
            cfg.save();
        }
        return true;
    }

    // ---------- contenu ----------

    /** Corps d'un message réduit à du texte brut, tronqué pour le contexte des modèles. */
    static String mailText(MailContent c) {
        if (c == null) return "";
        // Prefers the plain-text part unless it is blank, otherwise converts the HTML part through
        // Jsoup and MessageBuilder.toPlainText; with neither part the result is "".
        String t = c.text != null && !c.text.isBlank() ? c.text
                : c.html == null ? "" : MessageBuilder.toPlainText(Jsoup.parse(c.html));
        // Collapses runs of three or more newlines to a single blank line, so "a\n\n\n\nb" becomes
        // "a\n\nb".
        t = t.replaceAll("\n{3,}", "\n\n").trim();
        // A 20000-character body keeps its first 14000 characters plus a four-character "\n[…]"
        // marker; shorter bodies pass unchanged.
        return t.length() > MAX_CHARS ? t.substring(0, MAX_CHARS) + "\n[…]" : t;
    }

    /** Texte brut de l'IA en <p> pour le corps du message, mêmes paragraphes. */
    static String toHtml(String text) {
        StringBuilder sb = new StringBuilder();
        // Normalises CRLF first, then splits on blank lines, including lines holding only
        // whitespace. The text must be non-null.
        for (String para : text.replace("\r\n", "\n").trim().split("\n\\s*\n")) {
            // Whitespace-only segments are skipped, so blank input returns "".
            if (para.isBlank()) continue;
            // An empty paragraph is placed between consecutive paragraphs, never before the first.
            if (sb.length() > 0) sb.append("<p></p>");
            // Escapes before inserting <br>, so only the model's text is escaped; "Line1\nLine2"
            // becomes <p>Line1<br>Line2</p>.
            sb.append("<p>").append(Ui.esc(para.trim()).replace("\n", "<br>")).append("</p>");
        }
        return sb.toString();
    }

    // ---------- rédaction ----------

    /** Boîte de rédaction : une consigne (ou une proposition rapide), un aperçu qui défile au
     *  fil de la réponse, puis « Rédiger ». {@code original} = message reçu quand on répond.
     *  {@code draft} = brouillon écrit à la main : l'IA le reprend (correction, ton) au lieu
     *  d'en partir à zéro. {@code done} reçoit le texte brut. */
    static void compose(Window owner, MainFrame main, String senderName, boolean hasSignature,
                        String to, String subject, MailContent original, String draft, Consumer<String> done) {
        // When not ready, no dialog is shown and done is never called.
        if (!ready(owner, main)) return;
        boolean hasDraft = draft != null && !draft.isBlank();

        // Reply mode wins over draft mode when both an original and a draft are given; the chip
        // sets and placeholder follow the same precedence.
        JDialog d = new JDialog(owner, label() + " · "
                + (original != null ? "répondre" : hasDraft ? "reprendre mon texte" : "rédiger"),
                Dialog.ModalityType.DOCUMENT_MODAL);

        JTextArea ask = new JTextArea(3, 46);
        ask.setLineWrap(true);
        ask.setWrapStyleWord(true);
        ask.putClientProperty("JTextArea.placeholderText", original != null
                ? "Que voulez-vous répondre ? Ex. : accepte le rendez-vous de mardi, demande le devis signé"
                : hasDraft ? "Ex. : corrige les fautes, plus court, plus formel"
                : "Ex. : relance le client pour la facture de septembre");

        // Propositions rapides : un clic remplit (ou complète) la consigne, sans envoyer.
        JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        String[] quick = original != null
                ? new String[]{"Accepter", "Refuser poliment", "Demander plus de détails", "Remercier", "Proposer un rendez-vous"}
                : hasDraft ? new String[]{"Corriger les fautes", "Plus court", "Plus formel", "Plus chaleureux"}
                : new String[]{"Relance polie", "Demande de rendez-vous", "Remerciements"};
        for (String q : quick) {
            JButton b = new JButton(q);
            b.putClientProperty("JButton.buttonType", "roundRect");
            b.addActionListener(e -> {
                String cur = ask.getText().trim();
                // The first chip on an empty instruction is inserted as is, and later ones are
                // appended lower-cased: "Plus court" then "Plus formel" gives "Plus court, plus
                // formel". Nothing is sent until Rédiger is clicked.
                ask.setText(cur.isEmpty() ? q : cur + ", " + q.toLowerCase());
                ask.requestFocusInWindow();
            });
            chips.add(b);
        }

        JLabel status = new JLabel(" ");
        status.setForeground(UIManager.getColor("Label.disabledForeground"));

        // Aperçu du texte reçu, affiché dès la première tranche.
        JTextArea preview = new JTextArea(6, 46);
        preview.setLineWrap(true);
        preview.setWrapStyleWord(true);
        preview.setEditable(false);
        JScrollPane previewScroll = new JScrollPane(preview);
        // Hidden until the first piece arrives in process, which then repacks the dialog.
        previewScroll.setVisible(false);

        // Called while the dialog is being built, before the user clicks Rédiger.
        AiClient.warmUp();

        JButton go = new JButton("Rédiger");
        go.putClientProperty("JButton.buttonType", "default");
        JButton cancel = new JButton("Annuler");
        cancel.addActionListener(e -> d.dispose());

        go.addActionListener(e -> {
            // Disabling the button and the instruction prevents a second concurrent request; both
            // are re-enabled only on error.
            go.setEnabled(false);
            ask.setEnabled(false);
            status.setText(label() + " rédige…");
            // The instruction and style are read on the event thread before the worker starts, so
            // edits made while it runs are not used.
            String user = prompt(to, subject, original, draft, ask.getText());
            String system = AiClient.writerSystem(senderName, AppConfig.get().aiStyle, hasSignature);
            new SwingWorker<String, String>() {
                @Override protected String doInBackground() throws Exception {
                    // Runs off the event thread; each piece is handed to publish, and Swing
                    // delivers batches of them to process on the event thread.
                    return AiClient.complete(system, user, piece -> publish(piece));
                }
                @Override protected void process(List<String> parts) {
                    String last = parts.get(parts.size() - 1);   // seule la dernière tranche compte
                    if (!previewScroll.isVisible()) {
                        previewScroll.setVisible(true);
                        d.pack();                                // le dialogue grandit, l'aperçu apparaît
                    }
                    // Replaces the preview rather than appending, and moves the caret to the end
                    // so the scroll pane follows the newest text.
                    preview.setText(last);
                    preview.setCaretPosition(last.length());
                    // The count comes from a whitespace split of the trimmed text; an all-blank
                    // piece still shows 1, because splitting "" yields one empty element.
                    status.setText(label() + " rédige… " + last.trim().split("\\s+").length + " mots");
                }
                @Override protected void done() {
                    // Boîte annulée ou fermée pendant la rédaction : le texte reçu est abandonné.
                    if (!d.isVisible()) return;
                    try {
                        String text = get();
                        status.setText(" ");
                        // A blank result is thrown into the same catch below, so it is shown as an
                        // error and the controls are re-enabled.
                        if (text.isBlank()) throw new IllegalStateException(label() + " n'a rien proposé : reformulez la consigne.");
                        // The dialog is disposed before the callback runs, so the callback never
                        // sees it open.
                        d.dispose();
                        done.accept(text);
                    } catch (Exception ex) {
                        // get wraps worker failures in an ExecutionException, so its cause carries
                        // the real message. The exception thrown for a blank result has no cause
                        // and is used itself.
                        Throwable c = ex.getCause() != null ? ex.getCause() : ex;
                        // The message is escaped before going into the HTML label, so markup in an
                        // error text is shown rather than rendered.
                        status.setText("<html><span style='color:#c0392b'>"
                                + Ui.esc(c.getMessage() == null ? c.toString() : c.getMessage()) + "</span></html>");
                        go.setEnabled(true);
                        ask.setEnabled(true);
                    }
                }
            }.execute();
        });

        // Disposition : consigne + propositions au-dessus de l'aperçu ; statut + boutons dessous.
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(new EmptyBorder(14, 14, 12, 14));
        JLabel title = new JLabel(original != null ? "Votre consigne pour la réponse (facultatif)" : "Votre consigne");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        root.add(title, BorderLayout.NORTH);
        JPanel mid = new JPanel(new BorderLayout(0, 6));
        mid.add(new JScrollPane(ask), BorderLayout.CENTER);
        JPanel lower = new JPanel(new BorderLayout(0, 6));
        lower.add(chips, BorderLayout.NORTH);
        lower.add(previewScroll, BorderLayout.CENTER);
        mid.add(lower, BorderLayout.SOUTH);
        root.add(mid, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(status, BorderLayout.CENTER);
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btns.add(cancel);
        btns.add(go);
        south.add(btns, BorderLayout.EAST);
        root.add(south, BorderLayout.SOUTH);

        d.setContentPane(root);
        d.getRootPane().setDefaultButton(go);
        d.pack();
        // Enforces a 560-pixel minimum width while keeping the packed height; the pack in process
        // can still grow the dialog later.
        d.setMinimumSize(new Dimension(560, d.getHeight()));
        d.setLocationRelativeTo(owner);
        // For this modal dialog the call blocks until it is disposed, while the worker's callbacks
        // keep running on the event thread.
        d.setVisible(true);
    }

    /** Le message envoyé au modèle : le contexte du mail, le brouillon déjà écrit à la main
     *  s'il y en a un, puis la consigne (et le style imposé). */
    private static String prompt(String to, String subject, MailContent original, String draft, String instruction) {
        StringBuilder sb = new StringBuilder();
        // Quoted reply context comes first, ending with a "---" separator before the new message's
        // recipients and subject.
        if (original != null) {
            sb.append("Message reçu, auquel il faut répondre :\n")
              .append("De : ").append(original.from).append('\n')
              .append("Objet : ").append(original.subject).append("\n\n")
              .append(mailText(original)).append("\n\n---\n");
        }
        if (to != null && !to.isBlank()) sb.append("Destinataire(s) : ").append(to).append('\n');
        if (subject != null && !subject.isBlank()) sb.append("Objet : ").append(subject).append('\n');
        if (draft != null && !draft.isBlank()) {
            sb.append("\nBrouillon déjà écrit par l'utilisateur, à reprendre (garder ses idées) :\n")
              .append(draft.trim()).append('\n');
        }
        // A null or blank instruction falls back to a default that depends on reply mode.
        String ask = instruction == null ? "" : instruction.trim();
        sb.append("\nConsigne : ").append(ask.isEmpty()
                ? (original != null ? "rédige une réponse adaptée." : "rédige le message.") : ask);
        // The style is read again here, so it reaches the model in this user message as well as in
        // the system text built by writerSystem.
        String style = AppConfig.get().aiStyle;
        if (style != null && !style.isBlank()) sb.append("\nStyle imposé (même si le correspondant écrit autrement) : ").append(style.trim());
        return sb.toString();
    }

    // ---------- résumé ----------

    /** Résumé du message dans une fenêtre non modale, rempli au fil de la réponse ;
     *  un bouton permet ensuite d'y répondre avec l'assistant. */
    static void summarize(MainFrame main, MailContent c) {
        // ready gets main as both the dialog parent and the settings owner; a null message returns
        // silently.
        if (c == null || !ready(main, main)) return;
        AiClient.warmUp();
        // Modeless, so the main window stays usable while the summary streams in.
        JDialog d = new JDialog(main, "Résumé · " + label(), Dialog.ModalityType.MODELESS);
        // Placeholder text, replaced by the first published piece.
        JTextArea area = new JTextArea(label() + " lit le message…", 14, 60);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setBorder(new EmptyBorder(10, 12, 10, 12));
        JButton close = new JButton("Fermer");
        close.addActionListener(e -> d.dispose());
        JButton reply = new JButton("Répondre avec " + label() + "…");
        reply.addActionListener(e -> {
            // The summary window is disposed before main.replyWithAi is called.
            d.dispose();
            main.replyWithAi();
        });
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        btns.add(reply);
        btns.add(close);
        JPanel root = new JPanel(new BorderLayout());
        JLabel head = new JLabel("  " + (c.subject.isBlank() ? "(sans objet)" : c.subject));
        head.setFont(head.getFont().deriveFont(Font.BOLD));
        head.setBorder(new EmptyBorder(10, 4, 0, 4));
        root.add(head, BorderLayout.NORTH);
        root.add(new JScrollPane(area), BorderLayout.CENTER);
        root.add(btns, BorderLayout.SOUTH);
        d.setContentPane(root);
        d.pack();
        d.setLocationRelativeTo(main);
        // A modeless setVisible returns at once, so the worker starts after the window is already
        // on screen.
        d.setVisible(true);

        // The model receives the sender, the subject and the flattened, capped body.
        String user = "De : " + c.from + "\nObjet : " + c.subject + "\n\n" + mailText(c);
        new SwingWorker<String, String>() {
            @Override protected String doInBackground() throws Exception {
                return AiClient.complete(AiClient.SUMMARY_SYSTEM, user, piece -> publish(piece));
            }
            @Override protected void process(List<String> parts) {
                // Each batch replaces the text with its newest piece.
                area.setText(parts.get(parts.size() - 1));
            }
            @Override protected void done() {
                try {
                    // The final result overwrites whatever was streamed.
                    area.setText(get());
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    // Failures are reported inside the text area itself, using the unwrapped
                    // cause's message.
                    area.setText("Résumé impossible : " + cause.getMessage());
                }
                // Moves the caret back to the start, so the view scrolls to the beginning of the
                // summary.
                area.setCaretPosition(0);
            }
        }.execute();
    }
}
