package fr.selvavia.mail.ui;

import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.rules.Rule;
import fr.selvavia.mail.rules.RuleStore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Gestion des exp\u00e9diteurs bloqu\u00e9s : r\u00e8gles du type \u00ab Bloqu\u00e9 : ... \u00bb
 * cr\u00e9\u00e9es par {@link #block}, qui envoient les messages de l'exp\u00e9diteur
 * directement \u00e0 la corbeille.
 */
final class BlockedDialog extends JDialog {

    /**
     * Only the rule name carries this prefix. blockedValue ignores names, so any rule of the right
     * shape is listed as blocked.
     */
    static final String PREFIX = "Bloqu\u00e9 : ";

    /**
     * Messageries grand public : bloquer tout le domaine y est d\u00e9conseill\u00e9,
     * l'option domaine est alors propos\u00e9e d\u00e9sactiv\u00e9e, l'explication dans le
     * libell\u00e9.
     */
    private static final java.util.Set<String> PUBLIC_DOMAINS = java.util.Set.of(
            "gmail.com", "googlemail.com", "hotmail.com", "hotmail.fr", "outlook.com",
            "outlook.fr", "live.com", "live.fr", "msn.com", "yahoo.com", "yahoo.fr",
            "icloud.com", "me.com", "orange.fr", "wanadoo.fr", "free.fr", "sfr.fr",
            "neuf.fr", "laposte.net", "bbox.fr", "aol.com", "gmx.fr", "gmx.com",
            "proton.me", "protonmail.com");

    private final DefaultListModel<Rule> model = new DefaultListModel<>();
    private final JList<Rule> list = new JList<>(model);

    /** Bloque l'exp\u00e9diteur du message, apr\u00e8s confirmation. */
    static void block(MainFrame main, MailItem item) {
        // A null sender becomes "" and is refused just below. Lowercasing with the ROOT locale
        // keeps the result independent of the user's language.
        String addr = item.fromAddress == null ? "" : item.fromAddress.trim().toLowerCase(
                java.util.Locale.ROOT);
        if (!addr.contains("@")) {
            main.status("Adresse d'exp\u00e9diteur illisible : utilisez une r\u00e8gle de tri", true);
            return;
        }
        // Everything after the first '@'. For "a@b@c" the domain is "b@c".
        String domain = addr.substring(addr.indexOf('@') + 1);
        // Exact match only, so a subdomain of a listed domain is not treated as public.
        boolean shared = PUBLIC_DOMAINS.contains(domain);

        // Blocage de l'adresse seule ou de tout le domaine ; l'option domaine
        // est d\u00e9sactiv\u00e9e sur les messageries publiques.
        javax.swing.JRadioButton one = new javax.swing.JRadioButton(
                "Cette adresse uniquement : " + addr, true);
        javax.swing.JRadioButton all = new javax.swing.JRadioButton(
                "Tout le domaine : @" + domain
                + (shared ? "  (messagerie grand public, d\u00e9conseill\u00e9)" : ""));
        // For public domains, blocking the single address is the only choice.
        all.setEnabled(!shared);
        javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
        group.add(one);
        group.add(all);
        JCheckBox now = new JCheckBox("Mettre aussi \u00e0 la corbeille les messages d\u00e9j\u00e0 re\u00e7us", true);
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
        panel.add(new JLabel("Les prochains messages iront directement \u00e0 la corbeille"
                + " (r\u00e9cup\u00e9rables 30 jours selon votre serveur)."));
        panel.add(one);
        panel.add(all);
        panel.add(now);
        // Option type -1 is PLAIN_MESSAGE, shown without an icon. The title shows the display name
        // when there is one, otherwise the address.
        if (JOptionPane.showConfirmDialog(main, panel, "Bloquer "
                + (item.from.isBlank() ? addr : item.from), JOptionPane.OK_CANCEL_OPTION, -1)
                != JOptionPane.OK_OPTION) return;

        boolean byDomain = all.isSelected();
        String value = byDomain ? domain : addr;
        RuleStore store = RuleStore.get();
        // Duplicate check on the stored value, ignoring case. An existing rule, even a disabled
        // one, is kept as it is, yet the status and the optional "apply now" still follow.
        boolean exists = store.rules.stream().anyMatch(r -> blockedValue(r) != null
                && blockedValue(r).equalsIgnoreCase(value));
        if (!exists) {
            Rule rule = new Rule();
            rule.name = PREFIX + (byDomain ? "@" + domain : addr);
            // A domain is stored without the '@', and an address in lowercase.
            rule.conditions.add(new Rule.Condition(Rule.Type.FROM,
                    byDomain ? Rule.Op.DOMAIN : Rule.Op.EQUALS, value));
            rule.action = Rule.Action.DELETE;
            store.rules.add(rule);
            store.save();
        }
        main.status((byDomain ? "Domaine @" + domain : addr) + " bloqu\u00e9 \u00b7 Message > Exp\u00e9diteurs bloqu\u00e9s pour d\u00e9bloquer");
        // Applies the rules to messages already received only when that box stays checked.
        if (now.isSelected()) main.applyRulesNow();
    }

    /** La valeur bloqu\u00e9e d'une r\u00e8gle \u00ab bloqu\u00e9 \u00bb, adresse ou domaine ({@code null} sinon). */
    static String blockedValue(Rule rule) {
        // A rule counts as a block only with a DELETE action and exactly one FROM condition. An
        // address needs EQUALS and an '@'. A domain needs DOMAIN and loses a leading '@', so
        // "@example.com" gives "example.com". Blank values and comma-separated lists never count.
        if (rule.action != Rule.Action.DELETE || rule.conditions.size() != 1) return null;
        Rule.Condition c = rule.conditions.get(0);
        if (c.type != Rule.Type.FROM || c.value.isBlank() || c.value.contains(",")) return null;
        if (c.op == Rule.Op.EQUALS && c.value.contains("@")) return c.value.trim();
        if (c.op == Rule.Op.DOMAIN) return c.value.trim().replaceFirst("^@", "");
        return null;
    }

    BlockedDialog(MainFrame main) {
        super(main, "Exp\u00e9diteurs bloqu\u00e9s", ModalityType.APPLICATION_MODAL);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object value,
                                                                    int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(l, value, index, sel, focus);
                Rule rule = (Rule) value;
                // refresh only adds rules for which blockedValue is not null, so the first
                // condition exists and the value can be shown.
                boolean domain = rule.conditions.get(0).op == Rule.Op.DOMAIN;
                setText("<html><b>" + Ui.esc(domain ? "@" + blockedValue(rule) : blockedValue(rule)) + "</b>"
                        + (domain ? " <span style='color:gray'>(tout le domaine)</span>" : "")
                        + (rule.enabled ? "" : " <span style='color:gray'>(r\u00e8gle d\u00e9sactiv\u00e9e)</span>")
                        + "</html>");
                setBorder(new EmptyBorder(6, 10, 6, 10));
                return this;
            }
        });
        JButton unblock = new JButton("D\u00e9bloquer");
        unblock.addActionListener(e -> {
            Rule rule = list.getSelectedValue();
            if (rule == null) return;
            RuleStore store = RuleStore.get();
            // Removes every rule with this id, then saves. Messages already moved to the trash
            // stay there.
            store.rules.removeIf(x -> x.id.equals(rule.id));
            store.save();
            main.status(blockedValue(rule) + " d\u00e9bloqu\u00e9 : ses messages arrivent de nouveau dans la bo\u00eete de r\u00e9ception");
            refresh();
        });
        JButton close = new JButton("Fermer");
        close.addActionListener(e -> dispose());
        JLabel info = new JLabel("<html>Pour bloquer : clic droit sur un message, \u00ab Bloquer l'exp\u00e9diteur \u00bb."
                + " Les messages d\u00e9j\u00e0 mis \u00e0 la corbeille ne reviennent pas automatiquement apr\u00e8s d\u00e9blocage.</html>");
        info.setForeground(javax.swing.UIManager.getColor("Label.disabledForeground"));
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

    /**
     * Lists only the rules recognised by blockedValue, in store order.
     */
    private void refresh() {
        model.clear();
        for (Rule r : RuleStore.get().rules)
            if (blockedValue(r) != null) model.addElement(r);
        if (model.isEmpty()) list.setToolTipText("Aucun exp\u00e9diteur bloqu\u00e9");
    }
}
