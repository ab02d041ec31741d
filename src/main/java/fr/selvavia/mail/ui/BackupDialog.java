/*
 * Builds a modal dialog with two modes. In backup mode it copies the chosen accounts into a new
 * time-stamped folder. In restore mode it sends picked backup folders to chosen accounts. Each
 * account gets one progress line. The static entry points build the dialog in one mode, and
 * restore first fills the form through prepareRestore. Starting a run sizes a thread pool to the
 * number of accounts, and workers post progress to Swing through invokeLater. Every worker shares
 * the cancel flag, and a countdown lets the last worker to end post the summary and re-enable the
 * buttons.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.service.Backup;
import fr.selvavia.mail.service.DaemonThreads;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Sauvegarde et restauration des comptes au format mbox ({@link Backup}),
 * comptes en parallèle, avec une ligne de progression par compte. La
 * sauvegarde joint aussi le calendrier, les règles et le carnet d'adresses.
 */
class BackupDialog extends JDialog {

    private final MainFrame main;
    /**
     * Passed to the Backup call of every worker and set by the Interrompre button or a confirmed
     * window close. It is reset to false at the start of each run, so a cancel from an earlier run
     * does not stop the next one.
     */
    private final AtomicBoolean cancel = new AtomicBoolean();

    private final JPanel progressPanel = new JPanel(new GridBagLayout());
    private final JButton startButton = new JButton();
    private final JButton cancelButton = new JButton("Interrompre");
    private final JButton closeButton = new JButton("Fermer");
    private final JLabel summary = new JLabel(" ");
    /**
     * True from the start of a run until the last worker ends. It is changed only through
     * setRunning on the event thread and read by the close handler.
     */
    private boolean running;

    static void backup(MainFrame main) {
        // The dialog is application-modal, so setVisible blocks here until it is disposed.
        new BackupDialog(main, true).setVisible(true);
    }

    static void restore(MainFrame main) {
        JFileChooser fc = new JFileChooser(defaultRoot());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Choisir la sauvegarde à restaurer (dossier SELVAVIA-Mail-AAAA-MM-JJ…)");
        // Closing the chooser without approving returns before any dialog is built.
        if (fc.showOpenDialog(main) != JFileChooser.APPROVE_OPTION) return;
        BackupDialog d = new BackupDialog(main, false);
        // The restore form is filled before the dialog is shown, so it appears with the folder
        // list already in place.
        d.prepareRestore(fc.getSelectedFile());
        d.setVisible(true);
    }

    private static File defaultRoot() {
        // Falls back to the home folder when it has no Documents folder, e.g. a home of /home/u
        // without Documents gives /home/u/SELVAVIA-Mail-Sauvegardes.
        File docs = new File(System.getProperty("user.home"), "Documents");
        return new File(docs.isDirectory() ? docs : new File(System.getProperty("user.home")),
                "SELVAVIA-Mail-Sauvegardes");
    }

    /**
     * Fixed by the constructor. True shows the account checkboxes and destination and binds start
     * to runBackup. False binds start to runRestore and leaves the top panel for prepareRestore.
     */
    private final boolean backupMode;

    // sauvegarde
    private final Map<Account, JCheckBox> accountChecks = new LinkedHashMap<>();
    /**
     * runBackup creates its time-stamped subfolder inside whatever path this field holds when the
     * start button is clicked.
     */
    private final JTextField destination = new JTextField(defaultRoot().getAbsolutePath(), 34);

    // restauration
    private final Map<File, JComboBox<Object>> restoreTargets = new LinkedHashMap<>();
    private File restoreRoot;

    private BackupDialog(MainFrame main, boolean backupMode) {
        super(main, backupMode ? "Sauvegarder mes comptes" : "Restaurer une sauvegarde",
                ModalityType.APPLICATION_MODAL);
        this.main = main;
        this.backupMode = backupMode;
        // With the default close turned off, every close attempt goes through windowClosing below.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // While a run is active the dialog stays open. A confirmed answer only raises the
                // cancel flag, and Fermer is re-enabled once the last worker calls
                // setRunning(false).
                if (!running) dispose();
                else if (JOptionPane.showConfirmDialog(BackupDialog.this,
                        "Interrompre l'opération en cours ?", getTitle(),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    cancel.set(true);
                }
            }
        });

        startButton.putClientProperty("JButton.buttonType", "default");
        // Cancel is usable only during a run; setRunning flips the three buttons together.
        cancelButton.setEnabled(false);
        cancelButton.addActionListener(e -> cancel.set(true));
        closeButton.addActionListener(e -> dispose());

        progressPanel.setBorder(new EmptyBorder(6, 0, 6, 0));

        JPanel top = new JPanel(new BorderLayout(0, 8));
        top.setBorder(new EmptyBorder(14, 16, 6, 16));

        if (backupMode) {
            JLabel intro = new JLabel("<html>Copie de <b>tous les dossiers</b> de chaque compte sur cet ordinateur,"
                    + " comptes en parallèle. Format mbox, lisible aussi par Thunderbird. Le calendrier, les"
                    + " règles et le carnet d'adresses sont joints.</html>");

            JPanel accounts = new JPanel(new GridLayout(0, 1, 0, 2));
            // One checkbox per configured account, all ticked at first; the LinkedHashMap keeps
            // configuration order, so progress lines follow the same order.
            for (Account a : AppConfig.get().accounts) {
                JCheckBox cb = new JCheckBox(a.label() + "  <" + a.email + ">", true);
                accountChecks.put(a, cb);
                accounts.add(cb);
            }

            JButton browse = new JButton("Choisir…");
            browse.addActionListener(e -> {
                JFileChooser fc = new JFileChooser(destination.getText());
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // The chosen folder only replaces the field text; nothing is created until the
                // backup starts.
                if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
                    destination.setText(fc.getSelectedFile().getAbsolutePath());
            });
            JPanel dest = new JPanel(new BorderLayout(6, 0));
            dest.add(new JLabel("Dossier de sauvegarde"), BorderLayout.WEST);
            dest.add(destination, BorderLayout.CENTER);
            dest.add(browse, BorderLayout.EAST);

            top.add(intro, BorderLayout.NORTH);
            top.add(accounts, BorderLayout.CENTER);
            top.add(dest, BorderLayout.SOUTH);
            startButton.setText("Lancer la sauvegarde");
            startButton.addActionListener(e -> runBackup());
        } else {
            startButton.setText("Lancer la restauration");
            startButton.addActionListener(e -> runRestore());
        }

        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setBorder(new EmptyBorder(6, 16, 12, 16));
        buttons.add(summary, BorderLayout.CENTER);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.add(cancelButton);
        right.add(closeButton);
        right.add(startButton);
        buttons.add(right, BorderLayout.EAST);

        JPanel root = new JPanel(new BorderLayout());
        root.add(top, BorderLayout.NORTH);
        JPanel mid = new JPanel(new BorderLayout());
        mid.setBorder(new EmptyBorder(0, 16, 0, 16));
        mid.add(progressPanel, BorderLayout.NORTH);
        root.add(mid, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);

        setSize(720, 460);
        setLocationRelativeTo(main);
    }

    /** Sélection d'un dossier de sauvegarde à restaurer : une ligne par compte présent. */
    private void prepareRestore(File dir) {
        // Accepté : un dossier de compte, ou la sauvegarde complète avec un
        // sous-dossier par compte.
        File[] subs = dir.listFiles(f -> f.isDirectory() && !Backup.mboxFiles(f).isEmpty());
        List<File> accountDirs = new ArrayList<>();
        // A folder that directly holds mbox files counts as one account backup and its subfolders
        // are ignored. Otherwise each subfolder holding mbox files becomes one account. subs is
        // null when listFiles cannot read the folder, hence the check.
        if (!Backup.mboxFiles(dir).isEmpty())
            accountDirs.add(dir);
        else if (subs != null) accountDirs.addAll(List.of(subs));
        restoreRoot = dir;

        // Component 0 of the content pane is the top panel added at NORTH in the constructor,
        // still empty in restore mode, so intro, list and path fill its three regions.
        JPanel content = (JPanel) getContentPane().getComponent(0);
        JPanel list = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 0, 3, 10);
        int y = 0;
        // With no account folder found, a single notice replaces the list and the start button
        // stays disabled for this dialog.
        if (accountDirs.isEmpty()) {
            list.add(new JLabel("Aucune sauvegarde SELVAVIA Mail trouvée dans ce dossier."), c);
            startButton.setEnabled(false);
        }
        for (File accountDir : accountDirs) {
            JComboBox<Object> target = new JComboBox<>();
            // The first item is a plain String; runRestore keeps only selections that are an
            // Account, so leaving this item skips the folder.
            target.addItem("Ne pas restaurer");
            // pré-sélection du compte dont le dossier de sauvegarde porte le même nom
            Object match = null;
            for (Account a : AppConfig.get().accounts) {
                target.addItem(a);
                // Matches when the folder name Backup.accountDir gives for the account's address
                // equals this backup folder's name. If several accounts match, the last one is
                // selected; with none, the combo stays on the skip item.
                if (Backup.accountDir(dir, a.email).getName().equals(accountDir.getName()))
                    match = a;
            }
            if (match != null) target.setSelectedItem(match);
            restoreTargets.put(accountDir, target);
            // c is shared by all rows, so gridx is set again for each cell; each folder takes one
            // row with name, arrow and combo in columns 0 to 2.
            c.gridy = y++; c.gridx = 0;
            list.add(new JLabel(accountDir.getName() + "  (" + Backup.mboxFiles(accountDir).size()
                    + " dossiers)"), c);
            c.gridx = 1; list.add(new JLabel("→"), c);
            c.gridx = 2; list.add(target, c);
        }

        JLabel intro = new JLabel("<html>Les messages sont renvoyés sur le serveur, dans les dossiers"
                + " d'origine (créés si besoin). Les messages déjà présents sont"
                + " ignorés : aucun doublon, la restauration peut être relancée sans"
                + " risque.</html>");
        content.add(intro, BorderLayout.NORTH);
        content.add(list, BorderLayout.CENTER);
        content.add(new JLabel("Sauvegarde : " + dir.getAbsolutePath()), BorderLayout.SOUTH);
    }

    // ---------------------------------------------------------------- état

    private record Line(JLabel label, JProgressBar bar) {}

    private Line addLine(int y, String name) {
        JLabel label = new JLabel(name);
        JProgressBar bar = new JProgressBar(0, 1000);
        bar.setStringPainted(true);
        bar.setString("en attente");
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = y * 2; c.gridx = 0; c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
        c.insets = new Insets(8, 0, 2, 0);
        progressPanel.add(label, c);
        c.gridy = y * 2 + 1; c.insets = new Insets(0, 0, 4, 0);
        progressPanel.add(bar, c);
        progressPanel.revalidate();
        return new Line(label, bar);
    }

    /**
     * Must run on the event thread; called when a run starts and from the last worker's completion
     * step.
     */
    private void setRunning(boolean active) {
        running = active;
        startButton.setEnabled(!active);
        closeButton.setEnabled(!active);
        cancelButton.setEnabled(active);
    }

    // ---------------------------------------------------------------- sauvegarde

    private void runBackup() {
        // Ticked accounts in checkbox order; with none ticked the click does nothing.
        List<Account> chosen = accountChecks.entrySet().stream()
                .filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey).toList();
        if (chosen.isEmpty()) return;
        File root = new File(destination.getText().trim(),
                "SELVAVIA-Mail-" + new SimpleDateFormat("yyyy-MM-dd_HH'h'mm").format(new Date()));
        // mkdirs returns false when the folder already exists. The name is only precise to the
        // minute, so a second backup to the same place within that minute stops here with an
        // error.
        if (!root.mkdirs()) {
            JOptionPane.showMessageDialog(this, "Impossible de créer " + root, getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // enregistre la configuration avant de copier les données de l'application
        AppConfig.get().save();
        // Runs synchronously on the event thread before any worker starts, so the settings just
        // saved are the ones copied.
        copyAppData(root);

        // Drops the lines of a previous run so row numbering restarts at 0.
        progressPanel.removeAll();
        setRunning(true);
        cancel.set(false);
        // One thread per chosen account, so all accounts are backed up at once; the last worker's
        // completion step shuts the pool down.
        ExecutorService pool = Executors.newFixedThreadPool(chosen.size(),
                DaemonThreads.named("backup"));
        // Counts workers still running; the one that brings it to zero runs the summary step.
        AtomicInteger left = new AtomicInteger(chosen.size());
        AtomicInteger messages = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        // A one-element array so the lambdas can add to the total; each addition is wrapped in
        // synchronized because workers finish concurrently and a long addition is not atomic.
        long[] bytes = {0};

        int y = 0;
        for (Account a : chosen) {
            Line line = addLine(y++, a.label() + " <" + a.email + ">");
            pool.submit(() -> {
                try {
                    Backup.Result r = Backup.backupAccount(a, root, p -> SwingUtilities.invokeLater(() -> {
                        // Maps done/total onto the 0–1000 bar with long arithmetic so done*1000
                        // cannot overflow int. For example, 37 of 150 gives 37000/150 = 246. A
                        // total of 0 shows a full bar instead of dividing by zero.
                        line.bar.setValue(p.total() == 0 ? 1000 : (int) (p.done() * 1000L / p.total()));
                        line.bar.setString(p.done() + " / " + p.total() + " messages"
                                + (p.note() != null ? " · " + p.note() : ""));
                        line.label.setText(a.label() + " <" + a.email + ">  ·  " + p.folder());
                    }), cancel);
                    messages.addAndGet(r.messages());
                    synchronized (bytes) { bytes[0] += r.bytes(); }
                    SwingUtilities.invokeLater(() -> {
                        line.bar.setValue(1000);
                        // A cancelled backup still returns a Result, so the line shows interrompu
                        // with the counts reached so far.
                        line.bar.setString((cancel.get() ? "interrompu · " : "terminé · ")
                                + r.messages() + " messages, " + r.folders() + " dossiers");
                    });
                } catch (Exception ex) {
                    // A failure only marks its own line and the failure count; the other workers
                    // keep going.
                    failures.incrementAndGet();
                    SwingUtilities.invokeLater(() -> {
                        line.bar.setString("échec : " + Ui.errorText(ex));
                        line.bar.setForeground(new Color(0xC0392B));
                    });
                } finally {
                    // Runs whether the account succeeded or failed, so the summary appears once,
                    // after every worker has ended.
                    if (left.decrementAndGet() == 0) SwingUtilities.invokeLater(() -> {
                        setRunning(false);
                        pool.shutdown();
                        summary.setText("<html>" + messages.get() + " messages sauvegardés ("
                                + MailContent.humanSize(bytes[0]) + ")"
                                + (failures.get() > 0 ? ", " + failures.get() + " compte(s) en échec" : "")
                                + "</html>");
                        main.status("Sauvegarde terminée : " + root.getAbsolutePath());
                        // The offer to open the folder is skipped only when every account failed;
                        // any error from Desktop.open is ignored.
                        if (failures.get() < chosen.size() && JOptionPane.showConfirmDialog(this,
                                "Sauvegarde enregistrée dans :\n" + root + "\n\nOuvrir le dossier ?",
                                getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            try { Desktop.getDesktop().open(root); } catch (Exception ignored) { }
                        }
                    });
                }
            });
        }
    }

    /** Données de l'application jointes à la sauvegarde. */
    private static void copyAppData(File root) {
        // Copies each listed file from AppConfig.DIR into this subfolder, replacing a file of the
        // same name. Missing files are skipped and copy errors are swallowed, so the mail backup
        // starts regardless.
        File out = new File(root, "SELVAVIA-Mail-donnees");
        out.mkdirs();
        for (String name : new String[] { "calendar.ics", "rules.properties",
                "contacts.txt", "written.txt" }) {
            File f = AppConfig.DIR.resolve(name).toFile();
            try {
                if (f.exists()) Files.copy(f.toPath(), new File(out, name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) { }
        }
    }

    // ---------------------------------------------------------------- restauration

    private void runRestore() {
        // Compte de destination sélectionné par dossier de sauvegarde ; un
        // même compte peut recevoir plusieurs sauvegardes à la suite.
        Map<File, Account> plan = new LinkedHashMap<>();
        // Builds the plan in restoreTargets order from combos holding an Account; an empty plan
        // makes the click do nothing.
        restoreTargets.forEach((dir, combo) -> {
            Object selected = combo.getSelectedItem();
            if (selected instanceof Account a) plan.put(dir, a);
        });
        if (plan.isEmpty()) return;
        // Second confirmation before anything is written to the server; cancelling leaves the
        // buttons as they were.
        if (JOptionPane.showConfirmDialog(this, "Restaurer " + plan.size()
                + " compte(s) sur le serveur ?", getTitle(), JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) return;

        progressPanel.removeAll();
        setRunning(true);
        cancel.set(false);
        // As in runBackup, one worker per planned folder, so folders aimed at the same account
        // also run concurrently.
        ExecutorService pool = Executors.newFixedThreadPool(plan.size(),
                DaemonThreads.named("restore"));
        AtomicInteger left = new AtomicInteger(plan.size());
        AtomicInteger restored = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger();

        int y = 0;
        for (var e : plan.entrySet()) {
            Account a = e.getValue();
            Line line = addLine(y++, e.getKey().getName() + " → " + a.label());
            pool.submit(() -> {
                try {
                    Backup.Result r = Backup.restoreAccount(e.getKey(), a,
                            p -> SwingUtilities.invokeLater(() -> {
                                // Restore progress goes onto the bar as reported, without the
                                // 0–1000 scaling used by backup.
                                line.bar.setValue(p.done());
                                line.bar.setString(p.note() == null ? "" : p.note());
                                line.label.setText(e.getKey().getName() + " → "
                                        + a.label() + "  ·  " + p.folder());
                            }), cancel);
                    restored.addAndGet(r.messages());
                    // skipped sums the messages each restoreAccount result reports as already
                    // present.
                    skipped.addAndGet(r.skipped());
                    SwingUtilities.invokeLater(() -> {
                        line.bar.setValue(1000);
                        line.bar.setString((cancel.get() ? "interrompu · " : "terminé · ")
                                + r.messages() + " restauré(s), " + r.skipped() + " déjà présent(s)");
                    });
                } catch (Exception ex) {
                    // Failures only change the line text; they are not counted in the summary.
                    SwingUtilities.invokeLater(() -> line.bar.setString("échec : " + Ui.errorText(ex)));
                } finally {
                    if (left.decrementAndGet() == 0) SwingUtilities.invokeLater(() -> {
                        setRunning(false);
                        pool.shutdown();
                        summary.setText(restored.get() + " message(s) restauré(s), "
                                + skipped.get() + " déjà présent(s)");
                        // recharge tous les comptes
                        AppConfig.get().accounts.forEach(main::reloadAccount);
                    });
                }
            });
        }
    }
}
