/*
 * Modal dialog that edits one sorting rule in place. The constructor copies the rule's name,
 * account, scope, match mode, conditions and action into Swing controls, with one Row panel per
 * condition, and lays them out as a two-column form. fill copies the controls back into a Rule.
 * Both the test button and the save button first fill a fresh Rule and run validateRule on it, so
 * the edited rule is overwritten only once the input passes. showDialog blocks until the dialog
 * closes and reports whether save succeeded.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.model.MailItem;
import fr.selvavia.mail.rules.Rule;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/** Éditeur d'une règle : nom, portée, condition(s), action. Bouton « tester » qui
 *  compte les messages actuellement présents dans le dossier qui correspondent. */
class RuleEditor extends JDialog {

    /**
     * Source of the cached messages that test() matches against.
     */
    private final MainFrame main;
    /**
     * The rule being edited. Only save writes to it, after validation, so Annuler leaves it
     * untouched.
     */
    private final Rule rule;
    /**
     * save sets this to true just before dispose, and showDialog returns it once the modal dialog
     * has closed.
     */
    private boolean saved;

    private final JTextField name = new JTextField(30);
    /**
     * Typed as Object because the first entry is the "Tous les comptes" string and the rest are
     * Account objects. fill turns the string into a null account id.
     */
    private final JComboBox<Object> account = new JComboBox<>();
    private final JComboBox<Rule.Scope> scope = new JComboBox<>(Rule.Scope.values());
    private final JRadioButton all = new JRadioButton("toutes les conditions", true);
    private final JRadioButton any = new JRadioButton("au moins une condition");
    /**
     * Vertical container for the condition rows. rowList holds the same Row objects in the same
     * order, and fill reads rowList, not this panel.
     */
    private final JPanel rows = new JPanel();
    private final List<Row> rowList = new ArrayList<>();
    private final JComboBox<Rule.Action> action = new JComboBox<>(Rule.Action.values());
    private final JTextField target = new JTextField(16);
    /**
     * Shows either a validation message or the HTML match summary built by test().
     */
    private final JLabel testResult = new JLabel(" ");

    /**
     * One editable condition with a type, an operator, a value and a remove button.
     */
    private class Row extends JPanel {
        final JComboBox<Rule.Type> type = new JComboBox<>(Rule.Type.values());
        final JComboBox<Rule.Op> op = new JComboBox<>(Rule.Op.values());
        final JTextField value = new JTextField(18);

        Row(Rule.Condition c) {
            super(new FlowLayout(FlowLayout.LEFT, 6, 2));
            type.setSelectedItem(c.type);
            op.setSelectedItem(c.op);
            value.setText(c.value);
            value.putClientProperty("JTextField.placeholderText", "mots séparés par des virgules");
            JButton rm = new JButton("×");
            rm.setToolTipText("Retirer cette condition");
            // The row is removed from rowList as well as from the panel, so fill no longer reads
            // it. revalidate and repaint then redraw the shorter list.
            rm.addActionListener(e -> { rowList.remove(this); rows.remove(this); rows.revalidate(); rows.repaint(); });
            // Changing the type runs refresh again, so the visible fields follow the new type.
            type.addActionListener(e -> refresh());
            add(type); add(op); add(value); add(rm);
            // Called once here so the initial visibility matches the condition's starting type.
            refresh();
        }
        /**
         * Shows the operator only for text types. Shows the value for text types and OLDER_THAN,
         * with a day-count hint for OLDER_THAN. For any other type, or no selection, both stay
         * hidden.
         */
        void refresh() {
            Rule.Type t = (Rule.Type) type.getSelectedItem();
            op.setVisible(t != null && t.isText());
            value.setVisible(t != null && (t.isText() || t == Rule.Type.OLDER_THAN));
            value.putClientProperty("JTextField.placeholderText",
                    t == Rule.Type.OLDER_THAN ? "nombre de jours" : "mots séparés par des virgules");
            revalidate();
        }
        /**
         * Hidden fields are still read, so a condition that is not text carries whatever op and
         * value last held. The value is trimmed.
         */
        Rule.Condition toCondition() {
            return new Rule.Condition((Rule.Type) type.getSelectedItem(),
                    (Rule.Op) op.getSelectedItem(), value.getText().trim());
        }
    }

    RuleEditor(Window owner, MainFrame main, Rule rule) {
        super(owner, "Règle de tri", ModalityType.APPLICATION_MODAL);
        this.main = main;
        this.rule = rule;

        account.addItem("Tous les comptes");
        for (Account a : AppConfig.get().accounts) account.addItem(a);
        // Selection is matched against the items added above. With a null accountId the first
        // entry, "Tous les comptes", stays selected.
        if (rule.accountId != null) account.setSelectedItem(AppConfig.get().account(rule.accountId));
        name.setText(rule.name);
        scope.setSelectedItem(rule.scope);
        // The group is built before the selection, so selecting one button clears the other ("all"
        // starts selected).
        ButtonGroup g = new ButtonGroup(); g.add(all); g.add(any);
        (rule.matchAll ? all : any).setSelected(true);

        action.setSelectedItem(rule.action);
        target.setText(rule.targetFolder);
        target.putClientProperty("JTextField.placeholderText", "ex : Notifications");
        // The target starts visible only for MOVE. The listener keeps it in step and calls pack so
        // the dialog resizes.
        target.setVisible(rule.action == Rule.Action.MOVE);
        action.addActionListener(e -> { target.setVisible(action.getSelectedItem() == Rule.Action.MOVE); pack(); });

        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        // Adds one Row per stored condition, in order.
        for (Rule.Condition c : rule.conditions) addRow(c);
        JButton addCond = new JButton("+ Ajouter une condition");
        addCond.putClientProperty("JButton.buttonType", "borderless");
        // A new row starts from a default Condition, and pack grows the dialog to fit it.
        addCond.addActionListener(e -> { addRow(new Rule.Condition()); pack(); });

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new EmptyBorder(12, 14, 6, 14));
        // Each row call places a label in column 0 and a component in column 1 at grid row y, then
        // returns y+1. For example, Nom takes row 0, Comptes row 1, Dossier surveillé row 2 and
        // the match-mode line row 3.
        int y = 0;
        y = row(form, y, "Nom", name);
        y = row(form, y, "Comptes", account);
        y = row(form, y, "Dossier surveillé", scope);
        JPanel mode = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        mode.add(new JLabel("Si")); mode.add(all); mode.add(any); mode.add(new JLabel("sont remplies :"));
        y = row(form, y, "", mode);
        y = row(form, y, "", rows);
        y = row(form, y, "", addCond);
        JPanel act = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        act.add(action); act.add(target);
        y = row(form, y, "Alors", act);
        JButton test = new JButton("Tester sur les messages présents");
        test.addActionListener(e -> test());
        JPanel t = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        t.add(test); t.add(testResult);
        // The return value is dropped because this is the last row.
        row(form, y, "", t);

        JButton cancel = new JButton("Annuler"); cancel.addActionListener(e -> dispose());
        JButton ok = new JButton("Enregistrer"); ok.putClientProperty("JButton.buttonType", "default");
        ok.addActionListener(e -> save());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(cancel); bottom.add(ok);
        // Pressing Enter runs save through the default button.
        getRootPane().setDefaultButton(ok);

        JPanel root = new JPanel(new BorderLayout());
        root.add(form, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);
        setContentPane(root);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Keeps rowList and the panel in step. Callers call pack themselves when the dialog is already
     * visible.
     */
    private void addRow(Rule.Condition c) {
        Row r = new Row(c); rowList.add(r); rows.add(r); rows.revalidate();
    }

    /**
     * The field column gets weightx 1 and horizontal fill, so it takes all spare width. An empty
     * label string still fills column 0, which keeps the fields aligned.
     */
    private static int row(JPanel p, int y, String label, JComponent c) {
        GridBagConstraints l = new GridBagConstraints();
        l.gridx = 0; l.gridy = y; l.anchor = GridBagConstraints.NORTHWEST;
        l.insets = new Insets(7, 0, 4, 12);
        GridBagConstraints f = new GridBagConstraints();
        f.gridx = 1; f.gridy = y; f.weightx = 1; f.anchor = GridBagConstraints.WEST;
        f.fill = GridBagConstraints.HORIZONTAL; f.insets = new Insets(3, 0, 3, 0);
        p.add(new JLabel(label), l); p.add(c, f);
        return y + 1;
    }

    /**
     * Conditions are cleared before the rows are copied, so filling the edited rule replaces its
     * list rather than appending to it. A blank name becomes "Règle".
     */
    private Rule fill(Rule r) {
        r.name = name.getText().trim().isEmpty() ? "Règle" : name.getText().trim();
        // The "Tous les comptes" string is not an Account, so it yields a null id.
        r.accountId = account.getSelectedItem() instanceof Account a ? a.id : null;
        r.scope = (Rule.Scope) scope.getSelectedItem();
        r.matchAll = all.isSelected();
        r.conditions.clear();
        for (Row row : rowList) r.conditions.add(row.toCondition());
        r.action = (Rule.Action) action.getSelectedItem();
        r.targetFolder = target.getText().trim();
        return r;
    }

    /**
     * Returns a message for the first problem found, or null if there is none. The checks run in
     * order: at least one condition, non-blank words for text types, a digits-only day count for
     * OLDER_THAN ("30" passes, "-5" or "30 j" fails), then a folder for MOVE.
     */
    private String validateRule(Rule r) {
        if (r.conditions.isEmpty()) return "Ajoutez au moins une condition.";
        for (Rule.Condition c : r.conditions) {
            if (c.type.isText() && c.value.isBlank())
                return "Indiquez les mots à rechercher pour « " + c.type.label + " ».";
            if (c.type == Rule.Type.OLDER_THAN && !c.value.matches("\\d+"))
                return "Indiquez un nombre de jours.";
        }
        if (r.action == Rule.Action.MOVE && r.targetFolder.isBlank())
            return "Indiquez le dossier de destination.";
        return null;
    }

    /**
     * Fills a throwaway Rule, so testing never changes the edited one. Errors appear in the label
     * instead of a popup.
     */
    private void test() {
        Rule r = fill(new Rule());
        String err = validateRule(r);
        if (err != null) { testResult.setText(err); return; }
        List<MailItem> items = main.cachedItems(r.scope);
        // For example, 12 matches among 240 cached items give "12 message(s) sur 240
        // correspondent". The samples are the first three matches, each showing the sender's
        // display name (or the address when the name is blank) and the subject, escaped by Ui.esc
        // before going into the HTML.
        long n = items.stream().filter(r::matches).count();
        List<String> samples = items.stream().filter(r::matches).limit(3)
                .map(m -> (m.from.isBlank() ? m.fromAddress : m.from) + " : " + m.subject).toList();
        testResult.setText("<html><b>" + n + "</b> message(s) sur " + items.size() + " correspondent"
                + (samples.isEmpty() ? "" : "<br><span style='color:gray'>"
                + Ui.esc(String.join("  |  ", samples)) + "</span>") + "</html>");
        // Resizes the dialog because the result label may now span two lines.
        pack();
    }

    /**
     * A rejected save leaves the real rule unchanged and keeps the dialog open.
     */
    private void save() {
        Rule r = fill(new Rule());
        String err = validateRule(r);
        if (err != null) {
            JOptionPane.showMessageDialog(this, err, "Règle", JOptionPane.WARNING_MESSAGE);
            return;
        }
        fill(rule);
        saved = true;
        dispose();
    }

    /**
     * setVisible blocks because the dialog is application-modal, so saved is read only after the
     * dialog has been disposed or hidden.
     */
    boolean showDialog() { setVisible(true); return saved; }
}
