/*
 * Builds a Swing side panel with a clickable month grid, a highlighted banner for the next
 * appointment, and a list of appointments for the selected day and the seven days after it. Two
 * fields drive the display: selected and shownMonth. The header buttons, the month label and the
 * grid's mouse handler change these fields and then call refresh. refresh rewrites the labels,
 * repaints the grid and rebuilds the list. refresh also runs from a store listener and from a
 * one-minute Swing timer, and it hops onto the event dispatch thread when called from another
 * thread. The inner grid reads the same fields and queries the store on every paint to mark busy
 * days.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.calendar.CalEvent;
import fr.selvavia.mail.calendar.CalendarStore;
import fr.selvavia.mail.calendar.Invitations;
import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/** Panneau latéral : mini-mois cliquable + liste des rendez-vous du jour sélectionné. */
class AgendaPanel extends JPanel {

    /**
     * French month and day names come out in lowercase from these patterns, so cap is applied
     * wherever the text begins a label.
     */
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH);
    private static final DateTimeFormatter SHORT_DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH);
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * The owning frame serves as parent and owner of every EventDialog, and it supplies the user's
     * addresses for each store query.
     */
    private final MainFrame main;
    /**
     * Shared store instance; the constructor registers refresh as its listener, so any change to
     * the store rebuilds this panel.
     */
    private final CalendarStore store = CalendarStore.get();
    private final MiniMonth month = new MiniMonth();
    private final JLabel monthLabel = new JLabel();
    private final JLabel nextLabel = new JLabel();
    private final JPanel list = new JPanel();
    /**
     * The day whose appointments are listed and which the grid marks with a filled disc; starts as
     * today.
     */
    private LocalDate selected = LocalDate.now();
    /**
     * Always holds the first day of the displayed month: every assignment uses withDayOfMonth(1)
     * or adds or subtracts whole months from a first, and the grid layout starts from it.
     */
    private LocalDate shownMonth = LocalDate.now().withDayOfMonth(1);
    private final Timer clock;

    AgendaPanel(MainFrame main) {
        super(new BorderLayout());
        this.main = main;
        // Only a one-pixel left edge is drawn, separating the panel from the content beside it.
        setBorder(new MatteBorder(0, 1, 0, 0, UIManager.getColor("Component.borderColor")));
        setMinimumSize(new Dimension(200, 100));

        // En-tête
        JLabel title = new JLabel("Planning");
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 2));
        JButton add = new JButton("+ Rendez-vous");
        add.putClientProperty("JButton.buttonType", "roundRect");
        add.setToolTipText("Nouveau rendez-vous le jour sélectionné");
        // The lambda reads selected at click time, so the new appointment defaults to 09:00 on
        // whatever day is selected then, in the system zone.
        add.addActionListener(e -> new EventDialog(main, main, null,
                selected.atTime(9, 0).atZone(ZoneId.systemDefault()), null).setVisible(true));
        JButton open = toolButton("Ouvrir", "Ouvrir le calendrier complet");
        open.addActionListener(e -> CalendarWindow.openAt(main, selected));
        JButton hide = toolButton("×", "Masquer le planning (Ctrl+Maj+P)");
        hide.addActionListener(e -> main.setAgendaVisible(false));
        JPanel head = new JPanel(new BorderLayout(6, 0));
        head.setOpaque(false);
        head.setBorder(new EmptyBorder(10, 12, 6, 8));
        head.add(title, BorderLayout.WEST);
        JPanel headBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        headBtns.setOpaque(false);
        headBtns.add(add);
        headBtns.add(open);
        headBtns.add(hide);
        head.add(headBtns, BorderLayout.EAST);

        // Mini-mois
        JButton prev = toolButton("‹", "Mois précédent");
        JButton next = toolButton("›", "Mois suivant");
        // Month navigation moves only shownMonth; selected is unchanged, so the day list below
        // stays the same while the grid pages.
        prev.addActionListener(e -> { shownMonth = shownMonth.minusMonths(1); refresh(); });
        next.addActionListener(e -> { shownMonth = shownMonth.plusMonths(1); refresh(); });
        monthLabel.setHorizontalAlignment(SwingConstants.CENTER);
        monthLabel.setFont(monthLabel.getFont().deriveFont(Font.BOLD));
        monthLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        monthLabel.setToolTipText("Revenir à aujourd'hui");
        monthLabel.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Clicking the month title resets both fields, jumping the grid and the list back
                // to today.
                selected = LocalDate.now();
                shownMonth = selected.withDayOfMonth(1);
                refresh();
            }
        });
        JPanel monthNav = new JPanel(new BorderLayout());
        monthNav.setOpaque(false);
        monthNav.add(prev, BorderLayout.WEST);
        monthNav.add(monthLabel, BorderLayout.CENTER);
        monthNav.add(next, BorderLayout.EAST);

        // Prochain rendez-vous (bandeau mis en avant)
        nextLabel.setBorder(new EmptyBorder(8, 10, 8, 10));
        nextLabel.setOpaque(true);
        nextLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(head);
        JPanel cal = new JPanel(new BorderLayout(0, 4));
        cal.setOpaque(false);
        cal.setBorder(new EmptyBorder(0, 8, 8, 8));
        cal.add(monthNav, BorderLayout.NORTH);
        cal.add(month, BorderLayout.CENTER);
        top.add(cal);
        JPanel nextWrap = new JPanel(new BorderLayout());
        nextWrap.setOpaque(false);
        nextWrap.setBorder(new EmptyBorder(0, 8, 8, 8));
        nextWrap.add(nextLabel);
        top.add(nextWrap);
        // BoxLayout mixes alignments badly, so every child is set to left alignment; the cast
        // holds because only JPanels were added to top.
        for (Component c : top.getComponents()) ((JComponent) c).setAlignmentX(LEFT_ALIGNMENT);

        // Liste
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(new EmptyBorder(0, 8, 8, 8));
        list.setOpaque(false);
        JPanel listWrap = new JPanel(new BorderLayout());
        listWrap.setOpaque(false);
        // Placing the list at NORTH of a BorderLayout keeps the rows at their preferred height at
        // the top instead of stretching them to fill the viewport.
        listWrap.add(list, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(listWrap);
        sp.setBorder(null);
        sp.getViewport().setOpaque(false);
        sp.setOpaque(false);
        // One wheel or arrow step scrolls 16 pixels, instead of the much smaller default.
        sp.getVerticalScrollBar().setUnitIncrement(16);

        add(top, BorderLayout.NORTH);
        add(sp, BorderLayout.CENTER);

        // The store may notify from a background thread; refresh reschedules itself onto the event
        // dispatch thread in that case.
        store.addListener(this::refresh);
        clock = new Timer(60_000, e -> refresh()); // recalcule "dans X min" chaque minute
        clock.start();
        refresh();
    }

    private static JButton toolButton(String label, String tip) {
        JButton b = new JButton(label);
        b.putClientProperty("JButton.buttonType", "toolBarButton");
        b.setToolTipText(tip);
        b.setFocusable(false);
        return b;
    }

    /**
     * Uses the event's account colour; when accountId is null or does not match a configured
     * account, it falls back to the current theme's accent.
     */
    private Color colorOf(CalEvent e) {
        Account a = e.accountId == null ? null : AppConfig.get().account(e.accountId);
        return a != null ? a.color() : Theme.byName(AppConfig.get().theme).accentColor();
    }

    /**
     * Turns a date range into start-of-day instants in the system zone, with the end excluded, so
     * between(d, d.plusDays(1)) covers exactly one calendar day.
     */
    private List<CalendarStore.Occurrence> between(LocalDate from, LocalDate toExclusive) {
        ZoneId z = ZoneId.systemDefault();
        return store.between(from.atStartOfDay(z), toExclusive.atStartOfDay(z), main.myEmails());
    }

    /** Peut être appelé depuis n'importe quel thread : se replanifie sur l'EDT. */
    void refresh() {
        // Swing components must be touched only on the event dispatch thread, so calls from other
        // threads are queued there and return at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refresh);
            return;
        }
        monthLabel.setText(cap(MONTH.format(shownMonth)));
        month.repaint();

        // Prochain rendez-vous (hors journées entières) sur les 14 prochains jours.
        ZonedDateTime now = ZonedDateTime.now();
        // Searches the next 14 days and drops all-day events. Keeping starts later than one minute
        // ago means an appointment that has just begun still shows, as "maintenant". The first
        // match in the store's returned order wins.
        CalendarStore.Occurrence nextOcc = store.between(now, now.plusDays(14), main.myEmails()).stream()
                .filter(o -> !o.event().allDay && o.start().isAfter(now.minusMinutes(1)))
                .findFirst().orElse(null);
        Color accent = Theme.byName(AppConfig.get().theme).accentColor();
        if (nextOcc == null) {
            nextLabel.setText("<html><span style='color:gray'>Aucun rendez-vous dans les 14 prochains jours.</span></html>");
            nextLabel.setBackground(UIManager.getColor("Panel.background"));
            // Stale click handlers are removed, so the grey "nothing planned" banner does not open
            // a previous event.
            for (MouseListener l : nextLabel.getMouseListeners()) nextLabel.removeMouseListener(l);
        } else {
            // Minutes are truncated, and an event that started within the last minute gives 0 or
            // less, hence "maintenant". For example, 45 gives "dans 45 min", 90 gives "dans 1 h
            // 30", and 120 gives "dans 2 h " with no minutes. At 1440 or more, the short date and
            // the time are shown instead.
            long min = Duration.between(now, nextOcc.start()).toMinutes();
            String when = min < 1 ? "maintenant"
                    : min < 60 ? "dans " + min + " min"
                    : min < 24 * 60 ? "dans " + (min / 60) + " h " + (min % 60 == 0 ? "" : String.format("%02d", min % 60))
                    : SHORT_DAY.format(nextOcc.start().withZoneSameInstant(ZoneId.systemDefault()))
                    + " à " + HOUR.format(nextOcc.start().withZoneSameInstant(ZoneId.systemDefault()));
            CalEvent e = nextOcc.event();
            nextLabel.setText("<html><span style='font-size:90%'>PROCHAIN · " + Ui.esc(when.toUpperCase(Locale.FRENCH))
                    + "</span><br><b>" + Ui.esc(e.summary) + "</b>"
                    + (e.location.isBlank() ? "" : "<br>" + Ui.esc(e.location)) + "</html>");
            // The banner is tinted 14% toward red when the start is 15 minutes away or less, and
            // toward the theme accent otherwise.
            nextLabel.setBackground(blend(UIManager.getColor("Panel.background"),
                    min <= 15 ? new Color(0xE5484D) : accent, 0.14f));
            // refresh runs every minute, so without clearing old listeners each run would stack
            // another handler, and one click would open several dialogs.
            for (MouseListener l : nextLabel.getMouseListeners()) nextLabel.removeMouseListener(l);
            nextLabel.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent ev) {
                    new EventDialog(main, main, e, null, null).setVisible(true);
                }
            });
        }

        // Jour sélectionné, puis les 7 jours suivants
        list.removeAll();
        section(selected.equals(LocalDate.now()) ? "Aujourd'hui · " + DAY.format(selected) : cap(DAY.format(selected)));
        List<CalendarStore.Occurrence> day = between(selected, selected.plusDays(1));
        if (day.isEmpty()) hint("Rien de prévu. Double-cliquez un jour du calendrier pour ajouter un rendez-vous.");
        for (CalendarStore.Occurrence o : day) list.add(row(o, false));
        // Covers the seven days from selected plus one up to selected plus eight, with the end
        // excluded; this section is omitted when that range has no occurrences.
        List<CalendarStore.Occurrence> after = between(selected.plusDays(1), selected.plusDays(8));
        if (!after.isEmpty()) {
            section("7 jours suivants");
            for (CalendarStore.Occurrence o : after) list.add(row(o, true));
        }
        // Components were removed and added, so the layout must be recomputed before the repaint
        // shows them.
        list.revalidate();
        list.repaint();
    }

    private void section(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        l.setBorder(new EmptyBorder(10, 4, 4, 4));
        l.setAlignmentX(LEFT_ALIGNMENT);
        list.add(l);
    }

    private void hint(String text) {
        JLabel l = new JLabel("<html>" + Ui.esc(text) + "</html>");
        l.setForeground(UIManager.getColor("Label.disabledForeground"));
        l.setBorder(new EmptyBorder(2, 4, 6, 4));
        l.setAlignmentX(LEFT_ALIGNMENT);
        list.add(l);
    }

    /**
     * Builds one clickable entry: a grey line with an optional day prefix, the time range or
     * "Journée", and a pending marker; then the bold summary and an optional location, with a
     * 3-pixel left bar in the account colour.
     */
    private JComponent row(CalendarStore.Occurrence o, boolean withDay) {
        CalEvent e = o.event();
        ZonedDateTime s = o.start().withZoneSameInstant(ZoneId.systemDefault());
        String time = e.allDay ? "Journée"
                : HOUR.format(s) + " – " + HOUR.format(o.end().withZoneSameInstant(ZoneId.systemDefault()));
        String status = e.myStatus(main.myEmails());
        // NEEDS-ACTION and TENTATIVE are iCalendar participation statuses; either one adds the "à
        // confirmer" marker.
        boolean pending = "NEEDS-ACTION".equals(status) || "TENTATIVE".equals(status);
        JLabel l = new JLabel("<html><span style='color:gray'>"
                + (withDay ? Ui.esc(cap(SHORT_DAY.format(s))) + " · " : "") + Ui.esc(time)
                + (pending ? " · à confirmer" : "")
                + "</span><br><b>" + Ui.esc(e.summary) + "</b>"
                + (e.location.isBlank() ? "" : "<br><span style='color:gray'>" + Ui.esc(e.location) + "</span>")
                + "</html>");
        Color c = colorOf(e);
        l.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 3, 0, 0, c), new EmptyBorder(5, 8, 5, 4)));
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.setToolTipText(Invitations.when(e, o.start()));
        l.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent ev) {
                new EventDialog(main, main, e, null, null).setVisible(true);
            }
        });
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(new EmptyBorder(3, 0, 3, 0));
        wrap.add(l);
        wrap.setAlignmentX(LEFT_ALIGNMENT);
        // The maximum height is pinned to the preferred height so the vertical BoxLayout does not
        // stretch rows; the unlimited width lets each row fill the column.
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, wrap.getPreferredSize().height));
        return wrap;
    }

    /**
     * Uppercases only the first character and returns an empty string unchanged; for example,
     * "lundi 3 mars" becomes "Lundi 3 mars".
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Mixes each channel linearly, with t as the share of b, and falls back to white when a is
     * null. For example, white blended with 0xE5484D at 0.14 gives (251, 229, 230). Alpha is not
     * carried over.
     */
    private static Color blend(Color a, Color b, float t) {
        if (a == null) a = Color.WHITE;
        return new Color(Math.round(a.getRed() * (1 - t) + b.getRed() * t),
                Math.round(a.getGreen() * (1 - t) + b.getGreen() * t),
                Math.round(a.getBlue() * (1 - t) + b.getBlue() * t));
    }

    /** Grille du mini-mois : lundi en premier, pastille d'accent sur le jour sélectionné,
     *  cercle d'accent autour d'aujourd'hui,
     *  un point en bas de case si le jour a des rendez-vous. */
    private class MiniMonth extends JComponent {
        /**
         * The column headers start on Monday, matching first() and the column index used in dayAt
         * and paintComponent.
         */
        private static final String[] DAYS = {"L", "M", "M", "J", "V", "S", "D"};

        MiniMonth() {
            setPreferredSize(new Dimension(220, 172));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    LocalDate d = dayAt(e.getPoint());
                    if (d == null) return;
                    selected = d;
                    // Clicking a greyed day from the previous or next month also pages the grid to
                    // that day's month.
                    if (d.getMonth() != shownMonth.getMonth()) shownMonth = d.withDayOfMonth(1);
                    // The first click of a double-click has already selected the day; the second
                    // click, with a count of 2, opens a new appointment at 09:00.
                    if (e.getClickCount() == 2) {
                        new EventDialog(main, main, null,
                                d.atTime(9, 0).atZone(ZoneId.systemDefault()), null).setVisible(true);
                    }
                    refresh();
                }
            });
            setToolTipText("Clic : voir le jour · double-clic : nouveau rendez-vous");
        }

        /**
         * Gives the Monday on or before the first of the shown month; if the first falls on a
         * Wednesday, the grid starts two days earlier.
         */
        private LocalDate first() {
            return shownMonth.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        }

        /**
         * The column-header strip is one line of text plus 4 pixels, using Label.font when the
         * component has no font of its own.
         */
        private int head() {
            return getFontMetrics(getFont() != null ? getFont() : UIManager.getFont("Label.font")).getHeight() + 4;
        }

        /**
         * Maps a point to one of 7 by 6 cells below the header. For example, at width 220 each
         * column is about 31.4 pixels, so x = 100 falls in column 3 (Thursday). The result is null
         * on the header or outside the grid.
         */
        private LocalDate dayAt(Point p) {
            double cw = getWidth() / 7.0;
            double ch = (getHeight() - head()) / 6.0;
            if (p.y < head()) return null;
            int col = (int) (p.x / cw);
            int row = (int) ((p.y - head()) / ch);
            if (col < 0 || col > 6 || row < 0 || row > 5) return null;
            return first().plusDays(row * 7L + col);
        }

        @Override protected void paintComponent(Graphics g0) {
            // A copy is painted on, so the hints, stroke and font changes do not leak into the
            // caller's Graphics; it is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(UIManager.getFont("Label.font"));
            FontMetrics fm = g.getFontMetrics();
            int w = getWidth(), h = getHeight(), hd = head();
            double cw = w / 7.0;
            double ch = (h - hd) / 6.0;
            Color dim = UIManager.getColor("Label.disabledForeground");
            Color fg = UIManager.getColor("Label.foreground");
            Color accent = Theme.byName(AppConfig.get().theme).accentColor();

            // En-têtes de colonnes
            for (int d = 0; d < 7; d++) {
                g.setColor(dim);
                g.drawString(DAYS[d], (int) (d * cw + (cw - fm.stringWidth(DAYS[d])) / 2),
                        fm.getAscent());
            }

            LocalDate first = first();
            Set<LocalDate> busy = new HashSet<>();
            // Marks every date an occurrence spans. Subtracting one nanosecond from the end keeps
            // an event that ends at midnight from marking the next day; an all-day event from 3
            // March 00:00 to 4 March 00:00 marks only 3 March.
            for (CalendarStore.Occurrence o : between(first, first.plusDays(42))) {
                LocalDate s = o.start().withZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
                LocalDate e = o.end().withZoneSameInstant(ZoneId.systemDefault()).minusNanos(1).toLocalDate();
                for (LocalDate d = s; !d.isAfter(e); d = d.plusDays(1)) busy.add(d);
            }
            for (int i = 0; i < 42; i++) {
                LocalDate day = first.plusDays(i);
                // i % 7 gives the column and i / 7 the row, using integer division before scaling;
                // i = 9 lands in column 2 of row 1.
                int cx = (int) (i % 7 * cw + cw / 2);
                int cy = (int) (hd + i / 7 * ch + ch / 2);
                // The disc radius is half the smaller cell side, less a 4-pixel margin, so
                // neighbouring highlights do not touch.
                int r = (int) Math.min(cw, ch) / 2 - 4;
                String num = String.valueOf(day.getDayOfMonth());
                boolean isSel = day.equals(selected);
                boolean isToday = day.equals(LocalDate.now());
                // Selection wins: today only gets the outline ring when it is not also the
                // selected day.
                if (isSel) {
                    g.setColor(accent);
                    g.fillOval(cx - r, cy - r, r * 2, r * 2);
                } else if (isToday) {
                    g.setColor(accent);
                    g.setStroke(new BasicStroke(1.5f));
                    g.drawOval(cx - r, cy - r, r * 2, r * 2);
                }
                // White text sits on the filled disc; days outside the shown month are dimmed to
                // set apart the spillover rows.
                g.setColor(isSel ? Color.WHITE
                        : day.getMonth() == shownMonth.getMonth() ? fg : dim);
                // The weight is re-derived on each cell, so a bold day does not leave the
                // following cells bold.
                g.setFont(g.getFont().deriveFont(isToday || isSel ? Font.BOLD : Font.PLAIN));
                g.drawString(num, cx - fm.stringWidth(num) / 2, cy + fm.getAscent() / 2 - 2);
                if (busy.contains(day)) {
                    g.setColor(Ui.unreadColor());
                    // The busy dot sits just below the circle's bottom edge, in the unread-message
                    // colour.
                    g.fillOval(cx - 2, cy + r + 1, 4, 4);
                }
            }
            g.dispose();
        }
    }
}
