/*
 * Builds a Swing banner for a mail that carries calendar data, and picks one of three layouts from
 * the iCalendar method. REPLY copies attendee answers into the stored meeting, and CANCEL offers
 * to delete the stored copy. Any other method offers Accept/Maybe/Decline for an invitation from
 * someone else, or an add button otherwise. The calendar store is shared state: buttons write to
 * it, and the showState runnable reads it back to refresh the status line. respond stores the
 * user's answer locally first, then asks the main frame to mail a reply to the organizer.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.calendar.CalEvent;
import fr.selvavia.mail.calendar.CalendarStore;
import fr.selvavia.mail.calendar.ICal;
import fr.selvavia.mail.calendar.Invitations;
import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.MailContent;
import fr.selvavia.mail.model.MailItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/** Bandeau affiché pour un courriel contenant une invitation de calendrier : accepter, refuser, ajouter, etc. */
final class InvitationBanner {

    private InvitationBanner() {
    }

    /** Retourne null si la lettre n'a rien d'un rendez-vous. */
    static JComponent create(MainFrame main, MailItem item, MailContent c) {
        // When the calendar part yields no event, create returns null, so callers must handle a
        // mail without a banner.
        ICal.Parsed parsed = ICal.parse(c.calendar);
        CalEvent ev = parsed.first();
        if (ev == null) return null;
        // A missing METHOD counts as PUBLISH, which falls through to the plain "Rendez-vous"
        // layout with an add button.
        String method = parsed.method() == null ? "PUBLISH" : parsed.method();
        CalendarStore store = CalendarStore.get();
        // stored is the copy already in the calendar under the same uid, or null; each branch uses
        // it to decide which actions to show.
        CalEvent stored = store.find(ev.uid);
        // The user's addresses decide whether a stored meeting belongs to the user and which
        // attendee holds the user's own answer.
        List<String> mine = main.myEmails();

        JPanel p = new JPanel(new BorderLayout(14, 4));
        // Bande d'accent selon le thème, mélangée au fond de panneau pour rester lisible en clair comme en sombre.
        Color accent = Theme.byName(AppConfig.get().theme).accentColor();
        // A 4-pixel accent stripe on the left, a 1-pixel line below, and inner padding around the
        // content.
        p.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 4, 1, 0, accent), new EmptyBorder(10, 14, 10, 14)));
        // Mixes 10% of the accent into the panel colour: white (255,255,255) with accent
        // (0,100,200) gives (230,240,250).
        p.setBackground(blend(UIManager.getColor("Panel.background"), accent, 0.10f));

        JLabel kind = new JLabel();
        kind.setFont(kind.getFont().deriveFont(Font.BOLD));
        kind.setForeground(accent);
        JLabel details = new JLabel();
        // A single space instead of empty text keeps the label's height before a status is set.
        JLabel status = new JLabel(" ");
        status.setForeground(UIManager.getColor("Label.disabledForeground"));

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(kind);
        text.add(Box.createVerticalStrut(3));
        text.add(details);
        text.add(Box.createVerticalStrut(3));
        text.add(status);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        actions.setOpaque(false);
        p.add(text, BorderLayout.CENTER);
        p.add(actions, BorderLayout.EAST);

        // The labels render HTML, so every value taken from the event is escaped before it is
        // inserted.
        String where = ev.location.isBlank() ? "" : "<br>Lieu : " + Ui.esc(ev.location);
        // The organizer's email stands in for a blank name; when both are blank, the "Organisé
        // par" line is left out.
        String organizer = ev.organizerName.isBlank() ? ev.organizerEmail : ev.organizerName;
        details.setText("<html><b>" + Ui.esc(ev.summary) + "</b><br>" + Ui.esc(Invitations.when(ev))
                + where + (organizer.isBlank() ? "" : "<br>Organisé par " + Ui.esc(organizer)) + "</html>");

        boolean cancel = "CANCEL".equals(method);
        boolean reply = "REPLY".equals(method);
        // For each attendee, the status line gets "label : status". When the stored meeting is the
        // user's own, any changed answer is copied into it and the store is saved once per changed
        // attendee.
        if (reply) {
            kind.setText("Réponse à votre invitation");
            // Une réponse met juste à jour la carte de participants de notre copie de la réunion.
            StringBuilder s = new StringBuilder();
            for (CalEvent.Attendee a : ev.attendees) {
                s.append(a.label()).append(" : ").append(CalEvent.partstatLabel(a.partstat)).append("  ");
                if (stored != null && stored.isMine(mine)) {
                    CalEvent.Attendee known = stored.attendee(a.email);
                    if (known != null && !known.partstat.equals(a.partstat)) {
                        known.partstat = a.partstat;
                        store.put(stored);
                    }
                }
            }
            status.setText(s.toString().trim());
            if (stored != null) {
                actions.add(button("Voir dans le calendrier", e -> CalendarWindow.openAt(main, day(stored))));
            }
            // The early return keeps the answer and add buttons below off reply banners.
            return p;
        }
        if (cancel) {
            kind.setText("Réunion annulée");
            status.setText(stored != null ? "Elle figure encore dans votre calendrier."
                    : "Elle n'est pas dans votre calendrier.");
            if (stored != null) {
                actions.add(button("Retirer de mon calendrier", e -> {
                    store.remove(ev.uid);
                    status.setText("Retirée de votre calendrier.");
                    // Emptying the buttons and then calling revalidate and repaint makes Swing lay
                    // out and redraw the now-empty panel.
                    actions.removeAll();
                    actions.revalidate();
                    actions.repaint();
                }));
            }
            return p;
        }

        // Ma propre invitation, envoyée : juste un rendez-vous.
        boolean request = "REQUEST".equals(method) && !ev.organizerEmail.equalsIgnoreCase(item.account.email);
        // A sequence above 0 marks a revised invitation.
        kind.setText(request ? (ev.sequence > 0 ? "Invitation mise à jour" : "Invitation à une réunion")
                : "Rendez-vous");

        // Conflits tout de suite, avant d'inscrire sans regarder.
        String conflicts = store.between(ev.start, ev.end, mine).stream()
                .filter(o -> !o.event().uid.equals(ev.uid))
                .map(o -> o.event().summary).distinct()
                .collect(Collectors.joining(", "));
        // showState reads the store again on each run, so the status follows answers and additions
        // made through the buttons.
        Runnable showState = () -> {
            CalEvent now = store.find(ev.uid);
            String st = now == null ? "Pas encore dans votre calendrier."
                    : "Dans votre calendrier · votre réponse : " + CalEvent.partstatLabel(now.myStatus(mine));
            status.setText(conflicts.isEmpty() ? st : st + "   ·   Conflit avec : " + conflicts);
        };
        showState.run();

        if (request) {
            actions.add(button("Accepter", e -> respond(main, item, ev, "ACCEPTED", status, showState)));
            actions.add(button("Peut-être", e -> respond(main, item, ev, "TENTATIVE", status, showState)));
            actions.add(button("Refuser", e -> respond(main, item, ev, "DECLINED", status, showState)));
        } else {
            actions.add(button("Ajouter au calendrier", e -> {
                // A copy tagged with the receiving account's id is stored, and the parsed event
                // stays untouched.
                CalEvent copy = ev.copy();
                copy.accountId = item.account.id;
                store.put(copy);
                showState.run();
            }));
        }
        actions.add(button("Calendrier", e -> CalendarWindow.openAt(main, day(ev))));
        return p;
    }

    /**
     * Stores a copy of the event with this account's attendee set to the given answer, adding the
     * attendee when absent. It then refreshes the status, and mails a reply only when the event
     * has an organizer address.
     */
    private static void respond(MainFrame main, MailItem item, CalEvent ev, String partstat,
                                JLabel status, Runnable showState) {
        CalEvent mine = ev.copy();
        mine.accountId = item.account.id;
        CalEvent.Attendee me = mine.attendee(item.account.email);
        if (me == null) {
            me = new CalEvent.Attendee(item.account.email, item.account.displayName, partstat);
            mine.attendees.add(me);
        }
        me.partstat = partstat;
        // The local answer is saved before any reply is sent, so it stands even when there is no
        // organizer to notify.
        CalendarStore.get().put(mine);
        showState.run();
        if (!ev.organizerEmail.isBlank()) {
            main.sendCalendar(item.account, Invitations.reply(item.account, ev, partstat),
                    CalEvent.partstatLabel(partstat) + " : réponse envoyée à " + ev.organizerEmail);
        }
    }

    private static LocalDate day(CalEvent e) {
        // The start is shifted to the system zone before the date is taken, so an event at 23:30
        // UTC opens on the next day for a user at UTC+2.
        return e.start.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
    }

    private static JButton button(String label, ActionListener al) {
        JButton b = new JButton(label);
        b.addActionListener(al);
        return b;
    }

    /**
     * Linear mix per channel: t = 0 gives a and t = 1 gives b. A missing UI colour for a counts as
     * white.
     */
    private static Color blend(Color a, Color b, float t) {
        if (a == null) a = Color.WHITE;
        return new Color(Math.round(a.getRed() * (1 - t) + b.getRed() * t),
                Math.round(a.getGreen() * (1 - t) + b.getGreen() * t),
                Math.round(a.getBlue() * (1 - t) + b.getBlue() * t));
    }
}
