package fr.selvavia.mail.calendar;

import fr.selvavia.mail.model.Account;
import fr.selvavia.mail.service.MessageBuilder;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Invitations par courrier électronique (iTIP — RFC 5546) : corps HTML lisible accompagné
 * du calendrier iCalendar correspondant.
 */
public final class Invitations {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH);
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    private Invitations() {}

    /** Date et plage horaires lisibles (fuseau du poste), pour un affichage utilisateur. */
    public static String when(CalEvent e, ZonedDateTime start) {
        var s = start.withZoneSameInstant(ZoneId.systemDefault());
        // The end is start plus the event's duration, so a recurrence occurrence passed as start
        // keeps the event's length.
        var end = s.plus(e.duration());
        if (e.allDay) {
            // The day count uses the event's own start and end, not the start passed in, and is at
            // least 1. Calendar days are counted, so a DST change inside the event does not shorten
            // it. For example, Monday to Wednesday exclusive gives "(2 jours)".
            long days = Math.max(1, ChronoUnit.DAYS.between(e.start.toLocalDate(), e.end.toLocalDate()));
            return DAY.format(s) + (days > 1 ? " (" + days + " jours)" : ", journée entière");
        }
        if (s.toLocalDate().equals(end.toLocalDate()))
            return DAY.format(s) + ", " + HOUR.format(s) + " à " + HOUR.format(end);
        return DAY.format(s) + " " + HOUR.format(s) + " au " + DAY.format(end) + " " + HOUR.format(end);
    }

    /** Variante par défaut : première occurrence. */
    public static String when(CalEvent e) { return when(e, e.start); }

    private static String esc(String s) {
        // Only &, < and > are escaped, which is enough because the output is placed in element
        // text and never in attributes.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String card(CalEvent e, String intro) {
        var h = new StringBuilder();
        if (intro != null) h.append("<p>").append(esc(intro)).append("</p>");
        h.append("<p><b>").append(esc(e.summary)).append("</b><br>")
         .append(esc(when(e)));
        if (!e.location.isBlank()) h.append("<br>Lieu : ").append(esc(e.location));
        h.append("</p>");
        if (!e.attendees.isEmpty())
            h.append("<p>Participants : ")
             .append(esc(e.attendees.stream().map(CalEvent.Attendee::label).collect(Collectors.joining(", "))))
             .append("</p>");
        if (!e.description.isBlank())
            h.append("<p>").append(esc(e.description).replace("\n", "<br>")).append("</p>");
        return h.toString();
    }

    private static MessageBuilder base(String to, String subject, String html, String method, CalEvent ics) {
        var b = new MessageBuilder();
        b.to = to;
        b.subject = subject;
        b.bodyHtml = html;
        b.calendarMethod = method;
        // forStore is false, so X-RKMAIL-ACCOUNT is never sent in a message.
        b.calendarIcs = ICal.write(method, List.of(ics), false);
        return b;
    }

    private static String recipients(CalEvent e) {
        // Attendees with a blank address are skipped. With no attendees the result is an empty
        // string.
        return e.attendees.stream().map(a -> a.email).filter(s -> !s.isBlank())
                .collect(Collectors.joining(", "));
    }

    /** Invitation : l'organisateur envoie REQUEST à tous les participants. */
    public static MessageBuilder request(Account a, CalEvent e) {
        // This sets the organizer on the caller's event itself, not on a copy.
        e.organizerEmail = a.email;
        e.organizerName = a.displayName == null ? "" : a.displayName;
        // A SEQUENCE above 0 marks a re-sent invitation.
        String prefix = e.sequence > 0 ? "Mise à jour : " : "Invitation : ";
        return base(recipients(e), prefix + e.summary, card(e, null), "REQUEST", e);
    }

    /** Annulation : copie au statut CANCELLED, méthode CANCEL. */
    public static MessageBuilder cancel(Account a, CalEvent e) {
        // The caller's event is left unchanged. Only the copy is marked CANCELLED.
        var c = e.copy();
        c.status = "CANCELLED";
        c.organizerEmail = a.email;
        return base(recipients(c), "Annulé : " + c.summary,
                card(c, "Cette réunion est annulée."), "CANCEL", c);
    }

    /** Réponse du participant à l'organisateur (ACCEPTED / TENTATIVE / DECLINED). */
    public static MessageBuilder reply(Account a, CalEvent e, String partstat) {
        var r = e.copy();
        // An iTIP REPLY lists only the responding attendee.
        r.attendees.clear();
        r.attendees.add(new CalEvent.Attendee(a.email, a.displayName, partstat));
        String verb = switch (partstat) {
            case "ACCEPTED" -> "Accepté";
            case "DECLINED" -> "Refusé";
            // Any status other than ACCEPTED or DECLINED is shown as "Provisoire".
            default -> "Provisoire";
        };
        String who = a.displayName == null || a.displayName.isBlank() ? a.email : a.displayName;
        // The subject and the card use the original event, while the attached calendar uses the
        // reduced copy.
        return base(e.organizerEmail, verb + " : " + e.summary,
                card(e, who + " a répondu : " + CalEvent.partstatLabel(partstat) + "."), "REPLY", r);
    }
}
