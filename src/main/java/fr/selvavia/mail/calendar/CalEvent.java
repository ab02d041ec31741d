/*
 * Holds one calendar event as public mutable fields: times, organizer, attendees with their reply,
 * status, reminder, recurrence rule and excluded dates. Helpers derive its length, find an
 * attendee by email ignoring case, and work out from the user's own addresses whether the event is
 * theirs and what they replied. copy() builds a separate event whose attendee objects and lists
 * are new, so edits to one do not reach the other.
 */
package fr.selvavia.mail.calendar;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Un événement de l'agenda.
 *
 * Récurrence : sous-ensemble RRULE courant — FREQ=DAILY|WEEKLY|MONTHLY|
 * YEARLY avec INTERVAL, COUNT, UNTIL et BYDAY (semaines).
 */
public class CalEvent
{

  /** Un invité, avec sa réponse (ACCEPTED/DECLINED/TENTATIVE/NEEDS-ACTION). */
  public static class Attendee
  {
    public String email = "";
    public String name = "";
    public String partstat = "NEEDS-ACTION";

    public Attendee()
    {
    }

    public Attendee(String email, String name, String partstat)
    {
      // A null email becomes "" and is trimmed, so case-insensitive lookups in attendee() compare
      // clean addresses; partstat is kept as given, even null.
      this.email = email == null ? "" : email.trim();
      this.name = name == null ? "" : name;
      this.partstat = partstat;
    }

    public String label()
    {
      return name.isBlank() ? email : name;
    }

    Attendee copy()
    {
      return new Attendee(email, name, partstat);
    }
  }

  /**
   * Each new event gets a random unique id with a fixed suffix; copy() then overwrites it with the
   * source's id.
   */
  public String uid = UUID.randomUUID() + "@rkmail";
  public String summary = "";
  public String location = "";
  public String description = "";
  public ZonedDateTime start;
  public ZonedDateTime end;
  public boolean allDay;

  public String organizerEmail = "";
  public String organizerName = "";
  public final List<Attendee> attendees = new ArrayList<>();

  public String status = "CONFIRMED"; // CONFIRMED | TENTATIVE | CANCELLED
  public int sequence;
  public int reminderMinutes = 15; // négatif = pas de rappel

  /** Compte associé à l'événement. */
  public String accountId;

  // --- Récurrence ---
  /** Chaîne RRULE (ex. "FREQ=WEEKLY;BYDAY=MO,WE"), ou null. */
  public String rrule;
  /** Occurrences exclues (EXDATE). */
  public final List<ZonedDateTime> exdates = new ArrayList<>();

  public Duration duration()
  {
    // If either bound is missing the length defaults to one hour, e.g. start 10:00 with no end
    // counts as 10:00–11:00.
    return start != null && end != null
        ? Duration.between(start, end) : Duration.ofHours(1);
  }

  public Attendee attendee(String email)
  {
    // Returns the first attendee whose address matches ignoring case, or null if none does.
    for (Attendee a : attendees)
      if (a.email.equalsIgnoreCase(email))
        return a;
    return null;
  }

  /** Suis-je l'organisateur ? (sinon c'est une invitation reçue) */
  public boolean isMine(Collection<String> myEmails)
  {
    // A blank organizer means the event was created locally, so it counts as the user's own.
    if (organizerEmail.isBlank())
      return true;
    for (String e : myEmails)
      if (e.equalsIgnoreCase(organizerEmail))
        return true;
    return false;
  }

  /** Ma réponse courante (pour les invitations reçues). */
  public String myStatus(Collection<String> myEmails)
  {
    // The organizer is always considered to have accepted; otherwise the first of my addresses, in
    // the collection's order, that is invited decides the reply.
    if (isMine(myEmails))
      return "ACCEPTED";
    for (String e : myEmails)
    {
      Attendee a = attendee(e);
      if (a != null)
        return a.partstat;
    }
    return "NEEDS-ACTION";
  }

  public boolean isCancelled()
  {
    return "CANCELLED".equalsIgnoreCase(status);
  }

  public CalEvent copy()
  {
    CalEvent c = new CalEvent();
    c.uid = uid;
    c.summary = summary;
    c.location = location;
    c.description = description;
    c.start = start;
    c.end = end;
    c.allDay = allDay;
    c.organizerEmail = organizerEmail;
    c.organizerName = organizerName;
    // Attendees are copied one by one so changing a reply on the copy leaves the original
    // untouched.
    for (Attendee a : attendees)
      c.attendees.add(a.copy());
    c.status = status;
    c.sequence = sequence;
    c.reminderMinutes = reminderMinutes;
    c.accountId = accountId;
    c.rrule = rrule;
    c.exdates.addAll(exdates);
    return c;
  }

  public static String partstatLabel(String p)
  {
    // Null and any letter case are accepted; unknown codes, NEEDS-ACTION included, fall back to
    // the pending label.
    return switch (p == null ? "" : p.toUpperCase(Locale.ROOT))
    {
      case "ACCEPTED" -> "Accepté";
      case "DECLINED" -> "Refusé";
      case "TENTATIVE" -> "Peut-être";
      case "DELEGATED" -> "Délégué";
      default -> "En attente";
    };
  }
}
