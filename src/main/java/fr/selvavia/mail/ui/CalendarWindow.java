/*
 * Builds a single calendar window with a month grid and a scrollable 24-hour week grid, both
 * painted by hand, plus a right-hand list of upcoming occurrences and .ics import and export.
 * Every view reads the same anchor date and queries CalendarStore for occurrences in the local
 * time zone. refresh() is the one redraw point: it retitles the toolbar, rebuilds the upcoming
 * list and repaints the views. It runs after each navigation step and whenever the store reports a
 * change. While painting, each view records clickable rectangles as Hit records, and its mouse
 * handlers look those up to open an event or create one at the clicked day or time.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.calendar.CalEvent;
import fr.selvavia.mail.calendar.CalendarStore;
import fr.selvavia.mail.calendar.ICal;
import fr.selvavia.mail.calendar.Invitations;
import fr.selvavia.mail.config.AppConfig;
import fr.selvavia.mail.model.Account;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Fenêtre de calendrier : vue Mois et vue Semaine à barre de temps à défilement,
 * liste « à venir », import/export ICS. Les vues sont dessinées entièrement
 * (Graphics2D + anti-crénelage), selon le thème clair/sombre et les couleurs de compte.
 */
public class CalendarWindow extends JFrame {

    /**
     * French-locale formatters give the lowercase month and weekday names that cap() then
     * capitalises for titles; HOUR is locale-free.
     */
    private static final DateTimeFormatter MONTH_TITLE = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH);
    private static final DateTimeFormatter DAY_SHORT   = DateTimeFormatter.ofPattern("EEE d", Locale.FRENCH);
    private static final DateTimeFormatter DAY_LIST    = DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH);
    private static final DateTimeFormatter HOUR        = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Column headings for the month grid, in the Monday-first order that the grid's first-day
     * calculation assumes.
     */
    private static final String[] WEEKDAYS = {"lun.", "mar.", "mer.", "jeu.", "ven.", "sam.", "dim."};

    /** Hauteur d'une heure, en pixels, dans la vue semaine. */
    private static final int HOUR_H = 46;

    /**
     * The one shared window; open() reuses it until it has been disposed, since isDisplayable()
     * turns false after dispose().
     */
    private static CalendarWindow instance;

    /**
     * Creates the window only if none exists or the previous one was disposed (Escape or the close
     * box), then shows it, restores it if minimised and brings it to the front.
     */
    public static void open(MainFrame main) {
        if (instance == null || !instance.isDisplayable()) instance = new CalendarWindow(main);
        instance.setVisible(true);
        instance.setState(JFrame.NORMAL);
        instance.toFront();
    }

    /** Ouvre la vue semaine sur la semaine d'un jour donné. */
    public static void openAt(MainFrame main, LocalDate day) {
        // open() must come first so that instance is set; showWeek() then refreshes with the new
        // anchor and scrolls to the morning.
        open(main); instance.anchor = day; instance.showWeek();
    }

    private final MainFrame main;
    private final CalendarStore store = CalendarStore.get();
    private final CardLayout cards = new CardLayout();
    private final JPanel center = new JPanel(cards);
    private final JLabel titleLabel = new JLabel();
    private final MonthView month = new MonthView();
    private final WeekView week = new WeekView();
    private final WeekHeader weekHeader = new WeekHeader();
    /**
     * Wraps the week grid and carries weekHeader as its column header, so the day names and
     * all-day strip stay fixed while the hours scroll.
     */
    private final JScrollPane weekScroll;
    /**
     * Refilled from scratch on each refresh(); holds at most 60 occurrences from the next 45 days.
     */
    private final DefaultListModel<CalendarStore.Occurrence> upcomingModel = new DefaultListModel<>();
    private final JList<CalendarStore.Occurrence> upcoming = new JList<>(upcomingModel);
    private final JToggleButton monthBtn = new JToggleButton("Mois", true), weekBtn = new JToggleButton("Semaine");
    /**
     * Held in a field so that the same Runnable object is given to store.addListener and later to
     * store.removeListener.
     */
    private final Runnable onChange = this::refresh;
    /**
     * The date every view and the title are computed from; navigation moves it by a week or a
     * month, never to a fixed weekday.
     */
    private LocalDate anchor = LocalDate.now();
    /** Largeur de la marge des heures, à gauche de la vue semaine. */
    private static final int GUTTER = 54;

    /**
     * Assembles toolbar, card panel, upcoming list and shortcuts, registers the store listener and
     * ends with refresh() so the title and list are filled before the window is shown.
     */
    private CalendarWindow(MainFrame main) {
        super("Calendrier · Nova Courrier");
        this.main = main;
        setIconImages(Ui.appIcons());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Barre d'outils : action principale, navigation de période et bascule de vue.
        JButton add = new JButton("Nouveau rendez-vous");
        add.putClientProperty("JButton.buttonType", "default");
        add.setFont(add.getFont().deriveFont(Font.BOLD));
        add.addActionListener(e -> newEvent(null));

        JButton prev = new JButton("‹"), next = new JButton("›"), today = new JButton("Aujourd'hui");
        prev.setToolTipText("Précédent"); next.setToolTipText("Suivant");
        prev.addActionListener(e -> move(-1));
        next.addActionListener(e -> move(1));
        // Besides jumping to today, scrolls the week grid to morning; in month view that scroll
        // only moves the hidden week card.
        today.addActionListener(e -> { anchor = LocalDate.now(); refresh(); scrollToMorning(); });

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 5));

        ButtonGroup g = new ButtonGroup(); g.add(monthBtn); g.add(weekBtn);
        monthBtn.addActionListener(e -> showMonth());
        weekBtn.addActionListener(e -> showWeek());

        JButton imp = new JButton("Importer…");
        imp.setToolTipText("Ajouter les rendez-vous d'un fichier .ics (Google, Outlook, Apple)");
        imp.addActionListener(e -> importIcs());
        JButton exp = new JButton("Exporter…");
        exp.setToolTipText("Enregistrer tout le calendrier dans un fichier .ics");
        exp.addActionListener(e -> exportIcs());

        JToolBar tb = new JToolBar(); tb.setFloatable(false);
        tb.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, UIManager.getColor("Component.borderColor")),
                new EmptyBorder(6, 10, 6, 10)));
        tb.add(add);
        tb.addSeparator(new Dimension(16, 0));
        tb.add(prev); tb.add(today); tb.add(next);
        tb.addSeparator(new Dimension(14, 0));
        tb.add(titleLabel);
        tb.add(Box.createHorizontalGlue());
        tb.add(monthBtn); tb.add(weekBtn);
        tb.addSeparator();
        tb.add(imp); tb.add(exp);

        // Centre : bascule Mois / Semaine.
        weekScroll = new JScrollPane(week);
        weekScroll.setColumnHeaderView(weekHeader);
        weekScroll.setBorder(null);
        // Half an hour per scroll-bar step (23 px), the same as WeekView's Scrollable unit
        // increment.
        weekScroll.getVerticalScrollBar().setUnitIncrement(HOUR_H / 2);
        center.add(month, "month");
        center.add(weekScroll, "week");

        // Liste « à venir » à droite.
        upcoming.setCellRenderer(new UpcomingRenderer());
        // One click moves anchor to the occurrence's local start day and refreshes; a double click
        // opens the editor. The first click of a double click has already moved the anchor.
        upcoming.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                var o = upcoming.getSelectedValue();
                if (o == null) return;
                // Both branches rely on a selected value; a click below the last row leaves the
                // selection unchanged, so the last selected item is used.
                if (e.getClickCount() == 2) edit(o.event());
                else { anchor = o.start().withZoneSameInstant(ZoneId.systemDefault()).toLocalDate(); refresh(); }
            }
        });
        JLabel upTitle = new JLabel("À venir");
        upTitle.setFont(upTitle.getFont().deriveFont(Font.BOLD));
        upTitle.setBorder(new EmptyBorder(10, 12, 6, 12));
        JPanel side = new JPanel(new BorderLayout());
        side.setBorder(new MatteBorder(0, 1, 0, 0, UIManager.getColor("Component.borderColor")));
        side.add(upTitle, BorderLayout.NORTH);
        JScrollPane us = new JScrollPane(upcoming); us.setBorder(null);
        side.add(us, BorderLayout.CENTER);
        side.setMinimumSize(new Dimension(160, 100));

        JPanel root = new JPanel(new BorderLayout());
        root.add(tb, BorderLayout.NORTH);
        // Taille minimale du panneau d'agenda dans le partage.
        center.setMinimumSize(new Dimension(400, 100));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, center, side);
        // All extra width goes to the calendar side, so the upcoming panel keeps its width when
        // the window is resized.
        split.setResizeWeight(1.0);
        split.setBorder(null);
        split.setOneTouchExpandable(true);
        root.add(split, BorderLayout.CENTER);
        // Deferred so the split pane has been laid out with a real width; it leaves about 280 px
        // for the upcoming list.
        SwingUtilities.invokeLater(() -> split.setDividerLocation(split.getWidth() - 280));
        setContentPane(root);

        // Raccourcis : période, nouveau rendez-vous, fermeture.
        JRootPane rp = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Alt+Left/Right, the new-event key and Escape work whichever
        // child has focus.
        rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), "prev");
        rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), "next");
        rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(Ui.key(KeyEvent.VK_N), "new");
        rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        rp.getActionMap().put("prev", Ui.action("prev", e -> move(-1)));
        rp.getActionMap().put("next", Ui.action("next", e -> move(1)));
        rp.getActionMap().put("new", Ui.action("new", e -> newEvent(null)));
        rp.getActionMap().put("close", Ui.action("close", e -> dispose()));

        // Paired with the removal in windowClosed, so a disposed window stops getting change
        // callbacks and is no longer referenced by the store.
        store.addListener(onChange);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { store.removeListener(onChange); }
        });
        setSize(1240, 800);
        setLocationRelativeTo(main);
        refresh();
    }

    // ---- navigation ----

    private boolean isWeek() { return weekBtn.isSelected(); }

    /**
     * Selecting the toggle by hand keeps the button group in step when called from code, not only
     * from a click.
     */
    private void showMonth() { monthBtn.setSelected(true); cards.show(center, "month"); refresh(); }

    /**
     * Also used by openAt(); the morning scroll is deferred inside scrollToMorning() so it runs
     * after the card switch has laid out the viewport.
     */
    private void showWeek() { weekBtn.setSelected(true); cards.show(center, "week"); refresh(); scrollToMorning(); }

    private void move(int dir) {
        // dir is -1 or +1; plusMonths keeps the day when it can and clamps it otherwise, for
        // example 31 January plus one month gives 29 February in a leap year.
        anchor = isWeek() ? anchor.plusWeeks(dir) : anchor.plusMonths(dir);
        refresh();
    }

    /** Place le haut de la vue semaine sur 7h30. */
    private void scrollToMorning() {
        // 46 × 8 − 23 = 345 px, which is 7.5 hours down the grid.
        SwingUtilities.invokeLater(() ->
                weekScroll.getViewport().setViewPosition(new Point(0, HOUR_H * 8 - HOUR_H / 2)));
    }

    private LocalDate weekStart() {
        // Monday on or before anchor; if anchor is a Monday it is returned as is.
        return anchor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    /**
     * Single redraw entry point for navigation, view switches and store changes.
     */
    private void refresh() {
        if (isWeek()) {
            LocalDate ws = weekStart(), we = ws.plusDays(6);
            // Example: a week from 3 to 9 March reads "Mars 2025 · semaine du 3"; a week from 31
            // March to 6 April uses the "Du … au …" form with both dates.
            titleLabel.setText(ws.getMonth() == we.getMonth()
                    ? cap(MONTH_TITLE.format(ws)) + " · semaine du " + ws.getDayOfMonth()
                    : "Du " + DAY_LIST.format(ws) + " au " + DAY_LIST.format(we));
        } else {
            titleLabel.setText(cap(MONTH_TITLE.format(anchor)));
        }
        // The upcoming list always starts at the current instant, whatever period the views show.
        upcomingModel.clear();
        ZonedDateTime now = ZonedDateTime.now();
        for (var o : store.between(now, now.plusDays(45), main.myEmails())) {
            upcomingModel.addElement(o);
            // Stops after the 60th occurrence even if the 45-day window holds more.
            if (upcomingModel.size() >= 60) break;
        }
        // The column header is revalidated because its preferred height depends on how many
        // all-day events the week holds.
        month.repaint(); week.repaint(); weekHeader.revalidate(); weekHeader.repaint();
    }

    /**
     * Uppercases only the first character; an empty string is returned unchanged instead of
     * failing on charAt(0).
     */
    private static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    /** Occurrences couvrant une plage de jours [from, to), dans le fuseau local. */
    private List<CalendarStore.Occurrence> occurrences(LocalDate from, LocalDate toExclusive) {
        // Turns local dates into local midnights, so a day means midnight to midnight in the
        // system zone.
        ZoneId z = ZoneId.systemDefault();
        return store.between(from.atStartOfDay(z), toExclusive.atStartOfDay(z), main.myEmails());
    }

    /**
     * An event with no account id, or with an id that no longer matches an account, falls back to
     * the current theme's accent colour.
     */
    private Color colorOf(CalEvent e) {
        Account a = e.accountId == null ? null : AppConfig.get().account(e.accountId);
        return a != null ? a.color() : Theme.byName(AppConfig.get().theme).accentColor();
    }

    /**
     * True for the iCalendar participation states NEEDS-ACTION and TENTATIVE, as reported for the
     * user's own addresses; drawn dashed and labelled "à confirmer".
     */
    private boolean pending(CalEvent e) {
        String s = e.myStatus(main.myEmails());
        return "NEEDS-ACTION".equals(s) || "TENTATIVE".equals(s);
    }

    // ---- édition & fichiers ----

    private void newEvent(ZonedDateTime start) { new EventDialog(this, main, null, start, null).setVisible(true); }

    private void edit(CalEvent e) { new EventDialog(this, main, e, null, null).setVisible(true); }

    /**
     * Reads the chosen file as UTF-8, parses it and adds every event to the store, which then
     * notifies onChange to refresh the views; any exception, from reading or parsing, is shown in
     * an error dialog.
     */
    private void importIcs() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Calendrier (.ics)", "ics"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            // The count reported below is the number of parsed events, whether or not the store
            // already held some of them.
            var list = ICal.parse(Files.readString(fc.getSelectedFile().toPath(), StandardCharsets.UTF_8)).events();
            store.putAll(list);
            JOptionPane.showMessageDialog(this, list.size() + " rendez-vous importé(s).",
                    "Calendrier", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) { Ui.error(this, ex); }
    }

    /**
     * Suggests a default file name in the chooser's current directory, then writes every stored
     * event as UTF-8 text, showing any failure in a dialog.
     */
    private void exportIcs() {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File(fc.getCurrentDirectory(), "calendrier-novacourrier.ics"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            Files.writeString(fc.getSelectedFile().toPath(), ICal.write(null, store.all(), false),
                    StandardCharsets.UTF_8);
        } catch (Exception ex) { Ui.error(this, ex); }
    }

    // ---- rendu d'un bloc d'évènement ----

    /** Dessine une pilule d'évènement dans {@code r} : barre de couleur, remplissage doux, titre. */
    private void paintChip(Graphics2D g, CalendarStore.Occurrence o, Rectangle r, boolean showTime) {
        // Used by all three views; r is the chip's full bounds, and showTime adds a leading local
        // start time for timed events.
        CalEvent e = o.event();
        Color c = colorOf(e);
        boolean dark = Theme.byName(AppConfig.get().theme).dark;
        // The fill is the account colour at low alpha, stronger on a dark theme (90 of 255) than
        // on a light one (45) so it still shows.
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), dark ? 90 : 45));
        g.fillRoundRect(r.x, r.y, r.width, r.height, 6, 6);
        g.setColor(c);
        // A 4 px bar in the solid colour along the left edge.
        g.fillRoundRect(r.x, r.y, 4, r.height, 4, 4);
        // The outline is inset by one pixel so its right and bottom edges fall inside r; the
        // previous stroke is restored for later drawing.
        if (pending(e)) {                                   // en attente : contour en pointillé
            Stroke old = g.getStroke();
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{3, 3}, 0));
            g.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 6, 6);
            g.setStroke(old);
        }
        g.setColor(UIManager.getColor("Label.foreground"));
        // Example: a timed event starting 14:05 local reads "14:05  Réunion"; an all-day event, or
        // showTime false, shows only the summary.
        String text = (showTime && !e.allDay ? HOUR.format(o.start().withZoneSameInstant(ZoneId.systemDefault())) + "  " : "") + e.summary;
        Shape clip = g.getClip();
        // Clips the text 6 px in from the left, past the colour bar, and 2 px short of the right
        // edge, so long titles are cut off rather than spilling over.
        g.clipRect(r.x + 6, r.y, r.width - 8, r.height);
        FontMetrics fm = g.getFontMetrics();
        // The baseline sits one text line down, or lower in a chip shorter than a line, raised by
        // the descent so glyph tails stay inside.
        g.drawString(text, r.x + 8, r.y + Math.min(r.height, fm.getHeight()) - fm.getDescent() - 1);
        // The location line is drawn only when the chip is taller than two text lines, which in
        // practice only week-grid chips reach.
        if (r.height > fm.getHeight() * 2 && !e.location.isBlank()) {
            g.setColor(UIManager.getColor("Label.disabledForeground"));
            g.drawString(e.location, r.x + 8, r.y + fm.getHeight() * 2 - fm.getDescent());
        }
        // Restores the caller's clip so later chips and grid lines are not cut by this chip's
        // area.
        g.setClip(clip);
    }

    /**
     * Returns a copy of the Graphics, so the hints do not leak to Swing's own painting; each
     * caller disposes the copy at the end of paintComponent.
     */
    private static Graphics2D smooth(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    // ---- vue Mois ----

    private class MonthView extends JComponent {
        /** Zones cliquables : pilule d'évènement ou case de jour. */
        private final List<Hit> hits = new ArrayList<>();

        /**
         * Hits lists event chips ahead of day cells, since chips are inserted at index 0, so a
         * click on a chip edits it. A double click elsewhere in a day creates an event at 09:00
         * local. A single click on an empty cell does nothing.
         */
        MonthView() {
            setOpaque(true);
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    for (Hit h : hits) {
                        if (!h.r.contains(e.getPoint())) continue;
                        if (h.o != null) { edit(h.o.event()); return; }
                        if (e.getClickCount() == 2) { newEvent(h.day.atTime(9, 0).atZone(ZoneId.systemDefault())); return; }
                    }
                }
            });
        }

        /**
         * Rebuilds hits on each paint, so clicks always match what was last drawn.
         */
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = smooth(graphics);
            hits.clear();
            int w = getWidth(), h = getHeight();
            g.setColor(UIManager.getColor("List.background"));
            g.fillRect(0, 0, w, h);

            FontMetrics fm = g.getFontMetrics();
            // The weekday heading band is one text line plus 12 px; the six week rows share the
            // height left below it.
            int head = fm.getHeight() + 12;
            // The grid starts on the Monday on or before the 1st and spans 42 days, six full
            // weeks, so any month fits together with days from its neighbours.
            LocalDate first = anchor.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            var occ = occurrences(first, first.plusDays(42));
            // Fractional cell sizes, for example 700 px width giving 100 px columns and 560 px of
            // rows giving 93.33 px each.
            double cw = w / 7.0, ch = (h - head) / 6.0;
            Color line = UIManager.getColor("Component.borderColor");

            Color dim = UIManager.getColor("Label.disabledForeground"), fg = UIManager.getColor("Label.foreground");
            Color accent = Theme.byName(AppConfig.get().theme).accentColor();

            for (int d = 0; d < 7; d++) {                    // en-têtes
                g.setColor(dim);
                g.drawString(WEEKDAYS[d], (int) (d * cw) + 10, fm.getAscent() + 6);
            }
            int lineH = fm.getHeight() + 4;
            for (int i = 0; i < 42; i++) {
                LocalDate day = first.plusDays(i);
                // Each cell's width and height are taken from the next boundary minus its own,
                // computed from the fractional size, so rounding never leaves gaps or drifts
                // across the grid.
                int x = (int) ((i % 7) * cw), y = head + (int) ((i / 7) * ch), cwI = (int) ((i % 7 + 1) * cw) - x,
                        chI = head + (int) ((i / 7 + 1) * ch) - y;
                // DayOfWeek values 6 and 7 are Saturday and Sunday.
                if (day.getDayOfWeek().getValue() >= 6) {    // fond du week-end
                    g.setColor(UIManager.getColor("Panel.background"));
                    g.fillRect(x, y, cwI, chI);
                }
                g.setColor(line);
                g.drawRect(x, y, cwI, chI);
                // A day cell has no occurrence; the handler treats it as an empty-day target.
                hits.add(new Hit(new Rectangle(x, y, cwI, chI), null, day));

                String num = String.valueOf(day.getDayOfMonth());
                // Today gets a filled accent disc with white digits; other days are dimmed when
                // they fall outside anchor's month.
                boolean isToday = day.equals(LocalDate.now());
                if (isToday) {
                    g.setColor(accent);
                    int dsz = fm.getHeight() + 2;
                    g.fillOval(x + 5, y + 4, dsz, dsz);
                    g.setColor(Color.WHITE);
                    g.drawString(num, x + 5 + (dsz - fm.stringWidth(num)) / 2, y + 4 + fm.getAscent() + 1);
                } else {
                    g.setColor(day.getMonth() == anchor.getMonth() ? fg : dim);
                    g.drawString(num, x + 9, y + 5 + fm.getAscent());
                }

                // Takes every occurrence whose local start and end dates cover this day, so
                // multi-day events appear in each cell they span.
                List<CalendarStore.Occurrence> today = new ArrayList<>();
                for (var o : occ) {
                    // One nanosecond is taken off the end so an event ending exactly at midnight
                    // does not also appear on the next day.
                    LocalDate s = o.start().withZoneSameInstant(ZoneId.systemDefault()).toLocalDate(),
                            e = o.end().withZoneSameInstant(ZoneId.systemDefault()).minusNanos(1).toLocalDate();
                    if (!day.isBefore(s) && !day.isAfter(e)) today.add(o);
                }
                // max is how many chip lines fit under the date number, never below 0; cy is the
                // first chip's top.
                int max = Math.max(0, (chI - fm.getHeight() - 10) / lineH), cy = y + fm.getHeight() + 8;
                for (int k = 0; k < today.size() && k < max; k++) {
                    // When events overflow, the last slot shows a count instead. For example, with
                    // max = 3 and 5 events, two chips are drawn and slot three reads "+3 autres".
                    boolean more = k == max - 1 && today.size() > max;
                    if (more) { g.setColor(dim); g.drawString("+" + (today.size() - k) + " autres", x + 8, cy + fm.getAscent()); break; }
                    Rectangle r = new Rectangle(x + 3, cy, cwI - 6, lineH - 2);
                    paintChip(g, today.get(k), r, true);
                    // Inserted at the front so the chip is tested before the day cell that
                    // contains it.
                    hits.add(0, new Hit(r, today.get(k), day));
                    cy += lineH;
                }
            }
            g.dispose();
        }
    }

    // ---- vue Semaine ----

    /** Bande d'en-tête de la semaine : les jours et les évènements « journée entière » au-dessus des colonnes. */
    private class WeekHeader extends JComponent {
        /**
         * Rebuilt on every paint; chip hits sit ahead of the per-day column hits.
         */
        private final List<Hit> hits = new ArrayList<>();

        WeekHeader() {
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    for (Hit h : hits) {
                        if (!h.r.contains(e.getPoint())) continue;
                        // Only the first matching hit is handled; a double click on a column's
                        // free space creates an all-day start at local midnight of that day.
                        if (h.o != null) edit(h.o.event());
                        else if (e.getClickCount() == 2) newEvent(h.day.atStartOfDay(ZoneId.systemDefault()));
                        return;
                    }
                }
            });
        }

        /** Évènements « journée entière » de la semaine. */
        private List<CalendarStore.Occurrence> allDay() {
            // Runs a fresh store query on each call; getPreferredSize calls it once per weekday.
            List<CalendarStore.Occurrence> out = new ArrayList<>();
            for (var o : occurrences(weekStart(), weekStart().plusDays(7)))
                if (o.event().allDay) out.add(o);
            return out;
        }

        /**
         * The height grows with the busiest day: two text lines plus 14 px, and one chip line
         * (text height + 4) for each all-day event on that day.
         */
        @Override public Dimension getPreferredSize() {
            int lines = 0;
            for (int d = 0; d < 7; d++) {
                LocalDate day = weekStart().plusDays(d); int n = 0;
                for (var o : allDay()) if (covers(o, day)) n++;
                lines = Math.max(lines, n);
            }
            FontMetrics fm = getFontMetrics(UIManager.getFont("Label.font"));
            // The width of 100 is a minimum only; the scroll pane's column header takes the
            // viewport's width.
            return new Dimension(100, fm.getHeight() * 2 + 14 + lines * (fm.getHeight() + 4));
        }

        /**
         * Draws day labels and stacks each day's all-day chips under them, using the same
         * chip-line spacing that getPreferredSize reserved.
         */
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = smooth(graphics);
            hits.clear();
            g.setFont(UIManager.getFont("Label.font"));
            FontMetrics fm = g.getFontMetrics();
            int w = getWidth(); g.setColor(UIManager.getColor("Panel.background"));
            g.fillRect(0, 0, w, getHeight());
            // GUTTER lines the header day columns up with the WeekView columns below.
            double cw = (w - GUTTER) / 7.0;
            Color accent = Theme.byName(AppConfig.get().theme).accentColor();
            var ad = allDay();
            for (int d = 0; d < 7; d++) {
                LocalDate day = weekStart().plusDays(d);
                int x = GUTTER + (int) (d * cw);
                boolean today = day.equals(LocalDate.now());
                g.setColor(today ? accent : UIManager.getColor("Label.foreground"));
                g.setFont(g.getFont().deriveFont(today ? Font.BOLD : Font.PLAIN));
                g.drawString(DAY_SHORT.format(day), x + 8, fm.getAscent() + 6);
                g.setFont(g.getFont().deriveFont(Font.PLAIN));
                int y = fm.getHeight() + 12;
                // Each day column covers the full header height, so a click anywhere in it that
                // misses a chip resolves to that day.
                hits.add(new Hit(new Rectangle(x, 0, (int) cw, getHeight()), null, day));
                for (var o : ad) {
                    if (!covers(o, day)) continue;
                    Rectangle r = new Rectangle(x + 2, y, (int) cw - 4, fm.getHeight() + 2);
                    paintChip(g, o, r, false);
                    // Front insertion gives chips priority over the column rectangle beneath them.
                    hits.add(0, new Hit(r, o, day));
                    y += fm.getHeight() + 4;
                }
            }
            g.setColor(UIManager.getColor("Component.borderColor"));
            g.drawLine(0, getHeight() - 1, w, getHeight() - 1);
            g.dispose();
        }

        private boolean covers(CalendarStore.Occurrence o, LocalDate day) {
            // Same end-minus-one-nanosecond rule as the month grid: an all-day event ending at the
            // next midnight covers a single day.
            LocalDate s = o.start().withZoneSameInstant(ZoneId.systemDefault()).toLocalDate(),
                    e = o.end().withZoneSameInstant(ZoneId.systemDefault()).minusNanos(1).toLocalDate();
            return !day.isBefore(s) && !day.isAfter(e);
        }
    }

    /** Semaine à barre de temps : 24 h défilantes, évènements positionnés aux bonnes minutes. */
    private class WeekView extends JComponent implements Scrollable {
        /**
         * Holds only event chips, so every entry has a non-null occurrence; this is why the click
         * and tooltip code read h.o without checking.
         */
        private final List<Hit> hits = new ArrayList<>();
        /**
         * Full height of the 24-hour grid: 24 × 46 = 1104 px.
         */
        private static final int H = 24 * HOUR_H;

        /**
         * A click on a chip edits it; a double click on free grid space right of the hour gutter
         * starts a new event at that day and half-hour.
         */
        WeekView() {
            setOpaque(true);
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    for (Hit h : hits)
                        if (h.r.contains(e.getPoint())) { edit(h.o.event()); return; }
                    if (e.getClickCount() == 2 && e.getX() > GUTTER) {
                        double cw = (getWidth() - GUTTER) / 7.0;
                        int d = (int) ((e.getX() - GUTTER) / cw);
                        // Pixel row to minutes since midnight. For example, y = 400 gives 400 × 60
                        // / 46 = 521 minutes, rounded down to 510, which is 08:30.
                        int minutes = (int) (e.getY() * 60.0 / HOUR_H);
                        minutes -= minutes % 30;          // arrondi à la demi-heure inférieure
                        var day = weekStart().plusDays(Math.min(6, Math.max(0, d)));
                        // The hour is capped at 23 so a click on the very bottom pixel gives 23:00
                        // instead of an invalid 24:00; the day index is clamped to 0–6 the same
                        // way.
                        newEvent(day.atTime(LocalTime.of(Math.min(23, minutes / 60), minutes % 60))
                                .atZone(ZoneId.systemDefault()));
                    }
                }
            });
            // An empty, non-null tooltip text registers the component with the tooltip manager, so
            // the per-point getToolTipText below is asked.
            setToolTipText("");
        }

        /**
         * Builds an HTML tooltip with the bold summary, the occurrence's date text and the
         * location when there is one.
         */
        @Override public String getToolTipText(MouseEvent e) {
            for (Hit h : hits)
                if (h.r.contains(e.getPoint())) {
                    CalEvent ev = h.o.event();
                    return "<html><b>" + Ui.esc(ev.summary) + "</b><br>"
                            + Ui.esc(Invitations.when(ev, h.o.start()))
                            + (ev.location.isBlank() ? "" : "<br>" + Ui.esc(ev.location)) + "</html>";
                }
            // Null means no tooltip outside chips.
            return null;
        }

        @Override public Dimension getPreferredSize() { return new Dimension(700, H); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return HOUR_H / 2; }
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return HOUR_H * 4; }
        /**
         * The grid follows the viewport's width so the seven columns resize with the window, while
         * its fixed 1104 px height scrolls.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }

        /**
         * Paints the hour lines and labels, the day separators, then each day's timed chips laid
         * out side by side where they overlap, and a marker for the current time.
         */
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = smooth(graphics);
            hits.clear();
            int w = getWidth();
            g.setColor(UIManager.getColor("List.background"));
            g.fillRect(0, 0, w, getHeight());
            FontMetrics fm = g.getFontMetrics();
            double cw = (w - GUTTER) / 7.0;
            Color line = UIManager.getColor("Component.borderColor"), dim = UIManager.getColor("Label.disabledForeground");

            // Hour labels are right-aligned 8 px left of the gutter edge, with their tops on each
            // hour line.
            for (int hr = 0; hr < 24; hr++) {             // grille
                int y = hr * HOUR_H;
                g.setColor(line);
                g.drawLine(GUTTER, y, w, y);
                g.setColor(dim);
                String t = String.format("%02d:00", hr);
                g.drawString(t, GUTTER - fm.stringWidth(t) - 8, y + fm.getAscent());
            }
            // Eight lines, up to and including d = 7, so the last column also has a right edge.
            for (int d = 0; d <= 7; d++) {
                int x = GUTTER + (int) (d * cw);
                g.setColor(line);
                g.drawLine(x, 0, x, getHeight());
            }

            ZoneId z = ZoneId.systemDefault();
            for (int d = 0; d < 7; d++) {
                LocalDate day = weekStart().plusDays(d);
                // Only timed occurrences are kept; all-day ones are drawn in the week header.
                List<CalendarStore.Occurrence> list = new ArrayList<>();
                for (var o : occurrences(day, day.plusDays(1)))
                    if (!o.event().allDay) list.add(o);
                // Découpage en « grappes » d'évènements qui se chevauchent, répartis en colonnes.
                int n = list.size(); int[] col = new int[n], cols = new int[n];
                // Each entry holds the end of the latest event placed in one column of the current
                // cluster; its size is the cluster's column count.
                List<ZonedDateTime> ends = new ArrayList<>();
                int clusterStart = 0; ZonedDateTime clusterEnd = null;
                // Example: A 9:00–10:00, B 9:30–11:00, C 10:00–10:30. A takes column 0; B overlaps
                // A and takes column 1; C reuses column 0 because A's 10:00 end is not after C's
                // start. All three then get cols = 2.
                for (int i = 0; i < n; i++) {
                    var o = list.get(i);
                    // An event starting at or after the latest end so far begins a new cluster;
                    // the finished cluster's events all get its column count.
                    if (clusterEnd != null && !o.start().isBefore(clusterEnd)) {
                        for (int k = clusterStart; k < i; k++) cols[k] = ends.size();
                        ends.clear(); clusterStart = i; clusterEnd = null;
                    }
                    // Picks the first column whose last event has ended by this start, or opens a
                    // new column when none has.
                    int c = 0; while (c < ends.size() && ends.get(c).isAfter(o.start())) c++;
                    if (c == ends.size()) ends.add(o.end()); else ends.set(c, o.end());
                    col[i] = c;
                    // clusterEnd tracks the latest end of any event in the cluster, not just the
                    // last one placed.
                    clusterEnd = clusterEnd == null || o.end().isAfter(clusterEnd) ? o.end() : clusterEnd;
                }
                // Closes the final cluster; max(1, …) only matters when the list is empty, where
                // the loop does not run anyway.
                for (int k = clusterStart; k < n; k++) cols[k] = Math.max(1, ends.size());

                int x0 = GUTTER + (int) (d * cw);
                for (int i = 0; i < n; i++) {
                    var o = list.get(i);
                    var s = o.start().withZoneSameInstant(z);
                    var e = o.end().withZoneSameInstant(z);
                    // Events that started on an earlier day are drawn from the top; events that
                    // run past this day reach the bottom (H), so multi-day events fill each day
                    // they cross.
                    double top = s.toLocalDate().isBefore(day) ? 0 : (s.getHour() + s.getMinute() / 60.0) * HOUR_H;
                    double bottom = e.toLocalDate().isAfter(day) ? H : (e.getHour() + e.getMinute() / 60.0) * HOUR_H;
                    double width = (cw - 6) / cols[i];
                    // Each cluster column is (cw − 6) / cols wide, and the chip is at least one
                    // text line tall so very short events stay readable and clickable.
                    Rectangle r = new Rectangle((int) (x0 + 3 + col[i] * width), (int) top + 1,
                            (int) width - 2, Math.max(fm.getHeight() + 2, (int) (bottom - top) - 2));
                    paintChip(g, o, r, true);
                    hits.add(new Hit(r, o, day));
                }
                // Drawn only in today's column, in a fixed red, with a dot on the column's left
                // edge.
                if (day.equals(LocalDate.now())) {   // repère de l'heure courante
                    ZonedDateTime now = ZonedDateTime.now();
                    // Same scale as the grid, for example 14:30 gives 14.5 × 46 = 667 px.
                    int y = (int) ((now.getHour() + now.getMinute() / 60.0) * HOUR_H);
                    g.setColor(new Color(0xE5484D));
                    g.fillOval(x0 - 4, y - 4, 8, 8);
                    g.drawLine(x0, y, x0 + (int) cw, y);
                }
            }
            g.dispose();
        }
    }

    /** Une zone cliquable (un évènement, ou la case du jour si {@code o} est null) et son jour. */
    private record Hit(Rectangle r, CalendarStore.Occurrence o, LocalDate day) {}

    // ---- liste « à venir » ----

    private class UpcomingRenderer extends DefaultListCellRenderer {
        /**
         * Lets the superclass apply selection colours, then replaces the text with a two-line HTML
         * summary and an account-colour dot, and returns the same reused label.
         */
        @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            var o = (CalendarStore.Occurrence) value;
            CalEvent e = o.event();
            ZonedDateTime st = o.start().withZoneSameInstant(ZoneId.systemDefault());
            // The date reads "Aujourd'hui" or "Demain" by local date, or is formatted otherwise;
            // the time is added only for timed events.
            String when = (st.toLocalDate().equals(LocalDate.now()) ? "Aujourd'hui"
                    : st.toLocalDate().equals(LocalDate.now().plusDays(1)) ? "Demain" : DAY_LIST.format(st))
                    + (e.allDay ? "" : " · " + HOUR.format(st));
            setText("<html><b>" + Ui.esc(e.summary) + "</b>"
                    + (pending(e) ? " <i>(à confirmer)</i>" : "")
                    + "<br><span style='color:gray'>" + Ui.esc(when)
                    + (e.location.isBlank() ? "" : " · " + Ui.esc(e.location)) + "</span></html>");
            // The dot uses colorOf, so it matches the event's chips in the month and week views.
            setIcon(new ComposeWindow.ColorDot(colorOf(e)));
            setBorder(new EmptyBorder(6, 10, 6, 8));
            return this;
        }
    }
}
