/*
 * Converts between iCalendar text and CalEvent objects in both directions. parse unfolds
 * continuation lines and splits each line with Prop.of into name, parameters and value. It fills
 * one CalEvent per VEVENT, reading only METHOD outside events and only TRIGGER inside nested
 * components, and finish then supplies a missing start or end. write builds the calendar as a list
 * of lines, adds a single VTIMEZONE for the system zone when a recurring timed event is present,
 * and folds each line to 75 octets before joining with CRLF. The date, zone, duration and TEXT
 * helpers serve both directions, and the only shared state is the Windows zone table filled once
 * in the static block.
 */
package fr.selvavia.mail.calendar;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Lecture et écriture d'un sous-ensemble iCalendar (RFC 5545) : événements simples et récurrents
 * (RRULE), fuseaux (y compris les noms de fuseaux Windows), rappels (VALARM), méthodes
 * d'invitation (REQUEST/CANCEL/REPLY).
 *
 * Écriture : les dates-heures sont émises en UTC (suffixe Z), celles d'un événement récurrent
 * à l'heure locale du poste avec son fuseau (TZID et VTIMEZONE), les journées entières en DATE.
 */
public final class ICal {

    /** Résultat d'un parsing : la méthode du calendrier et les événements référencés. */
    public record Parsed(String method, List<CalEvent> events) {
        /** Premier événement (le cas courant). */
        public CalEvent first() { return events.isEmpty() ? null : events.get(0); }
    }

    /**
     * Patterns for the three ICS forms: UTC with a literal Z, local time (floating or with TZID),
     * and DATE, for example 20240315T093000Z, 20240315T093000 and 20240315.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Windows zone names in lowercase, matched by substring in zone(); insertion order matters
     * because the first key found inside the name wins.
     */
    private static final Map<String, String> WINDOWS_TZ = new LinkedHashMap<>();
    static {
        WINDOWS_TZ.put("romance standard time", "Europe/Paris");
        WINDOWS_TZ.put("w. europe standard time", "Europe/Berlin");
        WINDOWS_TZ.put("central europe standard time", "Europe/Budapest");
        WINDOWS_TZ.put("central european standard time", "Europe/Warsaw");
        WINDOWS_TZ.put("gmt standard time", "Europe/London");
        WINDOWS_TZ.put("greenwich standard time", "Atlantic/Reykjavik");
        WINDOWS_TZ.put("utc", "UTC");
        WINDOWS_TZ.put("e. europe standard time", "Europe/Chisinau");
        WINDOWS_TZ.put("fle standard time", "Europe/Kiev");
        WINDOWS_TZ.put("gtb standard time", "Europe/Bucharest");
        WINDOWS_TZ.put("morocco standard time", "Africa/Casablanca");
        WINDOWS_TZ.put("w. central africa standard time", "Africa/Lagos");
        WINDOWS_TZ.put("arabian standard time", "Asia/Dubai");
        WINDOWS_TZ.put("eastern standard time", "America/New_York");
        WINDOWS_TZ.put("central standard time", "America/Chicago");
        WINDOWS_TZ.put("mountain standard time", "America/Denver");
        WINDOWS_TZ.put("pacific standard time", "America/Los_Angeles");
        WINDOWS_TZ.put("china standard time", "Asia/Shanghai");
        WINDOWS_TZ.put("tokyo standard time", "Asia/Tokyo");
        WINDOWS_TZ.put("india standard time", "Asia/Kolkata");
    }

    private ICal() {}

    // ---------------------------------------------------------------- parsing

    public static Parsed parse(String text) {
        String method = null;
        var events = new ArrayList<CalEvent>();
        // A null input yields an empty result with no method instead of an exception.
        if (text == null) return new Parsed(null, events);

        // dépliage des lignes (RFC 5545 : une ligne pliée commence par un espace ou une tabulation)
        var lines = text.replace("\r\n", "\n").replace("\r", "\n").replaceAll("\n[ \t]", "");
        // The event being filled, null between VEVENTs, so VCALENDAR and VTIMEZONE contents are
        // ignored except METHOD.
        CalEvent ev = null;
        int depth = 0; // profondeur des sous-composants (VALARM…) dans le VEVENT courant
        for (var line : lines.split("\n")) {
            if (line.isBlank()) continue;
            // Lines without an unquoted colon give null and are skipped.
            var p = Prop.of(line);
            if (p == null) continue;

            if (p.name.equals("BEGIN")) {
                // Each BEGIN:VEVENT starts a fresh event; -1 marks no reminder, and the empty
                // organizer lets write() test it with isBlank().
                if (p.value.equalsIgnoreCase("VEVENT")) {
                    ev = new CalEvent(); ev.reminderMinutes = -1;
                    ev.organizerEmail = "";
                } else if (ev != null) depth++;
                continue;
            }
            if (p.name.equals("END")) {
                // Closing a VEVENT finalises it and resets depth; a nested END only lowers depth
                // while it is positive, so a stray END cannot make it negative.
                if (p.value.equalsIgnoreCase("VEVENT") && ev != null) {
                    finish(ev); events.add(ev); ev = null; depth = 0;
                } else if (ev != null && depth > 0) depth--;
                continue;
            }
            if (ev == null) {
                if (p.name.equals("METHOD")) method = p.value.trim().toUpperCase(Locale.ROOT);
                continue;
            }
            if (depth > 0) { // propriétés du VALARM : on retient le rappel le plus tôt
                if (p.name.equals("TRIGGER")) {
                    Integer m = triggerMinutes(p.value);
                    // Keeps the smallest minute count over all alarms: triggers of 30 and 10
                    // minutes leave 10, and the -1 start value accepts the first one.
                    if (m != null && (ev.reminderMinutes < 0 || m < ev.reminderMinutes)) ev.reminderMinutes = m;
                }
                continue;
            }
            switch (p.name) {
                case "UID" -> ev.uid = p.value.trim();
                case "SUMMARY" -> ev.summary = unescape(p.value);
                case "LOCATION" -> ev.location = unescape(p.value);
                case "DESCRIPTION" -> ev.description = unescape(p.value);
                case "STATUS" -> ev.status = p.value.trim().toUpperCase(Locale.ROOT);
                // A non-numeric SEQUENCE becomes 0 through parseInt.
                case "SEQUENCE" -> ev.sequence = parseInt(p.value);
                case "RRULE" -> ev.rrule = p.value.trim();
                case "DTSTART" -> {
                    // allDay follows DTSTART only; DTEND is read with the same date rules but does
                    // not change it.
                    ev.allDay = isDate(p);
                    ev.start = dateTime(p);
                }
                case "DTEND" -> ev.end = dateTime(p);
                // DURATION needs DTSTART earlier in the event; if it comes first, end stays null
                // and finish() later picks a default. Example: start 09:00 with PT1H30M gives end
                // 10:30.
                case "DURATION" -> ev.end = ev.start == null ? null : ev.start.plus(duration(p.value));
                case "EXDATE" -> {
                    for (var v : p.value.split(",")) {
                        // Each comma-separated value is parsed with the property's own parameters,
                        // so a TZID or VALUE=DATE applies to every listed date; unreadable values
                        // are dropped.
                        var d = dateTime(new Prop("EXDATE", p.params, v));
                        if (d != null) ev.exdates.add(d);
                    }
                }
                case "ORGANIZER" -> {
                    ev.organizerEmail = mailto(p.value);
                    // Parameter values keep their quotes from Prop.of, hence unquote on CN.
                    ev.organizerName = unquote(p.params.getOrDefault("CN", ""));
                }
                // PARTSTAT defaults to NEEDS-ACTION when absent and is uppercased either way.
                case "ATTENDEE" -> ev.attendees.add(new CalEvent.Attendee(
                        mailto(p.value),
                        unquote(p.params.getOrDefault("CN", "")),
                        p.params.getOrDefault("PARTSTAT", "NEEDS-ACTION").toUpperCase(Locale.ROOT)));
                case "X-RKMAIL-ACCOUNT" -> ev.accountId = p.value.trim();
                default -> { }
            }
        }
        return new Parsed(method, events);
    }

    /** Finalise un VEVENT : complète le début et la fin manquants, garantit une fin après le début en journée entière. */
    private static void finish(CalEvent ev) {
        // A missing start becomes the current moment in the system zone.
        if (ev.start == null) ev.start = ZonedDateTime.now();
        // Default length is one day for all-day events and one hour otherwise.
        if (ev.end == null) ev.end = ev.allDay ? ev.start.plusDays(1) : ev.start.plusHours(1);
        // An all-day DTEND equal to or before DTSTART, for example both 20240315, is pushed to the
        // day after the start.
        if (ev.allDay && !ev.end.isAfter(ev.start)) ev.end = ev.start.plusDays(1);
    }

    /**
     * One content line: uppercased name, parameters keyed by uppercased name with raw values, and
     * the raw value after the first unquoted colon.
     */
    private record Prop(String name, Map<String, String> params, String value) {
        static Prop of(String line) {
            int colon = -1;
            boolean quoted = false;
            // The first colon outside double quotes ends the head, so in
            // ATTENDEE;CN="A:B":mailto:x@y the value is mailto:x@y.
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                if (ch == '"') quoted = !quoted;
                else if (ch == ':' && !quoted) { colon = i; break; }
            }
            if (colon < 0) return null;
            var head = line.substring(0, colon);
            var value = line.substring(colon + 1);
            var parts = new ArrayList<String>();
            var cur = new StringBuilder();
            // Semicolons inside quotes stay in the parameter value; the quote characters
            // themselves are kept too.
            quoted = false;
            for (char ch : head.toCharArray()) {
                if (ch == '"') quoted = !quoted;
                if (ch == ';' && !quoted) { parts.add(cur.toString()); cur.setLength(0); }
                else cur.append(ch);
            }
            parts.add(cur.toString());
            var params = new LinkedHashMap<String, String>();
            // Part 0 is the name; a part with no '=' or starting with '=' is dropped, and a
            // repeated parameter keeps its last value.
            for (int i = 1; i < parts.size(); i++) {
                int eq = parts.get(i).indexOf('=');
                if (eq > 0) params.put(parts.get(i).substring(0, eq).toUpperCase(Locale.ROOT),
                        parts.get(i).substring(eq + 1));
            }
            return new Prop(parts.get(0).trim().toUpperCase(Locale.ROOT), params, value);
        }
    }

    private static boolean isDate(Prop p) {
        // VALUE=DATE or a bare 8-character value such as 20240315 counts as a date.
        return "DATE".equalsIgnoreCase(p.params.get("VALUE")) || p.value.trim().length() == 8;
    }

    /** Date/heure ICS (Z, locale ou DATE) en {@link ZonedDateTime}. */
    static ZonedDateTime dateTime(Prop p) {
        var v = p.value.trim();
        try {
            // Dates become midnight in the system zone; a Z value is UTC; otherwise TZID goes
            // through zone(), which gives the system zone when absent. Only the first 15
            // characters are read, so text after the seconds is ignored.
            if (v.length() == 8) return LocalDate.parse(v, DATE).atStartOfDay(ZoneId.systemDefault());
            if (v.endsWith("Z")) return LocalDateTime.parse(v.substring(0, 15), LOCAL).atZone(ZoneOffset.UTC);
            var zone = zone(p.params.get("TZID"));
            return LocalDateTime.parse(v.substring(0, 15), LOCAL).atZone(zone);
        } catch (Exception e) {
            return null; // date illisible
        }
    }

    /**
     * Parses a bare value with no parameters, so a local time is read in the system zone.
     */
    static ZonedDateTime parseDate(String value) { return dateTime(new Prop("DATE", Map.of(), value)); }

    /** Résout un TZID (IANA, « /fuseau », ou nom Windows) ; fuseau local à défaut. */
    static ZoneId zone(String tzid) {
        if (tzid == null || tzid.isBlank()) return ZoneId.systemDefault();
        var t = unquote(tzid).trim();
        try {
            // A leading slash, as in /Europe/Paris, is removed before trying the value as an IANA
            // id.
            return ZoneId.of(t.startsWith("/") ? t.substring(1) : t);
        } catch (Exception ignore) { /* pas un id IANA */ }
        // L'étiquette « (UTC+01:00) » d'un nom d'affichage Windows n'est pas le fuseau UTC : seules
        // les villes qui la suivent comptent.
        var low = t.toLowerCase(Locale.ROOT).replaceFirst("^\\(utc[+-][0-9:]+\\)", "");
        for (var e : WINDOWS_TZ.entrySet()) if (low.contains(e.getKey())) return ZoneId.of(e.getValue());
        // Display names matching no Windows key fall back to these cities: "(UTC+01:00) Brussels,
        // Copenhagen, Madrid, Paris" loses its label, matches no key, and gives Europe/Paris.
        if (low.contains("paris") || low.contains("brussels") || low.contains("madrid")
                || low.contains("amsterdam")) return ZoneId.of("Europe/Paris");
        // Unrecognised names end in the system zone rather than an exception.
        return ZoneId.systemDefault();
    }

    /** Durée ISO-8601 « PT1H30M », « P1D », signée (« -P1D ») ou en semaines. */
    static Duration duration(String v) {
        var s = v.trim();
        // The sign is removed so every branch parses an unsigned value, then reapplied at the end:
        // -P1D gives minus one day.
        boolean neg = s.startsWith("-");
        if (neg || s.startsWith("+")) s = s.substring(1);
        Duration d;
        try {
            // Weeks and plain days keep only the digits: P2W gives 14 days and P1D one day; any
            // parse failure falls back to one hour.
            if (s.contains("W")) d = Duration.ofDays(7L * Long.parseLong(s.replaceAll("[^0-9]", "")));
            else if (s.contains("T")) d = Duration.parse(s); // "P1DT2H" → autorisé par ISO-8601
            else d = Duration.ofDays(Long.parseLong(s.replaceAll("[^0-9]", "")));
        } catch (Exception e) { d = Duration.ofHours(1); }
        return neg ? d.negated() : d;
    }

    private static Integer triggerMinutes(String v) {
        // Only relative triggers, starting with - or P, are counted; an absolute value such as
        // 20240315T080000Z returns null.
        if (!v.trim().startsWith("-") && !v.trim().startsWith("P")) return null; // rappel absolu : ignoré
        var d = duration(v);
        // The sign is dropped, so -PT15M gives 15 and -P1D gives 1440.
        return (int) Math.abs(d.toMinutes());
    }

    private static String mailto(String v) {
        var s = v.trim();
        // The mailto: prefix is matched case-insensitively; other values are returned trimmed as
        // they are.
        return s.toLowerCase(Locale.ROOT).startsWith("mailto:") ? s.substring(7).trim() : s;
    }

    /**
     * Removes at most one double quote at each end; a null input gives an empty string.
     */
    private static String unquote(String s) { return s == null ? "" : s.replaceAll("^\"|\"$", ""); }

    /**
     * Any unparsable number gives 0.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** Dé-échappe un TEXT iCalendar (\n, \,, \;, \\). */
    static String unescape(String s) {
        var out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escaped n or N becomes a newline and any other escaped character is kept without
            // its backslash, so backslash-comma gives a comma; a lone trailing backslash is kept.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 'n' || n == 'N' ? '\n' : n);
            } else out.append(c);
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- écriture

    /**
     * Génère un VCALENDAR complet pour les événements donnés.
     *
     * @param method REQUEST / CANCEL / REPLY (ou null pour un export simple)
     * @param forStore true pour inclure X-RKMAIL-ACCOUNT
     */
    public static String write(String method, List<CalEvent> events, boolean forStore) {
        // Lines are collected unfolded and folded only at the end, so each fold sees the whole
        // content line.
        var out = new ArrayList<String>();
        out.add("BEGIN:VCALENDAR");
        out.add("PRODID:-//Acme//Acme Mail//FR");
        out.add("VERSION:2.0");
        out.add("CALSCALE:GREGORIAN");
        if (method != null) out.add("METHOD:" + method);
        // Une récurrence se déplie dans le fuseau de DTSTART : en UTC, ses occurrences perdraient
        // leur heure au changement d'heure.
        var zone = ZoneId.systemDefault();
        // The VTIMEZONE is emitted once, before the events, and only when some event will
        // reference it through TZID.
        if (events.stream().anyMatch(ICal::localTimes)) vtimezone(out, zone);
        // One DTSTAMP shared by every event written in this call.
        var stamp = UTC.format(ZonedDateTime.now(ZoneOffset.UTC));
        for (var e : events) {
            out.add("BEGIN:VEVENT");
            out.add("UID:" + e.uid);
            out.add("DTSTAMP:" + stamp);
            // A DATE end is exclusive, so a one-day event has start and end one day apart, as
            // finish() ensures when parsing.
            if (e.allDay) {
                out.add("DTSTART;VALUE=DATE:" + DATE.format(e.start.toLocalDate()));
                out.add("DTEND;VALUE=DATE:" + DATE.format(e.end.toLocalDate()));
            } else if (localTimes(e)) {
                // Converting to the same instant keeps the moment while expressing it in the zone
                // whose VTIMEZONE was written.
                out.add("DTSTART;TZID=" + zone.getId() + ":" + LOCAL.format(e.start.withZoneSameInstant(zone)));
                out.add("DTEND;TZID=" + zone.getId() + ":" + LOCAL.format(e.end.withZoneSameInstant(zone)));
            } else {
                out.add("DTSTART:" + UTC.format(e.start.withZoneSameInstant(ZoneOffset.UTC)));
                out.add("DTEND:" + UTC.format(e.end.withZoneSameInstant(ZoneOffset.UTC)));
            }
            out.add("SUMMARY:" + escape(e.summary));
            // Location, description and organizer email are tested with isBlank() and summary is
            // escaped directly, so none of them may be null.
            if (!e.location.isBlank()) out.add("LOCATION:" + escape(e.location));
            if (!e.description.isBlank()) out.add("DESCRIPTION:" + escape(e.description));
            if (!e.organizerEmail.isBlank())
                out.add("ORGANIZER" + cn(e.organizerName) + ":mailto:" + e.organizerEmail);
            // RSVP is requested in REQUEST and CANCEL messages but left out of a REPLY; PARTSTAT
            // is written as stored.
            for (var a : e.attendees) {
                out.add("ATTENDEE" + cn(a.name)
                        + ";ROLE=REQ-PARTICIPANT;PARTSTAT=" + a.partstat
                        + ("REPLY".equals(method) ? "" : ";RSVP=TRUE")
                        + ":mailto:" + a.email);
            }
            if (e.rrule != null && !e.rrule.isBlank()) out.add("RRULE:" + e.rrule);
            // All-day exclusions are DATEs, like DTSTART: a UTC time east of UTC reads back as the day before.
            for (var x : e.exdates)
                out.add(e.allDay ? "EXDATE;VALUE=DATE:" + DATE.format(x.toLocalDate())
                        : "EXDATE:" + UTC.format(x.withZoneSameInstant(ZoneOffset.UTC)));
            out.add("SEQUENCE:" + e.sequence);
            // A CANCEL always writes CANCELLED, whatever the event's own status.
            out.add("STATUS:" + ("CANCEL".equals(method) ? "CANCELLED" : e.status));
            if (forStore && e.accountId != null) out.add("X-RKMAIL-ACCOUNT:" + e.accountId);
            // An alarm is written only for a non-negative reminder and never in a REPLY or CANCEL,
            // and it always fires before the start.
            if (e.reminderMinutes >= 0 && !"REPLY".equals(method) && !"CANCEL".equals(method)) {
                out.add("BEGIN:VALARM");
                out.add("ACTION:DISPLAY");
                out.add("DESCRIPTION:" + escape(e.summary));
                out.add("TRIGGER:-PT" + e.reminderMinutes + "M");
                out.add("END:VALARM");
            }
            out.add("END:VEVENT");
        }
        out.add("END:VCALENDAR");
        var sb = new StringBuilder();
        // Each line, folded or not, ends with CRLF as RFC 5545 requires.
        for (var l : out) sb.append(fold(l)).append("\r\n");
        return sb.toString();
    }

    /**
     * Timed recurring events are the only ones written in local time with TZID.
     */
    private static boolean localTimes(CalEvent e) {
        return !e.allDay && e.rrule != null && !e.rrule.isBlank();
    }

    /** VTIMEZONE du fuseau (RFC 5545 : un par TZID), d'après ses règles de changement d'heure. */
    private static void vtimezone(List<String> out, ZoneId zone) {
        var rules = zone.getRules();
        out.add("BEGIN:VTIMEZONE");
        out.add("TZID:" + zone.getId());
        // A zone without transition rules gets a single STANDARD block with today's offset, for
        // example +0000 for UTC.
        if (rules.getTransitionRules().isEmpty()) { // pas de changement d'heure : un seul décalage
            var off = offset(rules.getOffset(Instant.now()));
            out.addAll(List.of("BEGIN:STANDARD", "DTSTART:19700101T000000", "TZOFFSETFROM:" + off,
                    "TZOFFSETTO:" + off, "END:STANDARD"));
        }
        for (var r : rules.getTransitionRules()) {
            // The 1970 transition gives the local wall time before the change, matching the 1970
            // start used for fixed zones.
            var t = r.createTransition(1970);
            // A rule whose resulting offset equals the standard offset is the return to standard
            // time.
            var kind = r.getOffsetAfter().equals(r.getStandardOffset()) ? "STANDARD" : "DAYLIGHT";
            // « Dimanche le 25 ou après » : BYDAY=SU et BYMONTHDAY=25 à 31 ; « dernier dimanche » : -1SU.
            int d = r.getDayOfMonthIndicator();
            var dow = r.getDayOfWeek() == null ? "" : r.getDayOfWeek().name().substring(0, 2);
            // Example: a rule on the Sunday on or after the 25th gives
            // BYDAY=SU;BYMONTHDAY=25,26,27,28,29,30,31, the range stopping at 31; a negative
            // indicator gives the last such weekday of the month.
            var by = dow.isEmpty() ? ";BYMONTHDAY=" + d : d < 0 ? ";BYDAY=-1" + dow
                    : ";BYDAY=" + dow + ";BYMONTHDAY=" + IntStream.range(d, Math.min(d + 7, 32))
                            .mapToObj(String::valueOf).collect(Collectors.joining(","));
            out.addAll(List.of("BEGIN:" + kind, "DTSTART:" + LOCAL.format(t.getDateTimeBefore()),
                    "TZOFFSETFROM:" + offset(t.getOffsetBefore()), "TZOFFSETTO:" + offset(t.getOffsetAfter()),
                    "RRULE:FREQ=YEARLY;BYMONTH=" + r.getMonth().getValue() + by, "END:" + kind));
        }
        out.add("END:VTIMEZONE");
    }

    private static String offset(ZoneOffset o) {
        int s = o.getTotalSeconds();
        // Total seconds become signed hours and minutes: -18000 gives -0500 and 19800 gives +0530.
        return String.format("%s%02d%02d", s < 0 ? "-" : "+", Math.abs(s) / 3600, Math.abs(s) / 60 % 60);
    }

    private static String cn(String name) {
        // Double quotes inside the name become apostrophes because a quoted parameter value cannot
        // contain them.
        return name == null || name.isBlank() ? "" : ";CN=\"" + name.replace("\"", "'") + "\"";
    }

    /** Échappe un TEXT iCalendar. */
    static String escape(String s) {
        // Backslashes are escaped first, otherwise the backslashes added before ; and , would be
        // doubled; CRLF is replaced before LF so it becomes a single backslash-n.
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    /** Plie une ligne à 75 octets (RFC 5545 — jamais au milieu d'un caractère UTF-8). */
    static String fold(String line) {
        byte[] b = line.getBytes(StandardCharsets.UTF_8);
        // Lines of 75 bytes or fewer are returned unchanged.
        if (b.length <= 75) return line;
        var out = new StringBuilder();
        int bytes = 0, limit = 75;
        // Walking by code point keeps surrogate pairs together, and n counts that code point's
        // UTF-8 bytes, so a multi-byte character moves whole to the next line.
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            String s = new String(Character.toChars(cp));
            int n = s.getBytes(StandardCharsets.UTF_8).length;
            if (bytes + n > limit) {
                out.append("\r\n ");
                // The leading space of a continuation counts toward its 75 bytes; an 80-byte ASCII
                // line becomes 75 characters, a break, then a space and the last 5.
                bytes = 1;
            }
            out.appendCodePoint(cp);
            bytes += n; i += s.length();
        }
        return out.toString();
    }
}
