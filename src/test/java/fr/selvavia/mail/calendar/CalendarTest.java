/*
 * Checks calendar behaviour with the JVM default zone forced to Paris for the whole class. It
 * covers recurrence expansion by CalendarStore.occurrences, the .ics write and parse round trip
 * through ICal, reading a Windows zone label, setting aside an unreadable calendar file, and the
 * date text built by Invitations.when. Small helpers build events, Paris times and a 2024 window.
 * paris() must run before any test, and restore() puts the saved zone back so later test classes
 * see the machine's own default.
 */
package fr.selvavia.mail.calendar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.selvavia.mail.config.AppConfig;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Récurrences, fichiers .ics et dates lisibles, sur un poste réglé à l'heure de Paris. */
class CalendarTest {

    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    private static TimeZone saved;

    @BeforeAll
    static void paris() {
        // Saved before the change so restore() can put back the machine's default zone.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(PARIS));
    }

    @AfterAll
    static void restore() {
        TimeZone.setDefault(saved);
    }

    private static CalEvent event(ZonedDateTime start, int minutes, String rrule) {
        CalEvent e = new CalEvent();
        e.summary = "Réunion";
        e.start = start;
        e.end = start.plusMinutes(minutes);
        e.rrule = rrule;
        return e;
    }

    private static ZonedDateTime at(int y, int m, int d, int h, int min) {
        return ZonedDateTime.of(y, m, d, h, min, 0, 0, PARIS);
    }

    /**
     * The window runs from 1 January 2024 to 1 January 2025, wide enough that COUNT or UNTIL ends
     * each series below, not the window.
     */
    private static List<ZonedDateTime> in2024(CalEvent e) {
        return CalendarStore.occurrences(e, at(2024, 1, 1, 0, 0), at(2025, 1, 1, 0, 0));
    }

    /** Comme le programme : écrit dans le store puis relu. */
    private static CalEvent reloaded(CalEvent e) {
        // Takes the first event of the parsed text, so the event must survive both ICal.write and
        // ICal.parse.
        return ICal.parse(ICal.write(null, List.of(e), true)).first();
    }

    @Test
    void recurrencesFollowFrequencyCountUntilAndExclusions() {
        assertEquals(List.of(at(2024, 3, 4, 9, 0), at(2024, 3, 5, 9, 0), at(2024, 3, 6, 9, 0)),
                in2024(event(at(2024, 3, 4, 9, 0), 30, "FREQ=DAILY;COUNT=3")));

        // 6 March 2024 is a Wednesday, so the series is the start itself, Monday 11, Wednesday 13
        // and Monday 18; COUNT=4 stops there.
        List<ZonedDateTime> weekly = in2024(event(at(2024, 3, 6, 9, 0), 30, "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4"));
        assertEquals(List.of(at(2024, 3, 6, 9, 0), at(2024, 3, 11, 9, 0), at(2024, 3, 13, 9, 0), at(2024, 3, 18, 9, 0)), weekly);

        // UNTIL is midnight UTC on 15 April, earlier than 14:00 that day, so April's occurrence is
        // left out and three remain.
        List<ZonedDateTime> monthly = in2024(event(at(2024, 1, 15, 14, 0), 60, "FREQ=MONTHLY;UNTIL=20240415T000000Z"));
        assertEquals(List.of(at(2024, 1, 15, 14, 0), at(2024, 2, 15, 14, 0), at(2024, 3, 15, 14, 0)), monthly);

        CalEvent daily = event(at(2024, 3, 4, 9, 0), 30, "FREQ=DAILY;COUNT=3");
        daily.exdates.add(at(2024, 3, 5, 9, 0));
        // COUNT=3 yields 4, 5 and 6 March; dropping the excluded 5 March does not add a 7 March.
        assertEquals(List.of(at(2024, 3, 4, 9, 0), at(2024, 3, 6, 9, 0)), in2024(daily), "l'exclusion compte dans COUNT");

        // With no rrule the event yields only its own start.
        assertEquals(List.of(at(2024, 3, 4, 9, 0)), in2024(event(at(2024, 3, 4, 9, 0), 30, null)));
    }

    @Test
    void aWeeklyParisMeetingKeepsItsHourAndDayAfterASaveAndReload() {
        // 8 January 2024 is a Monday in winter time, UTC+1; the text must carry a Paris VTIMEZONE
        // and a DTSTART in local time with its TZID.
        String ics = ICal.write("REQUEST", List.of(event(at(2024, 1, 8, 10, 0), 60, "FREQ=WEEKLY")), false);
        assertTrue(ics.contains("BEGIN:VTIMEZONE\r\nTZID:Europe/Paris\r\n")
                && ics.contains("DTSTART;TZID=Europe/Paris:20240108T100000"), ics);
        CalEvent tenOClock = ICal.parse(ics).first();
        // Un autre client déplie la récurrence dans le fuseau de son DTSTART.
        assertEquals(LocalTime.of(10, 0), tenOClock.start.plusWeeks(12).toLocalTime(), "heure d'été, fuseau écrit");
        // Twelve weeks after 8 January is Monday 1 April, after the switch to summer time; a fixed
        // +01:00 offset would give 11:00 local, so exactly one occurrence at 10:00 Paris time is
        // expected.
        List<ZonedDateTime> april = CalendarStore.occurrences(tenOClock, at(2024, 4, 1, 0, 0), at(2024, 4, 8, 0, 0));
        assertEquals(1, april.size());
        assertEquals(LocalTime.of(10, 0), april.get(0).withZoneSameInstant(PARIS).toLocalTime(), "heure d'été");

        // 00:30 in Paris in winter is 23:30 UTC on the Sunday before, so the reloaded series is
        // checked to stay on Mondays in Paris across the March change.
        CalEvent halfPastMidnight = reloaded(event(at(2024, 1, 8, 0, 30), 30, "FREQ=WEEKLY"));
        for (ZonedDateTime z : CalendarStore.occurrences(halfPastMidnight, at(2024, 3, 1, 0, 0), at(2024, 5, 1, 0, 0)))
            assertEquals(DayOfWeek.MONDAY, z.withZoneSameInstant(PARIS).getDayOfWeek(), z.toString());
    }

    @Test
    void anEventSurvivesTheIcsRoundTrip() {
        CalEvent e = event(at(2024, 6, 3, 10, 0), 45, "FREQ=WEEKLY;BYDAY=MO");
        // Comma, semicolon and newline are characters iCalendar text must escape; the summary must
        // come back unchanged.
        e.summary = "Budget, bilan; suite\nligne deux";
        e.location = "Salle 2";
        e.organizerEmail = "alice@example.org";
        e.attendees.add(new CalEvent.Attendee("bob@example.org", "Bob Durand", "ACCEPTED"));
        e.reminderMinutes = 30;
        e.exdates.add(at(2024, 6, 10, 10, 0));
        CalEvent back = reloaded(e);
        assertEquals(e.uid, back.uid);
        assertEquals(e.summary, back.summary);
        assertEquals(e.start.toInstant(), back.start.toInstant());
        assertEquals(e.end.toInstant(), back.end.toInstant());
        assertEquals("bob@example.org", back.attendees.get(0).email);
        assertEquals("ACCEPTED", back.attendees.get(0).partstat);
        assertEquals("Bob Durand", back.attendees.get(0).name);
        assertEquals(30, back.reminderMinutes);
        assertEquals(e.exdates.get(0).toInstant(), back.exdates.get(0).toInstant());

        CalEvent allDay = new CalEvent();
        allDay.allDay = true;
        // All-day event: starts at Paris midnight, lasts one day, repeats three days with 4 June
        // excluded.
        allDay.start = LocalDate.of(2024, 6, 3).atStartOfDay(PARIS);
        allDay.end = allDay.start.plusDays(1);
        allDay.rrule = "FREQ=DAILY;COUNT=3";
        allDay.exdates.add(LocalDate.of(2024, 6, 4).atStartOfDay(PARIS));
        String ics = ICal.write(null, List.of(allDay), true);
        // The excluded day must be written as a plain date value, with no time or zone.
        assertTrue(ics.contains("EXDATE;VALUE=DATE:20240604"), ics);
        List<ZonedDateTime> days = in2024(ICal.parse(ics).first());
        // Occurrences are compared as Paris dates, so only 3 and 5 June must remain.
        assertEquals(List.of(LocalDate.of(2024, 6, 3), LocalDate.of(2024, 6, 5)),
                days.stream().map(z -> z.withZoneSameInstant(PARIS).toLocalDate()).toList());
    }

    @Test
    void aWindowsZoneNameIsReadByItsCitiesNotByItsUtcLabel() {
        // A quoted Windows display label as TZID; the expected instant is 10:00 Paris time, UTC+1
        // in January.
        CalEvent e = ICal.parse("BEGIN:VEVENT\r\nDTSTART;TZID=\"(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna\""
                + ":20240115T100000\r\nEND:VEVENT\r\n").first();
        assertEquals(at(2024, 1, 15, 10, 0).toInstant(), e.start.toInstant());
    }

    @Test
    void anUnreadableCalendarIsKeptBesideTheFileTheNextSaveWrites() throws Exception {
        // ISO-8859-1 bytes of a calendar that is cut off with no closing lines, a file the store
        // is expected to reject.
        byte[] latin1 = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Fête d'été\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.createDirectories(AppConfig.DIR);
        // Removes a copy left by an earlier run so the final comparison sees only this run's
        // bytes.
        Files.deleteIfExists(AppConfig.DIR.resolve("calendar.ics.illisible"));
        Files.write(AppConfig.DIR.resolve("calendar.ics"), latin1);
        // Comme au lancement suivant : l'agenda relit son fichier.
        Field instance = CalendarStore.class.getDeclaredField("instance");
        // Must happen before CalendarStore.get(), else an instance loaded earlier in the run is
        // reused and the file is never read.
        instance.setAccessible(true);
        instance.set(null, null);
        CalEvent e = event(at(2024, 3, 4, 9, 0), 30, null);
        // The put and remove are the next saves; afterwards the original bytes must sit unchanged
        // in calendar.ics.illisible.
        CalendarStore.get().put(e);
        CalendarStore.get().remove(e.uid);
        assertArrayEquals(latin1, Files.readAllBytes(AppConfig.DIR.resolve("calendar.ics.illisible")));
    }

    @Test
    void anAllDayEventOverTheSpringChangeCountsItsCalendarDays() {
        CalEvent e = new CalEvent();
        e.allDay = true;
        // 30 March to 1 April spans the night when Paris skips an hour, so the span is 47 hours;
        // the text must still say 2 days, counted by dates.
        e.start = LocalDate.of(2024, 3, 30).atStartOfDay(PARIS);
        e.end = LocalDate.of(2024, 4, 1).atStartOfDay(PARIS);
        assertEquals("samedi 30 mars 2024 (2 jours)", Invitations.when(e));
        // An end on the next midnight is one day and reads as a whole day.
        e.end = LocalDate.of(2024, 3, 31).atStartOfDay(PARIS);
        assertEquals("samedi 30 mars 2024, journée entière", Invitations.when(e));
        // 90 minutes from 09:00 is shown as 09:00 to 10:30 on the same date.
        CalEvent meeting = event(at(2024, 3, 30, 9, 0), 90, null);
        assertEquals("samedi 30 mars 2024, 09:00 à 10:30", Invitations.when(meeting));
    }
}
