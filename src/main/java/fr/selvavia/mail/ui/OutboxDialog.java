/*
 * Modeless window listing messages held in the outbox, one HTML row per pending entry with
 * subject, queue time, recipient, sending account and last error. Retry hands off to the main
 * window; delete and edit remove the entry's file through Outbox and then call outboxChanged on
 * the main window. refresh rebuilds the list from Outbox.list(), keeps the selection by file and
 * closes the window once nothing remains.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.service.Outbox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;


/** Boîte d'envoi : les messages mis en attente (VPN, réseau), avec édition. */
class OutboxDialog extends JDialog {
    private final MainFrame main;
    private final DefaultListModel<Outbox.Pending> model = new DefaultListModel<>();
    private final JList<Outbox.Pending> list = new JList<>(model);

    OutboxDialog(MainFrame main) {
        super(main, "Boîte d'envoi", Dialog.ModalityType.MODELESS);
        this.main = main;
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> jlist, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(jlist, value, index, isSelected, cellHasFocus);
                Outbox.Pending p = (Outbox.Pending) value;
                // The account may no longer exist; the row then shows ? and no colour dot.
                Account a = AppConfig.get().account(p.accountId());
                String when = p.date() == null ? "" : new SimpleDateFormat("dd/MM HH:mm").format(p.date());
                // Every inserted value goes through Ui.esc because the label renders HTML; the
                // error line is added only when lastError is not blank.
                setText("<html><b>" + Ui.esc(p.subject().isBlank() ? "(sans objet)" : p.subject()) + "</b>"
                        + "  <span style='color:gray'>" + Ui.esc(when) + "</span><br>"
                        + "À : " + Ui.esc(p.to()) + "  ·  depuis " + Ui.esc(a == null ? "?" : a.label())
                        + (p.lastError().isBlank() ? "" : "<br><span style='color:#c0392b'>" + Ui.esc(p.lastError()) + "</span>")
                        + "</html>");
                setIcon(a == null ? null : new ComposeWindow.ColorDot(a.color()));
                setBorder(new EmptyBorder(7, 10, 7, 10));
                return this;
            }
        });

        JButton retry = new JButton("Réessayer maintenant");
        retry.putClientProperty("JButton.buttonType", "default");
        retry.addActionListener(e -> main.retryOutbox(true));
        JButton edit = new JButton("Modifier…");
        edit.addActionListener(e -> edit());
        JButton delete = new JButton("Supprimer");
        delete.addActionListener(e -> {
            Outbox.Pending p = list.getSelectedValue();
            // With no selection, or if the user declines, nothing is removed.
            if (p == null) return;
            if (JOptionPane.showConfirmDialog(this, "Supprimer ce message en attente ? Il ne sera pas envoyé.",
                    getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            // Removal is keyed by the entry's file; the main window is then told the outbox
            // changed.
            Outbox.remove(p.file());
            main.outboxChanged();
        });
        JButton close = new JButton("Fermer");
        close.addActionListener(e -> dispose());

        JLabel info = new JLabel("<html>Ces messages n'ont pas pu partir (VPN, connexion coupée...). "
                + "Oriel Courrier réessaie automatiquement toutes les 2 minutes ; ils partiront dès que l'envoi redevient possible.</html>");
        info.setForeground(UIManager.getColor("Label.disabledForeground"));

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btns.add(delete);
        btns.add(edit);
        btns.add(retry);
        btns.add(close);

        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(new EmptyBorder(12, 12, 12, 12));
        root.add(info, BorderLayout.NORTH);
        root.add(new JScrollPane(list), BorderLayout.CENTER);
        root.add(btns, BorderLayout.SOUTH);
        setContentPane(root);
        setSize(680, 420);
        setLocationRelativeTo(main);
        // Fills the list once; the dialog is not visible yet here, so an empty outbox does not
        // close it at construction.
        refresh();
    }

    void refresh() {
        // The model is rebuilt with fresh entries, so the previous selection is found again by
        // comparing files, not the objects themselves.
        Outbox.Pending sel = list.getSelectedValue();
        model.clear();
        Outbox.list().forEach(model::addElement);
        if (sel != null) {
            for (int i = 0; i < model.size(); i++) {
                if (model.get(i).file().equals(sel.file())) list.setSelectedIndex(i);
            }
        }
        // Closes itself when the last entry is gone, but only while shown.
        if (model.isEmpty() && isVisible()) dispose();
    }

    private void edit() {
        Outbox.Pending p = list.getSelectedValue();
        if (p == null) {
            return;
        }
        // The entry is removed only after its content loads and the compose window is built, so a
        // failure there leaves it queued and reports the error.
        try {
            MailContent c = Outbox.content(p.file());
            Account a = AppConfig.get().account(p.accountId());
            ComposeWindow w = new ComposeWindow(main, a)
                    .to(c.to).cc(c.cc).subject(c.subject)
                    .body(MainFrame.editableBody(c));
            // Attachments are copied onto the draft one by one before the entry is dropped.
            for (MailContent.Attachment att : c.attachments) w.addAttachment(att);
            Outbox.remove(p.file());
            main.outboxChanged();
            // The window opens only after the outbox is updated, so the entry is already out of
            // the outbox while the message is edited.
            w.open();
        } catch (Exception ex) {
            Ui.error(this, ex);
        }
    }
}
