/*
 * A modal Swing form creates or edits a calendar event and, when attendees are listed, sends an
 * invitation, an update or a cancellation through the chosen account. The constructor fills the
 * widgets from an existing event or from defaults, wires listeners so the end follows the start,
 * and lays out labelled rows. save() writes the fields into a copy of the event or a new one,
 * decides whether attendees must be told, and stores the result. delete() removes the event after
 * an optional cancellation or decline. The mine flag, fixed once at construction, turns a received
 * invitation into a read-only view where only the reminder can change.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.calendar.CalEvent;
import fr.selvavia.mail.calendar.CalendarStore;
import fr.selvavia.mail.calendar.Invitations;
import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;

import jakarta.mail.internet.InternetAddress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Saisie d'un rendez-vous : les participants se remplissent comme les destinataires d'un mail,
 * et l'invitation part du compte choisi.
 */
class EventDialog extends JDialog {

    private static final String[] REMINDER_LABELS = {"Aucun", "Au début", "5 minutes avant",
        "10 minutes avant", "15 minutes avant", "30 minutes avant", "1 heure avant",
        "2 heures avant", "1 jour avant", "1 semaine avant"};
    /**
     * Parallel to REMINDER_LABELS: save() reads REMINDER_MINUTES[reminder.getSelectedIndex()], so
     * both arrays need the same length and order, and -1 pairs with the first label.
     */
    private static final int[] REMINDER_MINUTES = {-1, 0, 5, 10, 15, 30, 60, 120, 1440, 10080};

    private static final String[] REPEAT_LABELS = {"Ne se répète pas", "Chaque jour",
        "Du lundi au vendredi", "Chaque semaine", "Chaque mois", "Chaque année"};
    /**
     * Parallel to REPEAT_LABELS, and index 0 (null) means no recurrence. A combo index equal to
     * REPEAT_RULES.length is the extra "custom" item, which save() treats as keeping the copied
     * rule.
     */
    private static final String[] REPEAT_RULES = {null, "FREQ=DAILY",
        "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", "FREQ=WEEKLY", "FREQ=MONTHLY", "FREQ=YEARLY"};

    private final MainFrame main;
    private final CalEvent existing;
    /**
     * True for a new event or one whose isMine accepts the user's addresses; false means a
     * received invitation.
     */
    private final boolean mine;

    private final JTextField title = new JTextField(32);
    private final JComboBox<Account> account;
    private final JCheckBox allDay = new JCheckBox("Journée entière");
    private final JSpinner start = dateSpinner();
    private final JSpinner end = dateSpinner();
    private final JComboBox<String> repeat;
    private final JTextField location = new JTextField(32);
    private final AddressField attendees = new AddressField();
    private final JComboBox<String> reminder = new JComboBox<>(REMINDER_LABELS);
    private final JTextArea description = new JTextArea(5, 32);

    /** Durée conservée quand on déplace le début. */
    private Duration length = Duration.ofHours(1);
    /**
     * Set while the start listener rewrites the end spinner, so the end change that follows
     * neither loops back nor overwrites length.
     */
    private boolean adjusting;

    EventDialog(Window owner, MainFrame main, CalEvent existing, ZonedDateTime defaultStart,
            List<String> presetAttendees) {
        super(owner, existing == null ? "Nouveau rendez-vous" : "Rendez-vous",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.main = main;
        this.existing = existing;
        this.mine = existing == null || existing.isMine(main.myEmails());

        AppConfig cfg = AppConfig.get();
        // Offers every configured account; the renderer shows its label, its address in angle
        // brackets and a colour dot.
        account = new JComboBox<>(cfg.accounts.toArray(new Account[0]));
        account.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v,
                    int i, boolean s, boolean f) {
                super.getListCellRendererComponent(l, v, i, s, f);
                if (v instanceof Account a) {
                    setText(a.label() + "  <" + a.email + ">");
                    setIcon(new ComposeWindow.ColorDot(a.color()));
                }
                return this;
            }
        });

        String[] repeatItems = REPEAT_LABELS;
        // An existing rule missing from REPEAT_RULES gets one extra item at the end so the combo
        // can show it. With 6 labels the extra item sits at index 6, which equals
        // REPEAT_RULES.length.
        if (existing != null && existing.rrule != null && indexOf(REPEAT_RULES, existing.rrule) < 0) {
            repeatItems = Arrays.copyOf(REPEAT_LABELS, REPEAT_LABELS.length + 1);
            repeatItems[REPEAT_LABELS.length] = "Personnalisée (conservée)";
        }
        repeat = new JComboBox<>(repeatItems);

        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        title.putClientProperty("JTextField.placeholderText", "Ex : Point chantier, Rendez-vous client");
        location.putClientProperty("JTextField.placeholderText", "Adresse, salle ou lien de visio");
        attendees.putClientProperty("JTextField.placeholderText",
                "Vide = rendez-vous personnel ; sinon une invitation est envoyée");

        if (existing != null) {
            title.setText(existing.summary);
            location.setText(existing.location);
            description.setText(existing.description);
            allDay.setSelected(existing.allDay);
            setDate(start, existing.start);
            // En DATE, la fin iCal est exclusive — on l'affiche inclusive.
            setDate(end, existing.allDay ? existing.end.minusDays(1) : existing.end);
            // Seeds the kept duration from the stored event, so moving the start preserves it.
            length = existing.duration();
            attendees.setText(existing.attendees.stream()
                    .map(a -> a.name.isBlank() ? a.email : a.name + " <" + a.email + ">")
                    .collect(Collectors.joining(", ")));
            // A reminder value not in REMINDER_MINUTES gives -1, which falls back to index 0.
            reminder.setSelectedIndex(Math.max(0, indexOf(REMINDER_MINUTES, existing.reminderMinutes)));
            int r = indexOf(REPEAT_RULES, existing.rrule);
            // A null rrule matches index 0 through Objects.equals; any other unknown rule selects
            // the extra last item added above.
            repeat.setSelectedIndex(r >= 0 ? r : repeatItems.length - 1);
            // If accountId is missing or no longer resolves, the combo keeps its initial
            // selection.
            Account a = existing.accountId == null ? null : cfg.account(existing.accountId);
            if (a != null) account.setSelectedItem(a);
        } else {
            // For a new event the end is start plus the default one hour: a start at 10:30 gives
            // an end at 11:30.
            ZonedDateTime s = defaultStart != null ? defaultStart : nextHalfHour();
            setDate(start, s);
            setDate(end, s.plus(length));
            // Index 4, the 15-minute entry.
            reminder.setSelectedIndex(indexOf(REMINDER_MINUTES, 15));
            if (presetAttendees != null && !presetAttendees.isEmpty()) {
                attendees.setText(String.join(", ", presetAttendees));
            }
            Account d = main.currentAccount();
            if (d != null) account.setSelectedItem(d);
        }
        // Runs once so the spinner formats match the initial all-day state before any toggle.
        applyAllDayFormat();

        // La durée suit le début : la fin se déplace avec, sans qu'on y touche.
        start.addChangeListener(e -> {
            // The start listener moves the end by the kept length, so 10:00–11:30 dragged to 14:00
            // becomes 14:00–15:30. In all-day mode the end is set to the start, a single day.
            if (adjusting) return;
            adjusting = true;
            setDate(end, toZoned(start).plus(allDay.isSelected() ? Duration.ZERO : length));
            adjusting = false;
        });
        end.addChangeListener(e -> {
            if (adjusting) return;
            ZonedDateTime s = toZoned(start);
            ZonedDateTime en = toZoned(end);
            // Records a new length only for timed events whose end is after the start, so an end
            // moved before the start keeps the previous duration.
            if (!allDay.isSelected() && en.isAfter(s)) length = Duration.between(s, en);
        });
        // The toggle only changes the display format; dates are rounded to whole days in save().
        allDay.addActionListener(e -> applyAllDayFormat());

        // --- Mise en page --------------------------------------------------
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new EmptyBorder(14, 16, 8, 16));
        // Grid row counter: each row() call fills one row and returns the next index.
        int y = 0;
        y = row(form, y, "Titre", title);
        // A received invitation shows its organizer and the user's answer in place of the account
        // picker.
        if (!mine) {
            JLabel org = new JLabel("<html>Invitation de <b>"
                    + Ui.esc(existing.organizerName.isBlank() ? existing.organizerEmail
                    : existing.organizerName + " <" + existing.organizerEmail + ">")
                    + "</b>. Votre réponse : " + CalEvent.partstatLabel(existing.myStatus(main.myEmails())) + "</html>");
            y = row(form, y, "", org);
        } else {
            y = row(form, y, "Agenda / envoi", account);
        }
        JPanel when = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        when.add(start);
        when.add(new JLabel("à"));
        when.add(end);
        when.add(allDay);
        y = row(form, y, "Quand", when);
        y = row(form, y, "Répétition", repeat);
        y = row(form, y, "Lieu", location);
        y = row(form, y, "Participants", attendees);
        // The per-attendee answers are shown only to the organizer of an existing event that has
        // attendees.
        if (existing != null && !existing.attendees.isEmpty() && mine) {
            String st = existing.attendees.stream()
                    .map(a -> a.label() + " : " + CalEvent.partstatLabel(a.partstat))
                    .collect(Collectors.joining("<br>"));
            JLabel l = new JLabel("<html><span style='color:gray'>"
                    + Ui.esc(st).replace("&lt;br&gt;", "<br>") + "</span></html>");
            y = row(form, y, "Réponses", l);
        }
        y = row(form, y, "Rappel", reminder);
        JScrollPane ds = new JScrollPane(description);
        ds.setPreferredSize(new Dimension(380, 110));
        row(form, y, "Description", ds);

        if (!mine) {
            // Invitation reçue : lecture seule, seul le rappel reste modifiable.
            for (JComponent c : new JComponent[] {title, start, end, allDay, repeat, location,
                    attendees, description}) c.setEnabled(false);
            description.setEditable(false);
        }

        // --- Boutons --------------------------------------------------------
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setBorder(new EmptyBorder(6, 16, 12, 16));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        // Only existing events get a delete button; for a received invitation it reads as removal
        // from the user's own calendar.
        if (existing != null) {
            JButton del = new JButton(mine ? "Supprimer" : "Retirer de mon calendrier");
            del.addActionListener(e -> delete());
            left.add(del);
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        JButton cancel = new JButton("Annuler");
        cancel.addActionListener(e -> dispose());
        JButton ok = new JButton("Enregistrer");
        ok.putClientProperty("JButton.buttonType", "default");
        ok.addActionListener(e -> save());
        if (mine) {
            // Keeps the button label in step with the attendee field: blank means a plain save,
            // otherwise it announces an invitation for a new event or a notice for an existing
            // one.
            Runnable label = () -> ok.setText(attendees.getText().isBlank()
                    ? "Enregistrer"
                    : (existing == null ? "Envoyer l'invitation" : "Enregistrer et prévenir"));
            label.run();
            attendees.getDocument().addDocumentListener(new DocumentListener() {
                private void refresh() { label.run(); }
                @Override public void insertUpdate(DocumentEvent e) { refresh(); }
                @Override public void removeUpdate(DocumentEvent e) { refresh(); }
                // Left empty because only inserted or removed text can change whether the field is
                // blank.
                @Override public void changedUpdate(DocumentEvent e) { }
            });
        }
        right.add(cancel);
        right.add(ok);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);
        // Makes Enter trigger save(), alongside the look-and-feel default-button styling set
        // above.
        getRootPane().setDefaultButton(ok);

        JPanel root = new JPanel(new BorderLayout());
        root.add(form, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
        pack();
        setLocationRelativeTo(owner);
        // Queued on the event thread so the focus request runs after construction has finished.
        SwingUtilities.invokeLater(title::requestFocusInWindow);
    }

    // --- Construction du formulaire ---------------------------------------------

    private static int row(JPanel p, int y, String label, JComponent c) {
        // The label goes in column 0, anchored top-left; the field goes in column 1 with weightx 1
        // and horizontal fill, so fields take the extra width.
        GridBagConstraints l = new GridBagConstraints();
        l.gridx = 0; l.gridy = y; l.anchor = GridBagConstraints.NORTHWEST;
        l.insets = new Insets(7, 0, 5, 14);
        GridBagConstraints f = new GridBagConstraints();
        f.gridx = 1; f.gridy = y; f.weightx = 1; f.fill = GridBagConstraints.HORIZONTAL;
        f.insets = new Insets(3, 0, 3, 0);
        p.add(new JLabel(label), l);
        p.add(c, f);
        return y + 1;
    }

    private static JSpinner dateSpinner() {
        // No min or max bound and minute steps; the initial "now" is replaced through setDate in
        // the constructor.
        JSpinner s = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE));
        s.setEditor(new JSpinner.DateEditor(s, "EEE dd/MM/yyyy  HH:mm"));
        return s;
    }

    private void applyAllDayFormat() {
        String fmt = allDay.isSelected() ? "EEE dd/MM/yyyy" : "EEE dd/MM/yyyy  HH:mm";
        for (JSpinner s : new JSpinner[] {start, end}) {
            Object v = s.getValue();
            s.setEditor(new JSpinner.DateEditor(s, fmt));
            s.setValue(v);
        }
        // Re-packs because the date-only and date-time formats differ in width.
        pack();
    }

    private static void setDate(JSpinner s, ZonedDateTime z) {
        // Converts through the instant, so the spinner shows the same moment in the JVM default
        // zone whatever zone z carries.
        s.setValue(Date.from(z.toInstant()));
    }

    private static ZonedDateTime toZoned(JSpinner s) {
        // Reads back in the system default zone, cut to whole minutes, so the comparisons in the
        // listeners and save() ignore seconds.
        return ((Date) s.getValue()).toInstant().atZone(ZoneId.systemDefault())
                .withSecond(0).withNano(0);
    }

    private static ZonedDateTime nextHalfHour() {
        ZonedDateTime n = ZonedDateTime.now().withSecond(0).withNano(0);
        // Rounds up to the next :00 or :30, and an exact half hour moves a full step: 10:07 gives
        // 10:30, 10:30 gives 11:00 and 10:45 gives 11:00.
        return n.plusMinutes(30 - n.getMinute() % 30);
    }

    private static int indexOf(int[] a, int v) {
        // First matching index, or -1 when absent.
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    private static int indexOf(String[] a, String v) {
        // Objects.equals lets a null value match the null entry of REPEAT_RULES.
        for (int i = 0; i < a.length; i++) if (Objects.equals(a[i], v)) return i;
        return -1;
    }

    // --- Enregistrement ----------------------------------------------------------

    /** Extrait les participants du champ — ajoutés au carnet au passage, comme pour un mail. */
    private List<CalEvent.Attendee> parseAttendees() throws Exception {
        List<CalEvent.Attendee> out = new ArrayList<>();
        String txt = attendees.getText().replace(';', ',').replaceAll("^[,\\s]+|[,\\s]+$", "");
        if (txt.isBlank()) return out;
        // Non-strict parsing; an address it rejects throws, and save() turns that into a warning.
        for (InternetAddress ia : InternetAddress.parse(txt, false)) {
            // Attendees already on the event are matched by address to keep their answer.
            CalEvent.Attendee prev = existing == null ? null : existing.attendee(ia.getAddress());
            // PARTSTAT conservé pour les participants déjà là, NEEDS-ACTION pour les nouveaux.
            out.add(new CalEvent.Attendee(ia.getAddress(), ia.getPersonal(),
                    prev != null ? prev.partstat : "NEEDS-ACTION"));
            AddressBook.add(ia.getPersonal(), ia.getAddress());
        }
        return out;
    }

    private void save() {
        // Works on a copy, so a failed validation leaves the existing event untouched and the
        // change test below can compare old and new values.
        CalEvent e = existing != null ? existing.copy() : new CalEvent();
        // Le rappel est enregistré même pour une invitation reçue.
        e.reminderMinutes = REMINDER_MINUTES[reminder.getSelectedIndex()];

        // A received invitation skips validation and sending: only its reminder is saved.
        if (!mine) {
            CalendarStore.get().put(e);
            dispose();
            return;
        }
        if (title.getText().isBlank()) {
            JOptionPane.showMessageDialog(this, "Donnez un titre au rendez-vous.",
                    "Calendrier", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Validation runs title first, then attendee addresses, then times; each failure shows a
        // warning and keeps the dialog open.
        List<CalEvent.Attendee> people;
        try {
            people = parseAttendees();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Adresse de participant invalide : " + ex.getMessage(),
                    "Calendrier", JOptionPane.WARNING_MESSAGE);
            return;
        }
        e.summary = title.getText().trim();
        e.location = location.getText().trim();
        e.description = description.getText().trim();
        e.allDay = allDay.isSelected();
        ZonedDateTime s = toZoned(start);
        ZonedDateTime en = toZoned(end);
        if (e.allDay) {
            e.start = s.toLocalDate().atStartOfDay(ZoneId.systemDefault());
            // An end date before the start date is clamped to the start date. Start 10 March and
            // end 12 March give 10 March 00:00 to 13 March 00:00.
            LocalDate last = en.toLocalDate().isBefore(s.toLocalDate()) ? s.toLocalDate() : en.toLocalDate();
            e.end = last.plusDays(1).atStartOfDay(ZoneId.systemDefault()); // fin exclusive
        } else {
            // Timed events need an end strictly after the start, so equal times are rejected.
            if (!en.isAfter(s)) {
                JOptionPane.showMessageDialog(this, "La fin doit être après le début.",
                        "Calendrier", JOptionPane.WARNING_MESSAGE);
                return;
            }
            e.start = s;
            e.end = en;
        }
        int r = repeat.getSelectedIndex();
        // An index at or past REPEAT_RULES.length is the custom item, so the copied rule stays.
        if (r < REPEAT_RULES.length) e.rrule = REPEAT_RULES[r];
        e.attendees.clear();
        e.attendees.addAll(people);
        Account a = (Account) account.getSelectedItem();
        e.accountId = a == null ? null : a.id;

        // Nothing is sent without attendees or a selected account; the event is then only stored.
        if (!people.isEmpty() && a != null) {
            // L'invitation ne part que si le rendez-vous a changé pour les participants.
            boolean changed = existing == null
                    || !Objects.equals(existing.summary, e.summary)
                    || !Objects.equals(existing.location, e.location)
                    || !existing.start.toInstant().equals(e.start.toInstant())
                    || !existing.end.toInstant().equals(e.end.toInstant())
                    || !Objects.equals(existing.rrule, e.rrule)
                    || existing.attendees.size() != people.size()
                    || people.stream().anyMatch(p -> existing.attendee(p.email) == null)
                    || !Objects.equals(existing.description, e.description);
            // Start and end are compared as instants, so a zone change alone is not a change. A
            // swapped attendee is caught by the new address even when the count is unchanged. A
            // reminder or account change alone sends nothing.
            if (changed) {
                if (existing != null) e.sequence++; // mise à jour d'un RDV déjà diffusé
                // A new event is sent with the sequence it was created with; only updates are
                // bumped.
                main.sendCalendar(a, Invitations.request(a, e),
                        existing == null ? "Invitation « " + e.summary + " » envoyée"
                                : "Mise à jour de « " + e.summary + " » envoyée");
            }
        }
        // Stored whether or not a message was sent.
        CalendarStore.get().put(e);
        dispose();
    }

    private void delete() {
        CalEvent e = existing;
        // The first branch covers an organizer with attendees and offers a cancellation, the next
        // a received invitation and offers a decline, and the last a personal event with a plain
        // confirm. Cancel or closing the prompt aborts; No removes without sending.
        if (mine && !e.attendees.isEmpty()) {
            int r = JOptionPane.showConfirmDialog(this, "Prévenir les participants de l'annulation ?",
                    "Supprimer la réunion", JOptionPane.YES_NO_CANCEL_OPTION);
            if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION) return;
            // The cancellation uses the event's recorded account; if it doesn't resolve, the event
            // is removed without notice.
            Account a = e.accountId == null ? null : AppConfig.get().account(e.accountId);
            if (r == JOptionPane.YES_OPTION && a != null) {
                // The cancellation is built from a copy with a bumped sequence; the stored event
                // is removed anyway.
                CalEvent c = e.copy();
                c.sequence++;
                main.sendCalendar(a, Invitations.cancel(a, c),
                        "Annulation de « " + e.summary + " » envoyée");
            }
        } else if (!mine) {
            int r = JOptionPane.showConfirmDialog(this, "Envoyer un refus à l'organisateur ?",
                    "Retirer du calendrier", JOptionPane.YES_NO_CANCEL_OPTION);
            if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION) return;
            // A decline falls back to the current account when the event records none.
            Account a = e.accountId == null ? main.currentAccount() : AppConfig.get().account(e.accountId);
            if (r == JOptionPane.YES_OPTION && a != null) {
                main.sendCalendar(a, Invitations.reply(a, e, "DECLINED"),
                        "Refus envoyé à " + e.organizerEmail);
            }
        } else if (JOptionPane.showConfirmDialog(this, "Supprimer « " + e.summary + " » ?",
                "Calendrier", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        CalendarStore.get().remove(e.uid);
        dispose();
    }
}
