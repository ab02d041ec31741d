/*
 * Modal manager for the stored sorting rules, with a list model that mirrors RuleStore's rules
 * list in the same order. Each change (add, edit, toggle, delete, reorder, protection flags) is
 * made on the store's objects, and then commit saves the store and repaints the list. Rules are
 * edited through RuleEditor, which changes the Rule in place, and a new rule joins the store only
 * if the editor reports a save. The dialog also runs the active rules on existing messages through
 * the main window, shows the action log, and builds a sender rule from a message.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.rules.Rule;
import fr.selvavia.mail.rules.RuleStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/** Liste des règles de tri automatique : ajout, modification, ordre, activation,
 *  journal, et application immédiate aux messages déjà présents. */
class RulesDialog extends JDialog {

    private final MainFrame main;
    /**
     * Shared store instance. The model must keep the same order as store.rules, because move uses
     * one index for both.
     */
    private final RuleStore store = RuleStore.get();
    /**
     * Holds the same Rule objects as store.rules, so in-place edits appear after a repaint without
     * reloading.
     */
    private final DefaultListModel<Rule> model = new DefaultListModel<>();
    private final JList<Rule> list = new JList<>(model);

    RulesDialog(MainFrame main) {
        super(main, "Règles de tri", ModalityType.APPLICATION_MODAL);
        this.main = main;
        // The model is filled from the store once, when the dialog opens. Later changes are
        // applied to both.
        store.rules.forEach(model::addElement);

        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                // Lets the default renderer set the selection colours before the text, icon and
                // border are replaced.
                super.getListCellRendererComponent(l, v, i, s, f);
                Rule r = (Rule) v;
                // A null id means the rule applies to all accounts.
                Account a = r.accountId == null ? null : AppConfig.get().account(r.accountId);
                setText("<html><b>" + Ui.esc(r.name) + "</b>"
                        + (r.enabled ? "" : "  <i>(désactivée)</i>") + "<br>"
                        + "<span style='color:gray'>" + Ui.esc(r.describe())
                        + " · " + Ui.esc(r.scope.label)
                        + " · " + (a == null ? "tous les comptes" : Ui.esc(a.label()))
                        + "</span></html>");
                // The dot uses the account's colour, Ui.unreadColor for an all-accounts rule, or
                // gray when the rule is disabled.
                setIcon(new ComposeWindow.ColorDot(r.enabled
                        ? (a != null ? a.color() : Ui.unreadColor()) : Color.GRAY));
                setBorder(new EmptyBorder(7, 10, 7, 10));
                return this;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A double-click opens the editor for the selected rule, like Modifier.
                if (e.getClickCount() == 2) edit();
            }
        });

        JButton add = new JButton("Nouvelle règle…");
        add.addActionListener(e -> {
            JPopupMenu m = new JPopupMenu();
            // Each menu entry, blank or preset, passes through create, so the editor must save
            // before anything is stored.
            m.add(item("Règle vide…", () -> create(RuleStore.template("blank"))));
            m.addSeparator();
            m.add(item("Supprimer les publicités et newsletters", () -> create(RuleStore.template("ads"))));
            m.add(item("Ranger les notifications dans un dossier", () -> create(RuleStore.template("notifs"))));
            m.add(item("Vider les indésirables de plus de 30 jours", () -> create(RuleStore.template("spam30"))));
            // The popup opens just below the button, aligned with its left edge.
            m.show(add, 0, add.getHeight());
        });
        JButton edit = new JButton("Modifier…"); edit.addActionListener(e -> edit());
        JButton toggle = new JButton("Activer / désactiver");
        toggle.addActionListener(e -> {
            Rule r = list.getSelectedValue(); if (r == null) return;
            // Toggles the stored object directly, so commit saves the change and the repaint shows
            // it.
            r.enabled = !r.enabled;
            commit();
        });
        JButton remove = new JButton("Supprimer");
        remove.addActionListener(e -> {
            Rule r = list.getSelectedValue(); if (r == null) return;
            if (JOptionPane.showConfirmDialog(this, "Supprimer la règle « " + r.name + " » ?",
                    "Règles", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // Removes the rule from both the store and the model to keep them aligned.
                store.rules.remove(r); model.removeElement(r); commit();
            }
        });
        JButton up = new JButton("Monter"); up.addActionListener(e -> move(-1));
        JButton down = new JButton("Descendre"); down.addActionListener(e -> move(1));
        JButton apply = new JButton("Appliquer maintenant");
        apply.setToolTipText("Applique les règles actives aux messages déjà présents");
        apply.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this,
                    "Appliquer les règles actives à tous les messages déjà présents ?\n"
                            + "Les messages supprimés vont dans la corbeille (récupérables).",
                    "Règles", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            // Runs only after OK is confirmed. The main window does the work itself.
            main.applyRulesNow();
        });
        JButton log = new JButton("Journal…"); log.addActionListener(e -> showLog());

        JPanel btns = new JPanel(new GridLayout(0, 1, 0, 6));
        // A single column of equal-height buttons. The blank label adds a gap before the two
        // actions that act on existing messages.
        for (JButton b : new JButton[]{add, edit, toggle, remove, up, down}) btns.add(b);
        btns.add(new JLabel(" ")); btns.add(apply); btns.add(log);

        JPanel side = new JPanel(new BorderLayout());
        side.add(btns, BorderLayout.NORTH);

        JCheckBox protectWritten = new JCheckBox(
                "Ne jamais toucher aux messages des personnes à qui j'ai déjà écrit",
                store.protectWritten);
        JCheckBox protectFlagged = new JCheckBox(
                "Ne jamais toucher aux messages marqués d'un drapeau",
                store.protectFlagged);
        // Each checkbox writes its flag straight into the store and saves at once.
        protectWritten.addActionListener(e -> { store.protectWritten = protectWritten.isSelected(); commit(); });
        protectFlagged.addActionListener(e -> { store.protectFlagged = protectFlagged.isSelected(); commit(); });
        JLabel info = new JLabel("<html>Les règles s'appliquent aux nouveaux messages dès leur arrivée, "
                + "dans l'ordre de la liste (la première qui correspond l'emporte). "
                + "Les messages supprimés vont dans la corbeille.</html>");
        info.setForeground(UIManager.getColor("Label.disabledForeground"));
        JPanel south = new JPanel(new GridLayout(0, 1, 0, 2));
        south.setBorder(new EmptyBorder(8, 0, 0, 0));
        south.add(protectWritten); south.add(protectFlagged); south.add(info);

        JButton close = new JButton("Fermer"); close.addActionListener(e -> dispose());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT)); bottom.add(close);

        JPanel root = new JPanel(new BorderLayout(10, 0));
        root.setBorder(new EmptyBorder(12, 12, 4, 12));
        root.add(new JScrollPane(list), BorderLayout.CENTER);
        root.add(side, BorderLayout.EAST);
        root.add(south, BorderLayout.SOUTH);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.add(root, BorderLayout.CENTER);
        wrap.add(bottom, BorderLayout.SOUTH);
        setContentPane(wrap);
        setSize(820, 520);
        setLocationRelativeTo(main);
    }

    /**
     * Wraps a Runnable as the menu item's action.
     */
    private static JMenuItem item(String label, Runnable r) {
        JMenuItem it = new JMenuItem(label); it.addActionListener(e -> r.run()); return it;
    }

    /**
     * The rule is stored only when the editor reports a save, and cancelling discards it. It is
     * appended at the end of the list, then selected and scrolled into view.
     */
    private void create(Rule r) {
        if (new RuleEditor(this, main, r).showDialog()) {
            store.rules.add(r); model.addElement(r); commit();
            list.setSelectedValue(r, true);
        }
    }

    /**
     * The editor changes the stored object in place, so a save only needs commit.
     */
    private void edit() {
        Rule r = list.getSelectedValue(); if (r == null) return;
        if (new RuleEditor(this, main, r).showDialog()) commit();
    }

    /**
     * Moves the selected rule by d, where -1 is up and 1 is down. For example, index 2 with d = -1
     * moves to index 1. Nothing happens with no selection or at either end.
     */
    private void move(int d) {
        int i = list.getSelectedIndex(), j = i + d;
        if (i < 0 || j < 0 || j >= model.size()) return;
        Rule r = model.remove(i); model.add(j, r);
        // The rule is placed at the same index j in the store as in the model, which keeps the two
        // lists matching.
        store.rules.remove(r); store.rules.add(j, r);
        list.setSelectedIndex(j);
        commit();
    }

    /**
     * Every change ends here: the store is saved and the list redrawn.
     */
    private void commit() { store.save(); list.repaint(); }

    private void showLog() {
        // The lines are copied before reversing so the list from readLog is left as it was. They
        // are shown in reverse of the order readLog returns.
        List<String> lines = new ArrayList<>(store.readLog());
        Collections.reverse(lines);
        JTextArea ta = new JTextArea(lines.isEmpty() ? "Aucune action pour l'instant." : String.join("\n", lines));
        ta.setEditable(false);
        JScrollPane sp = new JScrollPane(ta); sp.setPreferredSize(new Dimension(760, 420));
        JOptionPane.showMessageDialog(this, sp, "Journal du tri automatique", JOptionPane.PLAIN_MESSAGE);
    }

    /** Crée une règle depuis un message. */
    static void fromMessage(MainFrame main, MailItem it, boolean deleteNow) {
        // Builds a DELETE rule with one condition: the sender address equals the message's
        // address. With deleteNow the rule is stored and saved without an editor. Otherwise the
        // editor opens on it, and it is stored only if saved.
        Rule r = new Rule();
        // Everything after the first '@' in the address, or an empty string when there is none.
        String domain = it.fromAddress.contains("@")
                ? it.fromAddress.substring(it.fromAddress.indexOf('@') + 1) : "";
        // Uses the display name, or the raw address when the name is blank.
        r.name = (deleteNow ? "Supprimer : " : "Messages de ") + (it.from.isBlank() ? it.fromAddress : it.from);
        r.conditions.add(new Rule.Condition(Rule.Type.FROM, Rule.Op.EQUALS, it.fromAddress));
        r.action = Rule.Action.DELETE;
        RuleStore store = RuleStore.get();
        if (deleteNow) {
            store.rules.add(r); store.save();
            main.status("Règle créée : les messages de " + it.fromAddress + " iront directement à la corbeille");
        } else {
            // Le nom de la règle mentionne le domaine de l'expéditeur
            if (!domain.isBlank()) r.name = r.name + " (" + domain + ")";
            // main serves as both the owner window and the source of cached messages for the
            // editor's test.
            if (new RuleEditor(main, main, r).showDialog()) {
                store.rules.add(r); store.save();
                main.status("Règle « " + r.name + " » créée");
            }
        }
    }
}
