package fr.selvavia.mail.calendar;

import fr.selvavia.mail.config.AppConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Agenda local (un seul fichier, {@code calendar.ics} dans le dossier de
 * configuration). Les événements sont stockés au format iCalendar
 * (réutilise {@link ICal}) ; la récurrence est dépliée à l'exécution pour
 * l'affichage et l'alarme.
 */
public final class CalendarStore
{

  /** Une occurrence datée d'un événement (pour affichage/rappel). */
  public record Occurrence(CalEvent event, ZonedDateTime start, ZonedDateTime end)
  {
  }

  private static final Path FILE =
      AppConfig.DIR.resolve("calendar.ics");
  private static CalendarStore instance;

  private final Map<String, CalEvent> events = new HashMap<>(); // uid → événement
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
  private final Set<String> reminded = new HashSet<>(); // clé uid|début d'occurrence déjà notifiée

  public static synchronized CalendarStore get()
  {
    if (instance == null)
    {
      instance = new CalendarStore();
      // Loading happens once, under the class lock, so concurrent first calls cannot read the file
      // twice.
      instance.load();
    }
    return instance;
  }

  private CalendarStore()
  {
  }

  private void load()
  {
    try
    {
      if (Files.exists(FILE))
        for (CalEvent e : ICal.parse(Files.readString(FILE, StandardCharsets.UTF_8)).events())
          events.put(e.uid, e);
    }
    catch (Exception e)
    {
      // L'agenda continue vide ; la copie garde les événements que le prochain enregistrement remplace.
      AppConfig.keepUnreadable(FILE, e);
    }
  }

  private void save()
  {
    try
    {
      Files.createDirectories(FILE.getParent());
      // Writing to a sibling file and then renaming means a crash mid-write leaves the previous
      // calendar.ics intact.
      Path tmp = FILE.resolveSibling("calendar.ics.tmp");
      Files.writeString(tmp, ICal.write(null, new ArrayList<>(events.values()), true),
          StandardCharsets.UTF_8);
      Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (Exception e)
    {
      System.err.println("Calendrier non enregistré : " + e);
    }
    // Listeners run even when saving failed, so the display follows the in-memory state.
    listeners.forEach(Runnable::run);
  }

  public void addListener(Runnable r) { listeners.add(r); }

  public void removeListener(Runnable r) { listeners.remove(r); }

  public CalEvent find(String uid) { return events.get(uid); }

  public void put(CalEvent e)
  {
    events.put(e.uid, e);
    save();
  }

  public void putAll(Collection<CalEvent> list)
  {
    for (CalEvent e : list)
      events.put(e.uid, e);
    save();
  }

  public void remove(String uid)
  {
    // Saving and notifying happen only when something was actually removed.
    if (events.remove(uid) != null)
      save();
  }

  public List<CalEvent> all()
  {
    return new ArrayList<>(events.values());
  }

  /**
   * Occurrences dont l'intervalle chevauche [from, to[. Les annulations
   * et les événements où l'on a décliné sont filtrés. Triées par début.
   */
  public List<Occurrence> between(ZonedDateTime from, ZonedDateTime to,
      Collection<String> myEmails)
  {
    List<Occurrence> out = new ArrayList<>();
    for (CalEvent e : events.values())
    {
      if (e.isCancelled())
        continue;
      // The organizer's own events always come out ACCEPTED, so only received invitations can be
      // filtered here.
      if ("DECLINED".equals(e.myStatus(myEmails)))
        continue;
      for (ZonedDateTime s : occurrences(e, from, to))
        out.add(new Occurrence(e, s, s.plus(e.duration())));
    }
    out.sort(Comparator.comparing(Occurrence::start));
    return out;
  }

  /**
   * Occurrences du créneau [now-1min, now+48h] (prolongé jusqu'au plus long
   * rappel) dont l'heure de rappel est atteinte depuis moins de 5 minutes et
   * pas encore notifiée.
   */
  public List<Occurrence> dueReminders(ZonedDateTime now, Collection<String> myEmails)
  {
    List<Occurrence> due = new ArrayList<>();
    // Un rappel « 1 semaine avant » vise une occurrence au-delà de 48 h.
    int ahead = 2 * 24 * 60;
    for (CalEvent e : events.values())
      ahead = Math.max(ahead, e.reminderMinutes + 1);
    // The window starts one minute back so an occurrence that has just begun is still included.
    for (Occurrence o : between(now.minusMinutes(1), now.plusMinutes(ahead), myEmails))
    {
      int m = o.event().reminderMinutes;
      if (m < 0)
        continue;
      ZonedDateTime at = o.start().minusMinutes(m);
      // Keying on uid plus the occurrence start in epoch seconds notifies each occurrence of a
      // recurring event separately, and only once per run, because the set is in memory.
      String key = o.event().uid + "|" + o.start().toEpochSecond();
      // Example: start 10:00 with a 15-minute reminder gives at = 9:45, so a reminder is due for
      // now in [9:45, 9:50[.
      if (!now.isBefore(at) && now.isBefore(at.plusMinutes(5))
          && reminded.add(key))
        due.add(o);
    }
    return due;
  }

  /**
   * Déplie la récurrence sur la fenêtre indiquée. Garde-fous : 5000
   * itérations max, + la condition d'arrêt (COUNT/UNTIL).
   */
  public static List<ZonedDateTime> occurrences(CalEvent e, ZonedDateTime from,
      ZonedDateTime to)
  {
    List<ZonedDateTime> out = new ArrayList<>();
    Duration len = e.duration();
    if (e.rrule == null || e.rrule.isBlank())
    {
      if (e.start.isBefore(to) && e.start.plus(len).isAfter(from))
        out.add(e.start);
      return out;
    }
    Map<String, String> r = new HashMap<>();
    for (String part : e.rrule.split(";"))
    {
      int eq = part.indexOf('=');
      if (eq > 0)
        r.put(part.substring(0, eq).toUpperCase(Locale.ROOT),
            part.substring(eq + 1).toUpperCase(Locale.ROOT));
    }
    String freq = r.getOrDefault("FREQ", "WEEKLY");
    // An INTERVAL of zero or below is clamped to 1; otherwise every iteration would produce the
    // same date.
    int interval = Math.max(1, intOf(r.get("INTERVAL"), 1));
    int count = intOf(r.get("COUNT"), Integer.MAX_VALUE);
    ZonedDateTime until = r.containsKey("UNTIL") ? ICal.parseDate(r.get("UNTIL")) : null;
    // BYDAY (semaines seulement, le cas courant) : jours de la semaine
    List<DayOfWeek> byDay = new ArrayList<>();
    if (r.containsKey("BYDAY"))
      for (String d : r.get("BYDAY").split(","))
      {
        // Numeric prefixes such as "2MO" are stripped to the weekday, so ordinal BYDAY is treated
        // as every such weekday.
        DayOfWeek dw = day(d.replaceAll("[^A-Z]", ""));
        if (dw != null)
          byDay.add(dw);
      }

    // Expanded in the system zone: after a save and reload e.start is in UTC, where "Monday 10:00
    // Paris" would drift by an hour across a DST change, and 00:30 would fall on Sunday.
    ZonedDateTime start = e.start.withZoneSameInstant(ZoneId.systemDefault());
    int produced = 0;
    // The 5000 cap bounds the work when there is no COUNT or UNTIL and the window is far from the
    // start.
    for (int n = 0; n < 5000 && produced < count; n++)
    {
      List<ZonedDateTime> candidates = new ArrayList<>();
      switch (freq)
      {
        case "DAILY" -> candidates.add(start.plusDays((long) n * interval));
        case "MONTHLY" -> candidates.add(start.plusMonths((long) n * interval));
        case "YEARLY" -> candidates.add(start.plusYears((long) n * interval));
        default ->
        {
          ZonedDateTime week = start.with(TemporalAdjusters
              .previousOrSame(DayOfWeek.MONDAY)).plusWeeks((long) n * interval);
          if (byDay.isEmpty())
            candidates.add(start.plusWeeks((long) n * interval));
          else
            for (DayOfWeek d : byDay)
            {
              ZonedDateTime c = week.plusDays(d.getValue() - 1L);
              // Days of the first week that fall before the start are skipped; for example, a
              // Wednesday start with BYDAY=MO,WE begins on that Wednesday.
              if (!c.isBefore(start))
                candidates.add(c);
            }
          // Sorting keeps COUNT and the stop test in time order even when BYDAY is listed
          // unordered.
          candidates.sort(Comparator.naturalOrder());
        }
      }
      boolean past = false;
      for (ZonedDateTime c : candidates)
      {
        if (produced >= count)
          break;
        // Candidates are ascending, so the first one past UNTIL or at or beyond the window end
        // stops the whole expansion.
        if (until != null && c.isAfter(until) || !c.isBefore(to))
        {
          past = true;
          break;
        }
        // Excluded and pre-window occurrences still consume COUNT, as RRULE counting requires, so
        // the counter is advanced before both filters.
        produced++;
        if (isExcluded(e, c))
          continue;
        if (c.plus(len).isAfter(from))
          out.add(c);
      }
      if (past)
        break;
    }
    return out;
  }

  private static boolean isExcluded(CalEvent e, ZonedDateTime c)
  {
    for (ZonedDateTime x : e.exdates)
      if (e.allDay ? x.toLocalDate().equals(c.toLocalDate())
          : x.toInstant().truncatedTo(ChronoUnit.MINUTES)
          .equals(c.toInstant().truncatedTo(ChronoUnit.MINUTES)))
        return true;
    return false;
  }

  private static DayOfWeek day(String d)
  {
    return switch (d)
    {
      case "MO" -> DayOfWeek.MONDAY;
      case "TU" -> DayOfWeek.TUESDAY;
      case "WE" -> DayOfWeek.WEDNESDAY;
      case "TH" -> DayOfWeek.THURSDAY;
      case "FR" -> DayOfWeek.FRIDAY;
      case "SA" -> DayOfWeek.SATURDAY;
      case "SU" -> DayOfWeek.SUNDAY;
      default -> null;
    };
  }

  private static int intOf(String s, int def)
  {
    try
    {
      return s == null ? def : Integer.parseInt(s.trim());
    }
    catch (Exception e)
    {
      return def;
    }
  }
}
