/*
 * Lets the user block a sender by turning a message's address or domain into a rule that deletes
 * its mail. It also lists such rules and removes them. block adds a rule with one FROM condition
 * and the DELETE action to RuleStore, unless an equivalent one is already stored. blockedValue
 * alone decides what counts as a blocking rule. The list, the duplicate check and the unblock
 * message all rely on it, so any rule of that shape appears here whatever its name. Each change is
 * written with RuleStore.save and the list is rebuilt from the store afterwards.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.rules.Rule;
import fr.selvavia.mail.rules.RuleStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Locale;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Gestion des expéditeurs bloqués : règles du type « Bloqué : ... »
 * créées par {@link #block}, qui envoient les messages de l'expéditeur
 * directement à la corbeille.
 */
final class BlockedDialog extends JDialog {

    /**
     * Name prefix for rules created by block; recognising a blocking rule does not depend on it,
     * only on blockedValue.
     */
    static final String PREFIX = "Bloqué : ";

    /**
     * Messageries grand public : bloquer tout le domaine y est déconseillé,
     * l'option domaine est alors proposée désactivée, l'explication dans le
     * libellé.
     */
    private static final Set<String> PUBLIC_DOMAINS = Set.of(
            "gmail.com", "googlemail.com", "hotmail.com", "hotmail.fr", "outlook.com",
            "outlook.fr", "live.com", "live.fr", "msn.com", "yahoo.com", "yahoo.fr",
            "icloud.com", "me.com", "orange.fr", "wanadoo.fr", "free.fr", "sfr.fr",
            "neuf.fr", "laposte.net", "bbox.fr", "aol.com", "gmx.fr", "gmx.com",
            "proton.me", "protonmail.com");

    /**
     * Holds only rules accepted by blockedValue, which the renderer relies on.
     */
    private final DefaultListModel<Rule> model = new DefaultListModel<>();
    private final JList<Rule> list = new JList<>(model);

    /** Bloque l'expéditeur du message, après confirmation. */
    static void block(MainFrame main, MailItem item) {
        String addr = item.fromAddress == null ? "" : item.fromAddress.trim().toLowerCase(Locale.ROOT);
        if (!addr.contains("@")) {
            main.status("Adresse d'expéditeur illisible : utilisez une règle de tri", true);
            return;
        }
        // Everything after the first '@' is the domain.
        String domain = addr.substring(addr.indexOf('@') + 1);
        // Exact match on the lowercased domain, so a subdomain such as mail.gmail.com is not
        // treated as public.
        boolean shared = PUBLIC_DOMAINS.contains(domain);

        // Blocage de l'adresse seule ou de tout le domaine ; l'option domaine
        // est désactivée sur les messageries publiques.
        JRadioButton one = new JRadioButton("Cette adresse uniquement : " + addr, true);
        JRadioButton all = new JRadioButton(
                "Tout le domaine : @" + domain
                + (shared ? "  (messagerie grand public, déconseillé)" : ""));
        // On public domains only the preselected address choice can be taken.
        all.setEnabled(!shared);
        ButtonGroup group = new ButtonGroup();
        group.add(one);
        group.add(all);
        JCheckBox now = new JCheckBox("Mettre aussi à la corbeille les messages déjà reçus", true);
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
        panel.add(new JLabel("Les prochains messages iront directement à la corbeille"
                + " (récupérables 30 jours selon votre serveur)."));
        panel.add(one);
        panel.add(all);
        panel.add(now);
        // PLAIN_MESSAGE is shown without an icon. The title shows the display name when there is
        // one, otherwise the address.
        if (JOptionPane.showConfirmDialog(main, panel, "Bloquer "
                + (item.from.isBlank() ? addr : item.from), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) return;

        boolean byDomain = all.isSelected();
        String value = byDomain ? domain : addr;
        RuleStore store = RuleStore.get();
        // Compares the new value case-insensitively with blockedValue of every stored rule.
        // Blocking something already blocked adds no rule, but the status message and the optional
        // rule pass still run.
        boolean exists = store.rules.stream().anyMatch(r -> blockedValue(r) != null
                && blockedValue(r).equalsIgnoreCase(value));
        if (!exists) {
            Rule rule = new Rule();
            // Domain rules keep the bare domain as value and @domain only in the name;
            // blockedValue strips a leading @, so rules written either way compare equal.
            rule.name = PREFIX + (byDomain ? "@" + domain : addr);
            rule.conditions.add(new Rule.Condition(Rule.Type.FROM,
                    byDomain ? Rule.Op.DOMAIN : Rule.Op.EQUALS, value));
            rule.action = Rule.Action.DELETE;
            store.rules.add(rule);
            store.save();
        }
        main.status((byDomain ? "Domaine @" + domain : addr) + " bloqué · Message > Expéditeurs bloqués pour débloquer");
        // The rule pass runs only if the checkbox stays ticked.
        if (now.isSelected()) main.applyRulesNow();
    }

    /** La valeur bloquée d'une règle « bloqué », adresse ou domaine ({@code null} sinon). */
    static String blockedValue(Rule rule) {
        // A blocking rule needs the DELETE action and exactly one FROM condition with a non-blank
        // value and no comma. With EQUALS the value must contain '@'. DOMAIN returns the value
        // without a leading '@', e.g. " @example.org " gives example.org. Any other shape gives
        // null.
        if (rule.action != Rule.Action.DELETE || rule.conditions.size() != 1) return null;
        Rule.Condition c = rule.conditions.get(0);
        if (c.type != Rule.Type.FROM || c.value.isBlank() || c.value.contains(",")) return null;
        if (c.op == Rule.Op.EQUALS && c.value.contains("@")) return c.value.trim();
        if (c.op == Rule.Op.DOMAIN) return c.value.trim().replaceFirst("^@", "");
        return null;
    }

    BlockedDialog(MainFrame main) {
        super(main, "Expéditeurs bloqués", ModalityType.APPLICATION_MODAL);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object value,
                                                                    int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(l, value, index, sel, focus);
                Rule rule = (Rule) value;
                // Index 0 exists because blockedValue, checked in refresh, accepts only rules with
                // one condition.
                boolean domain = rule.conditions.get(0).op == Rule.Op.DOMAIN;
                // Disabled rules are still listed with a note, since blockedValue does not look at
                // enabled.
                setText("<html><b>" + Ui.esc(domain ? "@" + blockedValue(rule) : blockedValue(rule)) + "</b>"
                        + (domain ? " <span style='color:gray'>(tout le domaine)</span>" : "")
                        + (rule.enabled ? "" : " <span style='color:gray'>(règle désactivée)</span>")
                        + "</html>");
                setBorder(new EmptyBorder(6, 10, 6, 10));
                return this;
            }
        });
        JButton unblock = new JButton("Débloquer");
        unblock.addActionListener(e -> {
            Rule rule = list.getSelectedValue();
            if (rule == null) return;
            RuleStore store = RuleStore.get();
            // Removes by id, so the stored rule goes even if the list holds a different instance;
            // the list is then rebuilt from the store.
            store.rules.removeIf(x -> x.id.equals(rule.id));
            store.save();
            main.status(blockedValue(rule) + " débloqué : ses messages arrivent de nouveau dans la boîte de réception");
            refresh();
        });
        JButton close = new JButton("Fermer");
        close.addActionListener(e -> dispose());
        JLabel info = new JLabel("<html>Pour bloquer : clic droit sur un message, « Bloquer l'expéditeur »."
                + " Les messages déjà mis à la corbeille ne reviennent pas automatiquement après déblocage.</html>");
        info.setForeground(UIManager.getColor("Label.disabledForeground"));
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btns.add(unblock);
        btns.add(close);
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(new EmptyBorder(12, 12, 12, 12));
        root.add(info, BorderLayout.NORTH);
        root.add(new JScrollPane(list), BorderLayout.CENTER);
        root.add(btns, BorderLayout.SOUTH);
        setContentPane(root);
        setSize(520, 400);
        setLocationRelativeTo(main);
        refresh();
    }

    private void refresh() {
        // Rebuilt from the store in stored order each time, keeping only rules blockedValue
        // accepts.
        model.clear();
        for (Rule r : RuleStore.get().rules)
            if (blockedValue(r) != null) model.addElement(r);
        // The tooltip is set only when the list is empty.
        if (model.isEmpty()) list.setToolTipText("Aucun expéditeur bloqué");
    }
}
