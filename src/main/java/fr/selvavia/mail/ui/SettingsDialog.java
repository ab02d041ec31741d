/*
 * Builds a modal settings window with four tabs (accounts, general, appearance, AI assistant) that
 * edits working copies of the shared configuration and writes them back only when OK runs save().
 * Accounts are copied into a list model when the dialog opens and are edited through a nested
 * modal form that copies its fields back only after validation. On save, edited accounts are
 * merged by id into the existing account objects. Network calls (account test, model listing, AI
 * signature drafting) all go through one SwingWorker helper that hands the result, or null after
 * an error, back on the event thread. After saving, the dialog closes, reinstalls the theme if
 * needed and tells the main frame whether account connection details changed.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.service.AiClient;
import fr.selvavia.mail.service.MailService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/** Réglages : Comptes, Général, Apparence, Assistant IA (dans cet ordre : l'assistant ouvre l'onglet 3). */
class SettingsDialog extends JDialog {

    /**
     * Owner of the dialog; after saving it is told through settingsSaved whether account
     * connection details changed.
     */
    private final MainFrame main;
    /**
     * Shared configuration: its fields give the initial widget values here and are overwritten
     * only in save().
     */
    private final AppConfig cfg = AppConfig.get();
    /**
     * Holds copies of the configured accounts, not the live objects, so closing with Annuler
     * discards every account edit.
     */
    private final DefaultListModel<Account> accounts = new DefaultListModel<>();
    private final JList<Account> accountList = new JList<>(accounts);

    /**
     * Math.max lifts a stored value below the minimum to 1, e.g. 0 becomes 1, because the spinner
     * model rejects an initial value below its lower bound; the range is 1 to 240 minutes.
     */
    private final JSpinner syncMinutes = new JSpinner(new SpinnerNumberModel(Math.max(1, cfg.syncMinutes), 1, 240, 1));
    /**
     * Same lower clamp with a minimum of 20 and steps of 10, e.g. a stored 5 opens as 20.
     */
    private final JSpinner messageLimit = new JSpinner(new SpinnerNumberModel(Math.max(20, cfg.messageLimit), 20, 5000, 10));
    private final JCheckBox notifications = new JCheckBox("Prévenir de l'arrivée de nouveaux messages", cfg.notifications);
    private final JCheckBox closeToTray = new JCheckBox("Fermer la fenêtre la réduit dans la zone de notification", cfg.closeToTray);

    private final JComboBox<Theme> theme = new JComboBox<>(Theme.values());
    /**
     * Clamped on both sides into 9..24, e.g. a stored 30 opens as 24 and a stored 4 as 9.
     */
    private final JSpinner fontSize = new JSpinner(new SpinnerNumberModel(Math.max(9, Math.min(24, cfg.uiFontSize)), 9, 24, 1));

    private final JComboBox<AiClient.Provider> provider = new JComboBox<>(AiClient.Provider.values());
    private final JPasswordField claudeKey = new JPasswordField(cfg.aiClaudeKey, 30);
    /**
     * Model boxes start empty apart from the stored name; the Lister button fills them on demand.
     */
    private final JComboBox<String> claudeModel = modelBox(cfg.aiClaudeModel);
    private final JPasswordField openAiKey = new JPasswordField(cfg.aiOpenAiKey, 30);
    private final JComboBox<String> openAiModel = modelBox(cfg.aiOpenAiModel);
    private final JTextField ollamaUrl = new JTextField(cfg.aiOllamaUrl, 30);
    private final JComboBox<String> ollamaModel = modelBox(cfg.aiOllamaModel);
    private final JTextArea style = new JTextArea(cfg.aiStyle, 3, 30);

    /**
     * tab picks the tab shown first, in the order Comptes, Général, Apparence, Assistant IA.
     */
    SettingsDialog(MainFrame main, int tab) {
        super(main, "Réglages", ModalityType.APPLICATION_MODAL);
        this.main = main;
        // Each account is copied into a fresh object so edits in this dialog never reach the live
        // account before save().
        for (Account a : cfg.accounts) accounts.addElement(copy(a, new Account()));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Comptes", accountsTab());
        tabs.addTab("Général", form(
                "Relever le courrier toutes les (minutes)", syncMinutes,
                "Messages gardés par dossier", messageLimit,
                null, notifications,
                null, closeToTray));
        // The stored theme name is resolved through Theme.byName rather than used directly as a
        // combo item.
        theme.setSelectedItem(Theme.byName(cfg.theme));
        tabs.addTab("Apparence", form("Thème", theme, "Taille du texte", fontSize));
        tabs.addTab("Assistant IA", aiTab());
        // Clamps the requested tab into the valid range: with four tabs, 7 selects the last one
        // and -1 the first.
        tabs.setSelectedIndex(Math.max(0, Math.min(tab, tabs.getTabCount() - 1)));

        JButton ok = new JButton("OK");
        ok.putClientProperty("JButton.buttonType", "default");
        ok.addActionListener(e -> save());
        JButton cancel = new JButton("Annuler");
        // Cancelling only closes; nothing has been written to cfg yet, so all changes are dropped.
        cancel.addActionListener(e -> dispose());
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 8));
        btns.add(cancel);
        btns.add(ok);
        JPanel root = new JPanel(new BorderLayout());
        root.setBorder(new EmptyBorder(8, 8, 0, 8));
        root.add(tabs, BorderLayout.CENTER);
        root.add(btns, BorderLayout.SOUTH);
        setContentPane(root);
        // Enter anywhere in the dialog triggers OK and therefore save().
        getRootPane().setDefaultButton(ok);
        setSize(720, 520);
        setLocationRelativeTo(main);
    }

    // ------------------------------------------------------------------ onglets

    /** Formulaire à deux colonnes : libellé puis champ ; un libellé null laisse le champ seul. */
    private static JPanel form(Object... rows) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(14, 14, 14, 14));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 8);
        c.anchor = GridBagConstraints.WEST;
        // Arguments come in pairs, label then component, so callers must pass an even count; i=4
        // lays out row 2.
        for (int i = 0; i < rows.length; i += 2) {
            c.gridy = i / 2;
            c.gridx = 0;
            // The constraints object is reused across rows, so the label column settings are reset
            // each time.
            c.gridwidth = 1;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            // A null label leaves column 0 empty, which is how the checkboxes sit alone under the
            // field column.
            if (rows[i] != null) p.add(new JLabel((String) rows[i]), c);
            c.gridx = 1;
            c.weightx = 1;
            // The field column gets all horizontal weight and fills its cell, so fields stretch
            // with the window while labels keep their width.
            c.fill = GridBagConstraints.HORIZONTAL;
            p.add((Component) rows[i + 1], c);
        }
        // A filler label in the row after the last one takes all spare vertical space (weighty 1),
        // keeping the rows pinned to the top.
        c.gridy++;
        c.weighty = 1;
        p.add(new JLabel(), c);
        return p;
    }

    private JPanel accountsTab() {
        accountList.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                super.getListCellRendererComponent(l, v, i, s, f);
                Account a = (Account) v;
                // Label and address are escaped before being placed in the HTML so characters such
                // as < in them are shown as text.
                setText("<html><b>" + Ui.esc(a.label()) + "</b><br>" + Ui.esc(a.email) + "</html>");
                setIcon(new ComposeWindow.ColorDot(a.color()));
                setBorder(new EmptyBorder(6, 8, 6, 8));
                return this;
            }
        });
        JButton add = new JButton("Ajouter…");
        add.addActionListener(e -> {
            Account a = new Account();
            // A new account's colour is the current account count, e.g. the third account gets
            // index 2; editAccount wraps it into the palette range.
            a.colorIndex = accounts.size();
            // The account joins the list only if its form was validated with OK.
            if (editAccount(a, "Nouveau compte")) accounts.addElement(a);
        });
        JButton edit = new JButton("Modifier…");
        edit.addActionListener(e -> {
            Account a = accountList.getSelectedValue();
            // The list element is edited in place, so a repaint is enough to show the new label.
            if (a != null && editAccount(a, a.label())) accountList.repaint();
        });
        JButton remove = new JButton("Supprimer");
        remove.addActionListener(e -> {
            Account a = accountList.getSelectedValue();
            if (a != null && JOptionPane.showConfirmDialog(this, "Retirer le compte « " + a.label()
                    + " » de ce poste ? Les messages restent sur le serveur.", "Comptes",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) accounts.removeElement(a);
        });
        JButton test = new JButton("Tester");
        test.addActionListener(e -> {
            Account a = accountList.getSelectedValue();
            if (a != null) test(this, a);
        });
        JPanel btns = new JPanel(new GridLayout(0, 1, 0, 6));
        for (JButton b : new JButton[]{add, edit, remove, test}) btns.add(b);
        JPanel side = new JPanel(new BorderLayout());
        side.add(btns, BorderLayout.NORTH);
        JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setBorder(new EmptyBorder(12, 12, 12, 12));
        p.add(new JScrollPane(accountList), BorderLayout.CENTER);
        p.add(side, BorderLayout.EAST);
        return p;
    }

    private JPanel aiTab() {
        // An unknown or missing stored provider id falls back to CLAUDE.
        provider.setSelectedItem(AiClient.Provider.of(cfg.aiProvider) == null ? AiClient.Provider.CLAUDE
                : AiClient.Provider.of(cfg.aiProvider));
        style.setLineWrap(true);
        style.setWrapStyleWord(true);
        return form(
                "Fournisseur", provider,
                "Clé Claude", claudeKey,
                "Modèle Claude", withList(claudeModel,
                        () -> AiClient.models(AiClient.Provider.CLAUDE, new String(claudeKey.getPassword()).trim())),
                "Clé OpenAI", openAiKey,
                "Modèle ChatGPT", withList(openAiModel,
                        () -> AiClient.models(AiClient.Provider.OPENAI, new String(openAiKey.getPassword()).trim())),
                "Adresse Ollama", ollamaUrl,
                "Modèle Ollama", withList(ollamaModel, () -> AiClient.ollamaModels(ollamaUrl.getText())),
                "Style de rédaction", new JScrollPane(style));
    }

    /**
     * Editable so any model name can be typed; the stored name starts in the editor even though
     * the list is empty.
     */
    private static JComboBox<String> modelBox(String value) {
        JComboBox<String> box = new JComboBox<>();
        box.setEditable(true);
        box.setSelectedItem(value);
        return box;
    }

    /** Liste de modèles et son bouton « Lister », qui la remplit hors de l'EDT. */
    private JPanel withList(JComboBox<String> box, Callable<List<String>> load) {
        JButton list = new JButton("Lister");
        list.setToolTipText("Demander au fournisseur les modèles disponibles");
        list.addActionListener(e -> {
            // The current editor text is captured before the model is replaced, because replacing
            // it would lose what was typed.
            Object typed = box.getEditor().getItem();
            // Disabled during the request so it can't be started twice; the callback re-enables
            // it, including after an error.
            list.setEnabled(false);
            background(load, models -> {
                list.setEnabled(true);
                // null means the request failed; background has already shown the error and the
                // box is left untouched.
                if (models == null) return;
                box.setModel(new DefaultComboBoxModel<>(models.toArray(new String[0])));
                // Keeps the typed name if the provider lists it, otherwise selects the first
                // entry: typed "x" with ["a","b"] selects "a"; an empty list leaves nothing
                // selected.
                if (typed != null && models.contains(typed.toString())) box.setSelectedItem(typed);
                else if (!models.isEmpty()) box.setSelectedIndex(0);
            });
        });
        JPanel p = new JPanel(new BorderLayout(6, 0));
        p.add(box, BorderLayout.CENTER);
        p.add(list, BorderLayout.EAST);
        return p;
    }

    /** Appel réseau hors de l'EDT ; une erreur est montrée et done reçoit null. */
    private <T> void background(Callable<T> task, Consumer<T> done) {
        new SwingWorker<T, Void>() {
            // Runs the task on a worker thread so the window stays responsive during network
            // calls.
            @Override protected T doInBackground() throws Exception { return task.call(); }
            @Override protected void done() {
                try {
                    // done() runs on the event thread; get() rethrows a task failure wrapped in
                    // ExecutionException, hence the cause is unwrapped below.
                    done.accept(get());
                } catch (Exception ex) {
                    // The callback receives null before the error is shown so it can restore
                    // buttons and cursors first.
                    done.accept(null);
                    Ui.error(SettingsDialog.this, ex.getCause() != null ? ex.getCause() : ex);
                }
            }
        }.execute();
    }

    // ------------------------------------------------------------------ comptes

    private static Account copy(Account from, Account to) {
        // Copies every field that the form edits, including id and colour, and returns the target
        // so calls can be chained.
        to.id = from.id;
        to.name = from.name;
        to.email = from.email;
        to.displayName = from.displayName;
        to.username = from.username;
        to.password = from.password;
        to.imapHost = from.imapHost;
        to.imapPort = from.imapPort;
        to.imapSsl = from.imapSsl;
        to.smtpHost = from.smtpHost;
        to.smtpPort = from.smtpPort;
        to.smtpSecurity = from.smtpSecurity;
        to.signature = from.signature;
        to.colorIndex = from.colorIndex;
        return to;
    }

    private void test(Window owner, Account a) {
        // The wait cursor is set on the window that started the test, either this dialog or an
        // account form.
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // MailService.test returns nothing, so the lambda returns the account as a non-null
        // success marker; a failure yields null and an error message instead.
        background(() -> { MailService.test(a); return a; }, ok -> {
            owner.setCursor(Cursor.getDefaultCursor());
            if (ok != null) JOptionPane.showMessageDialog(owner, "Réception et envoi fonctionnent pour " + a.email + ".",
                    "Test du compte", JOptionPane.INFORMATION_MESSAGE);
        });
    }

    private static JSpinner portSpinner(int port) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(port, 1, 65535, 1));
        // The "#" pattern drops digit grouping, so 65535 is shown without a separator.
        s.setEditor(new JSpinner.NumberEditor(s, "#"));
        return s;
    }

    /** Fiche d'un compte ; les champs ne sont recopiés dans a que sur OK. */
    private boolean editAccount(Account a, String title) {
        // Nested modal form owned by this dialog; setVisible below blocks until it is disposed.
        JDialog d = new JDialog(this, title, ModalityType.APPLICATION_MODAL);
        JTextField name = new JTextField(a.name, 28);
        JTextField email = new JTextField(a.email, 28);
        JTextField displayName = new JTextField(a.displayName, 28);
        JTextField username = new JTextField(a.username, 28);
        JPasswordField password = new JPasswordField(a.password, 28);
        JTextField imapHost = new JTextField(a.imapHost, 28);
        JSpinner imapPort = portSpinner(a.imapPort);
        JCheckBox imapSsl = new JCheckBox("SSL/TLS", a.imapSsl);
        JTextField smtpHost = new JTextField(a.smtpHost, 28);
        JSpinner smtpPort = portSpinner(a.smtpPort);
        JComboBox<Account.SmtpSecurity> smtpSecurity = new JComboBox<>(Account.SmtpSecurity.values());
        smtpSecurity.setSelectedItem(a.smtpSecurity);
        Integer[] colors = new Integer[Account.PALETTE.length];
        // Colour choices are palette indices 0..length-1, rendered as swatches.
        for (int i = 0; i < colors.length; i++) colors[i] = i;
        JComboBox<Integer> color = new JComboBox<>(colors);
        // floorMod wraps any stored index into the palette: with 8 colours, 9 becomes 1 and -1
        // becomes 7.
        color.setSelectedItem(Math.floorMod(a.colorIndex, Account.PALETTE.length));
        color.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                super.getListCellRendererComponent(l, v, i, s, f);
                // Indices are shown one-based, so index 0 reads "Couleur 1".
                setText("Couleur " + ((Integer) v + 1));
                setIcon(new ComposeWindow.ColorDot(Account.PALETTE[(Integer) v]));
                return this;
            }
        });
        RichEditor signature = new RichEditor(cfg.composeFont, cfg.composeFontSize, files -> { });
        // Un paragraphe vide, comme RichEditor.replaceSignature : Entrée y crée un nouveau bloc.
        signature.setHtml(a.signature.isBlank() ? "<p></p>" : a.signature);
        signature.setPreferredSize(new Dimension(420, 150));

        // Copie de travail : le test et la signature portent sur ce qui est saisi.
        Account typed = new Account();
        // Starts from a copy of a so fields not on the form, such as id, carry over, then
        // overwrites the rest from the widgets.
        Runnable read = () -> {
            copy(a, typed);
            typed.name = name.getText().trim();
            typed.email = email.getText().trim();
            typed.displayName = displayName.getText().trim();
            typed.username = username.getText().trim();
            // The password is taken as typed, without the trimming applied to the other text
            // fields.
            typed.password = new String(password.getPassword());
            typed.imapHost = imapHost.getText().trim();
            typed.imapPort = (Integer) imapPort.getValue();
            typed.imapSsl = imapSsl.isSelected();
            typed.smtpHost = smtpHost.getText().trim();
            typed.smtpPort = (Integer) smtpPort.getValue();
            typed.smtpSecurity = (Account.SmtpSecurity) smtpSecurity.getSelectedItem();
            typed.colorIndex = (Integer) color.getSelectedItem();
            typed.signature = signature.getBodyHtml();
        };

        JButton test = new JButton("Tester");
        // The test gets its own copy, so further typing in the form can't change the account being
        // tested in the background.
        test.addActionListener(e -> { read.run(); test(d, copy(typed, new Account())); });
        JButton aiSig = new JButton("Rédiger la signature avec " + AiAssist.label() + "…");
        aiSig.addActionListener(e -> {
            // Returns without asking for details when AiAssist.ready reports false.
            if (!AiAssist.ready(d, null)) return;
            // The prompt is prefilled with the display name typed in the form.
            JTextArea info = new JTextArea(displayName.getText().trim(), 6, 36);
            if (JOptionPane.showConfirmDialog(d, new Object[]{"Nom, fonction, société et coordonnées :", new JScrollPane(info)},
                    "Signature", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION || info.getText().isBlank()) return;
            aiSig.setEnabled(false);
            background(() -> AiClient.complete(AiClient.SIGNATURE_SYSTEM, info.getText().trim()), text -> {
                aiSig.setEnabled(true);
                // Only a non-blank reply replaces the signature; a failure leaves the current
                // signature as it was.
                if (text != null && !text.isBlank()) signature.setHtml(AiAssist.toHtml(text));
            });
        });
        // A one-element array lets the OK listener set the result that is read after the modal
        // dialog returns.
        boolean[] ok = {false};
        JButton okButton = new JButton("OK");
        okButton.putClientProperty("JButton.buttonType", "default");
        okButton.addActionListener(e -> {
            read.run();
            // Requires exactly one @ with non-empty, space-free text on both sides: "a@b" passes,
            // "a@b@c" and "a b@c" fail.
            if (!typed.email.matches("[^@\\s]+@[^@\\s]+")) {
                JOptionPane.showMessageDialog(d, "Saisissez l'adresse e-mail du compte (nom@domaine).",
                        title, JOptionPane.WARNING_MESSAGE);
                email.requestFocusInWindow();
                return;
            }
            // Both server hosts are required; ports can't be invalid because the spinners bound
            // them to 1..65535.
            if (typed.imapHost.isBlank() || typed.smtpHost.isBlank()) {
                JOptionPane.showMessageDialog(d, "Saisissez les serveurs de réception (IMAP) et d'envoi (SMTP).",
                        title, JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The original account changes only here; Annuler or closing the window leaves it
            // untouched and returns false.
            copy(typed, a);
            ok[0] = true;
            d.dispose();
        });
        JButton cancel = new JButton("Annuler");
        cancel.addActionListener(e -> d.dispose());

        JPanel imap = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        imap.add(imapHost); imap.add(new JLabel("Port")); imap.add(imapPort); imap.add(imapSsl);
        JPanel smtp = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        smtp.add(smtpHost); smtp.add(new JLabel("Port")); smtp.add(smtpPort); smtp.add(smtpSecurity);
        JPanel sig = new JPanel(new BorderLayout(0, 4));
        sig.add(signature, BorderLayout.CENTER);
        sig.add(aiSig, BorderLayout.SOUTH);
        JComponent fields = form(
                "Nom du compte", name,
                "Adresse e-mail", email,
                "Nom affiché", displayName,
                "Identifiant (vide = adresse)", username,
                "Mot de passe", password,
                "Réception IMAP", imap,
                "Envoi SMTP", smtp,
                "Couleur", color,
                "Signature", sig);
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 8));
        btns.add(test); btns.add(cancel); btns.add(okButton);
        JPanel root = new JPanel(new BorderLayout());
        root.add(new JScrollPane(fields), BorderLayout.CENTER);
        root.add(btns, BorderLayout.SOUTH);
        d.setContentPane(root);
        d.getRootPane().setDefaultButton(okButton);
        d.pack();
        d.setLocationRelativeTo(this);
        d.setVisible(true);
        // Reached only after the form is closed, because the modal setVisible call blocks until
        // then.
        return ok[0];
    }

    // ------------------------------------------------------------------ enregistrement

    private static String describe(List<Account> list) {
        StringBuilder sb = new StringBuilder();
        for (Account a : list) sb.append(a.id).append(a.email).append(a.login()).append(a.password)
                .append(a.imapHost).append(a.imapPort).append(a.imapSsl).append(a.smtpHost).append(a.smtpPort)
                .append(a.smtpSecurity).append('\n');
        return sb.toString();
    }

    private void save() {
        // Taken before the accounts are overwritten so it can be compared with the result below.
        String before = describe(cfg.accounts);
        // Les comptes gardent leur objet : la fenêtre principale et ses messages y renvoient.
        List<Account> result = new ArrayList<>();
        for (int i = 0; i < accounts.size(); i++) {
            Account edited = accounts.get(i);
            // Accounts are matched by id: an existing object is reused and updated, a new one gets
            // a fresh object, and removed ones are no longer in the list.
            Account orig = cfg.account(edited.id);
            result.add(copy(edited, orig != null ? orig : new Account()));
        }
        // Clearing and refilling keeps the same list object inside cfg instead of replacing it.
        cfg.accounts.clear();
        cfg.accounts.addAll(result);

        cfg.syncMinutes = (Integer) syncMinutes.getValue();
        cfg.messageLimit = (Integer) messageLimit.getValue();
        cfg.notifications = notifications.isSelected();
        cfg.closeToTray = closeToTray.isSelected();

        Theme t = (Theme) theme.getSelectedItem();
        // Computed before cfg is overwritten: true when the theme or the font size changed.
        boolean look = !t.name().equals(cfg.theme) || cfg.uiFontSize != (Integer) fontSize.getValue();
        cfg.theme = t.name();
        cfg.uiFontSize = (Integer) fontSize.getValue();

        // The provider is stored by its id, which aiTab resolves again through Provider.of.
        cfg.aiProvider = ((AiClient.Provider) provider.getSelectedItem()).id;
        cfg.aiClaudeKey = new String(claudeKey.getPassword()).trim();
        cfg.aiClaudeModel = text(claudeModel);
        cfg.aiOpenAiKey = new String(openAiKey.getPassword()).trim();
        cfg.aiOpenAiModel = text(openAiModel);
        cfg.aiOllamaUrl = ollamaUrl.getText().trim();
        cfg.aiOllamaModel = text(ollamaModel);
        cfg.aiStyle = style.getText().trim();
        // Called only after every field has been copied into cfg.
        cfg.save();

        // The dialog is closed before the theme is reinstalled and before the main frame is
        // notified.
        dispose();
        if (look) t.install(cfg.uiFontSize);
        // True when any connection fingerprint differs, which includes accounts added, removed or
        // reordered.
        main.settingsSaved(!before.equals(describe(cfg.accounts)));
    }

    private static String text(JComboBox<String> box) {
        // Reads the editor instead of the selection so a name typed but not confirmed with Enter
        // is saved; null gives an empty string.
        Object v = box.getEditor().getItem();
        return v == null ? "" : v.toString().trim();
    }
}
