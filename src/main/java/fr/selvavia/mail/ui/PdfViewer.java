/*
 * Shows a PDF held as a byte array in a Swing window. PDFBox parses the bytes once, and each page
 * becomes a fixed-size panel in a scrolling column. A page is turned into a bitmap on a single
 * background thread the first time it is painted. Zoom is shared state: changing it bumps a
 * generation counter, empties the bitmap cache and pending set, and resizes every panel, so
 * results from an older zoom are dropped. Page navigation and the page label read positions from
 * the laid-out column. The document is closed on the render thread after the window closes, behind
 * any queued render or print.
 */
package fr.selvavia.mail.ui;

import fr.selvavia.mail.service.DaemonThreads;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;

/**
 * Embedded PDF viewer (PDFBox, renders to high-resolution images so they stay
 * sharp at any zoom). Features: continuous scrolling, toolbar with previous /
 * next page and zoom, ctrl + wheel zoom, fit-to-width, a print dialog
 * to choose the printer and page range, and keyboard shortcuts (Page Down /
 * Page Up, +/-, Ctrl+P, Esc).
 */
public class PdfViewer extends JFrame {

	/**
	 * Pixels used for the padding around the column, the strut between pages, and the margin left
	 * above a page when jumping to it.
	 */
	private static final int GAP = 14;
	/**
	 * Upper bound on kept bitmaps; with the access-ordered map below, a 200-page document holds at
	 * most 12 rendered pages at once.
	 */
	private static final int MAX_CACHED_PAGES = 12;

	private final String name;
	private final byte[] data;
	private final PDDocument doc;
	private final PDFRenderer renderer;
	/**
	 * Rendering and printing run on this one background thread, so PDFBox is never called from
	 * two threads at once. The thread is shut down when the window closes.
	 */
	private final ExecutorService renderThread = Executors
			.newSingleThreadExecutor(DaemonThreads.named("pdf-render"));

	private final List<PagePanel> pages = new ArrayList<>();
	private final JPanel column = new JPanel();
	private final JScrollPane scroll;
	private final JLabel pageLabel = new JLabel();
	private final JLabel zoomLabel = new JLabel();

	/**
	 * Screen pixels per PDF point before any HiDPI factor; setZoom keeps it within 0.25 to 5.
	 */
	private float zoom = 1f;
	/**
	 * Incremented on every zoom change; a render task captures it when submitted, and its image is
	 * discarded if the value differs when the task returns.
	 */
	private int renderGen;
	/**
	 * Bitmaps keyed by zero-based page index. Access order (the third constructor argument) makes
	 * the get in paintComponent count as a use, so eviction drops the least recently painted page.
	 * Only read and changed on the event thread.
	 */
	private final Map<Integer, BufferedImage> cache = new LinkedHashMap<Integer, BufferedImage>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, BufferedImage> e) {
			return size() > MAX_CACHED_PAGES;
		}
	};
	/**
	 * Indices with a render queued or running, so repeated paints of the same placeholder submit
	 * only one task; an entry is removed when its result reaches the event thread.
	 */
	private final Set<Integer> pending = new HashSet<>();

	/** Opens a PDF in its own non-modal window, or offers to open it with the system application. */
	public static void open(Component parent, String name, byte[] data) {
		// Any exception from the constructor, including a load failure, leads to a yes/no dialog
		// quoting the message; on yes the raw bytes go to Ui.openBytes.
		try {
			new PdfViewer(name, data).setVisible(true);
		} catch (Exception e) {
			int choice = JOptionPane.showConfirmDialog(parent,
					"Ce PDF ne peut pas être affiché dans Messagerie Orvane ("
							+ e.getMessage() + ").\nL'ouvrir avec l'application du système ?",
					"PDF", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (choice == JOptionPane.YES_OPTION) {
				Ui.openBytes(parent, name, data);
			}
		}
	}

	private PdfViewer(String name, byte[] data) throws Exception {
		super(name);
		this.name = name;
		this.data = data;
		this.doc = Loader.loadPDF(data);
		this.renderer = new PDFRenderer(doc);
		// Lets PDFBox downsample large embedded images while rendering, trading image detail for
		// memory and time.
		renderer.setSubsamplingAllowed(true);

		setIconImages(Ui.appIcons());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Page stack, centered, dark grey backdrop.
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		column.setBackground(new Color(0x525659));
		column.setBorder(new EmptyBorder(GAP, GAP, GAP, GAP));
		// One panel per page, each followed by a GAP-high strut, so the column alternates page and
		// gap.
		for (int i = 0; i < doc.getNumberOfPages(); i++) {
			PagePanel p = new PagePanel(i);
			pages.add(p);
			column.add(p);
			column.add(Box.createVerticalStrut(GAP));
		}
		// Wrapping the column in a centered FlowLayout keeps the page stack centered horizontally
		// when the viewport is wider than it.
		JPanel centerer = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		centerer.setBackground(column.getBackground());
		centerer.add(column);
		scroll = new JScrollPane(centerer);
		scroll.setBorder(null);
		scroll.getVerticalScrollBar().setUnitIncrement(40);
		// Any scroll or resize of the view refreshes the "Page n / total" label.
		scroll.getViewport().addChangeListener(e -> updatePageLabel());
		// Ctrl + wheel zooms, plain wheel scrolls the view manually.
		scroll.addMouseWheelListener(e -> {
			// With the Ui.menuMask modifier held, each wheel event scales zoom by 1.15, for
			// example from 100 % to 115 % upward or to about 87 % downward.
			if ((e.getModifiersEx() & Ui.menuMask()) != 0) {
				setZoom(zoom * (e.getWheelRotation() < 0 ? 1.15f : 1 / 1.15f));
				e.consume();
			} else {
				// Without the modifier, the view moves by units times the 40-pixel increment, so 3
				// units scroll 120 pixels.
				scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getValue()
						+ e.getUnitsToScroll() * scroll.getVerticalScrollBar().getUnitIncrement());
			}
		});
		// Built-in wheel scrolling is off, so the listener above is the only wheel handler and a
		// zooming wheel does not also scroll.
		scroll.setWheelScrollingEnabled(false);

		JPanel root = new JPanel(new BorderLayout());
		setContentPane(root);
		root.add(toolbar(), BorderLayout.NORTH);
		root.add(scroll, BorderLayout.CENTER);

		installKeys();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Le document se ferme sur le fil de rendu, après le rendu ou l'impression en
				// cours, jamais sous eux ; les erreurs de fermeture sont ignorées.
				renderThread.execute(() -> {
					try {
						doc.close();
					} catch (Exception ignore) {
					}
				});
				// The close task queued just before still runs; shutdown only lets the thread end
				// once the queue is drained.
				renderThread.shutdown();
			}
		});

		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Width at most 1000 pixels and 80 less than the usable screen width; the height leaves 80
		// pixels of the usable screen height.
		setSize(Math.min(1000, screen.width - 80), screen.height - 80);
		setLocationRelativeTo(null);
		// Deferred because the viewport has no width until the window is shown and laid out.
		SwingUtilities.invokeLater(this::fitWidth);
	}

	private JComponent toolbar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.setBorder(BorderFactory.createCompoundBorder(
				new MatteBorder(0, 0, 1, 0, UIManager.getColor("Component.borderColor")),
				new EmptyBorder(4, 8, 4, 8)));

		// Both buttons step from the page currentPage reports; goTo clamps steps past either end.
		tb.add(button("Précédente", "Page précédente (Page préc.)", e -> goTo(currentPage() - 1)));
		tb.add(button("Suivante", "Page suivante (Page suiv.)", e -> goTo(currentPage() + 1)));
		tb.addSeparator(new Dimension(8, 0));
		tb.add(pageLabel);
		tb.addSeparator();
		tb.add(button("−", "Zoom arrière (Ctrl + molette)", e -> setZoom(zoom / 1.2f)));
		zoomLabel.setHorizontalAlignment(SwingConstants.CENTER);
		zoomLabel.setPreferredSize(new Dimension(52, 20));
		tb.add(zoomLabel);
		tb.add(button("+", "Zoom avant (Ctrl + molette)", e -> setZoom(zoom * 1.2f)));
		tb.add(button("Largeur", "Ajuster à la largeur de la fenêtre", e -> fitWidth()));
		tb.add(button("Page entière", "Afficher une page entière", e -> fitPage()));
		tb.add(Box.createHorizontalGlue());
		tb.add(button("Imprimer…", "Imprimer le document", e -> print()));
		tb.add(button("Enregistrer…", "Enregistrer le PDF sur l'ordinateur",
				e -> Ui.saveBytes(this, name, data)));
		tb.add(button("Ouvrir avec…", "Ouvrir dans l'application PDF du système",
				e -> Ui.openBytes(this, name, data)));
		return tb;
	}

	private static JButton button(String label, String tip, ActionListener al) {
		JButton b = new JButton(label);
		b.setToolTipText(tip);
		// Clicking a button leaves keyboard focus where it was.
		b.setFocusable(false);
		b.addActionListener(al);
		return b;
	}

	private void installKeys() {
		JRootPane rp = getRootPane();
		// Root-pane bindings in this map fire whichever component in the window has focus.
		InputMap im = rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = rp.getActionMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "next");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "prev");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		im.put(Ui.key(KeyEvent.VK_ADD), "zoomIn"); // numpad +
		im.put(Ui.key(KeyEvent.VK_EQUALS), "zoomIn");
		im.put(Ui.key(KeyEvent.VK_SUBTRACT), "zoomOut"); // numpad -
		im.put(Ui.key(KeyEvent.VK_MINUS), "zoomOut");
		im.put(Ui.key(KeyEvent.VK_P), "print");
		im.put(Ui.key(KeyEvent.VK_W), "close");
		am.put("next", Ui.action("next", e -> goTo(currentPage() + 1)));
		am.put("prev", Ui.action("prev", e -> goTo(currentPage() - 1)));
		am.put("close", Ui.action("close", e -> dispose()));
		am.put("zoomIn", Ui.action("zoomIn", e -> setZoom(zoom * 1.2f)));
		am.put("zoomOut", Ui.action("zoomOut", e -> setZoom(zoom / 1.2f)));
		am.put("print", Ui.action("print", e -> print()));
	}

	private int currentPage() {
		// The reference line sits one third down the visible area. The first page whose bottom
		// plus GAP lies below it is current. With view y 0 and height 900, mid is 300; page 0 at y
		// 14, height 800 gives 828 > 300, so page 0.
		int mid = scroll.getViewport().getViewPosition().y + scroll.getViewport().getHeight() / 3;
		for (int i = 0; i < pages.size(); i++) {
			// Page bounds are relative to the column; converting them to the scrolled view makes
			// them comparable with the view position.
			Rectangle r = SwingUtilities.convertRectangle(pages.get(i).getParent(),
					pages.get(i).getBounds(), scroll.getViewport().getView());
			if (r.y + r.height + GAP > mid) {
				return i;
			}
		}
		// Reached when the view is past every page; with no pages it returns -1, which shows as
		// "Page 0 / 0".
		return pages.size() - 1;
	}

	private void goTo(int index) {
		if (pages.isEmpty()) {
			return;
		}
		// Out-of-range targets clamp, so -1 goes to the first page and pages.size() to the last.
		int i = Math.max(0, Math.min(pages.size() - 1, index));
		PagePanel p = pages.get(i);
		Rectangle r = SwingUtilities.convertRectangle(p.getParent(), p.getBounds(),
				scroll.getViewport().getView());
		// Keeps the horizontal offset and puts the page top GAP pixels below the viewport top,
		// never scrolling above 0.
		scroll.getViewport().setViewPosition(new Point(scroll.getViewport().getViewPosition().x,
				Math.max(0, r.y - GAP)));
	}

	private void updatePageLabel() {
		pageLabel.setText("Page " + (currentPage() + 1) + " / " + pages.size());
	}

	/**
	 * Size of a page as displayed: the crop box with width and height swapped for 90 or 270
	 * rotation, so 595×842 rotated 90 gives 842×595.
	 */
	private PDRectangle box(int i) {
		PDRectangle b = doc.getPage(i).getCropBox();
		int rot = doc.getPage(i).getRotation();
		return (rot == 90 || rot == 270) ? new PDRectangle(b.getHeight(), b.getWidth()) : b;
	}

	private void fitWidth() {
		if (pages.isEmpty()) {
			return;
		}
		// Viewport width minus padding on both sides and 20 more pixels; a 1000-pixel viewport and
		// a 595-point page give 952 / 595 = 1.6. Only the first page decides the fit.
		float avail = scroll.getViewport().getWidth() - 2 * GAP - 20;
		setZoom(avail / box(0).getWidth());
	}

	private void fitPage() {
		if (pages.isEmpty()) {
			return;
		}
		float w = (scroll.getViewport().getWidth() - 2 * GAP - 20) / box(0).getWidth();
		// The smaller of the width and height ratios lets the whole first page fit both ways.
		float h = (scroll.getViewport().getHeight() - 2 * GAP) / box(0).getHeight();
		setZoom(Math.min(w, h));
	}

	private void setZoom(float z) {
		// Read before the zoom changes, while the layout still matches the old sizes.
		int keep = currentPage();
		zoom = Math.max(0.25f, Math.min(5f, z));
		zoomLabel.setText(Math.round(zoom * 100) + " %");
		// Bumping the generation and clearing the cache and pending set together make in-flight
		// renders be dropped and let every page request a fresh one.
		renderGen++;
		cache.clear();
		pending.clear();
		for (PagePanel p : pages) {
			p.revalidate();
		}
		column.revalidate();
		// Runs after the revalidation has laid out the new sizes, so the same page stays in view.
		SwingUtilities.invokeLater(() -> {
			goTo(keep);
			updatePageLabel();
			column.repaint();
		});
	}

	private float renderScale(Graphics2D g) {
		double screen = g.getTransform().getScaleX(); // HiDPI factor of the JVM
		// At zoom 1.5 on a display scaled by 2 the page renders at 3, so one bitmap pixel maps to
		// one device pixel.
		return (float) (zoom * Math.max(1, screen));
	}

	private void requestRender(int index, float scale) {
		// Set.add returns false when the index is already pending.
		if (!pending.add(index)) {
			return;
		}
		int gen = renderGen;
		// The task runs on the single render thread; its result goes back to the event thread,
		// where cache, pending and renderGen are handled.
		renderThread.execute(() -> {
			BufferedImage img = null;
			try {
				// A failure leaves img null; since the pending entry is still removed, the next
				// paint of that page tries again.
				img = renderer.renderImage(index, scale, ImageType.RGB, RenderDestination.VIEW);
			} catch (Throwable t) {
			}
			BufferedImage done = img;
			SwingUtilities.invokeLater(() -> {
				pending.remove(index);
				if (gen != renderGen || done == null) {
					return; // zoom changed meanwhile, or rendering failed
				}
				cache.put(index, done);
				pages.get(index).repaint();
			});
		});
	}

	private void print() {
		// Print dialog: pick the printer and page range there.
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(name);
		job.setPageable(new PDFPageable(doc));
		// A cancelled dialog prints nothing; otherwise the range and printer chosen there apply to
		// the PDFPageable set above.
		if (!job.printDialog()) {
			return;
		}
		// Printing can block for a while, so it runs off the event thread, on the render thread
		// that alone uses the document; errors are reported back on the event thread.
		renderThread.execute(() -> {
			try {
				job.print();
			} catch (Exception ex) {
				SwingUtilities.invokeLater(() -> Ui.error(this, ex));
			}
		});
	}

	/** One rendered page. Paints a cached bitmap when available and schedules
	 * a native-resolution re-render otherwise, so zoomed pages stay sharp. */
	private class PagePanel extends JComponent {
		private final int index;

		PagePanel(int index) {
			this.index = index;
			setAlignmentX(CENTER_ALIGNMENT);
		}

		@Override
		public Dimension getPreferredSize() {
			// Size is the displayed box times zoom; minimum and maximum return the same value so
			// BoxLayout neither stretches nor shrinks a page.
			PDRectangle b = box(index);
			return new Dimension(Math.round(b.getWidth() * zoom), Math.round(b.getHeight() * zoom));
		}

		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0;
			g.setColor(Color.WHITE);
			// White is painted first, so both the placeholder and the rendered page sit on white.
			g.fillRect(0, 0, getWidth(), getHeight());
			BufferedImage img = cache.get(index);
			if (img != null) {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// The bitmap is drawn scaled to the component size, so a HiDPI render larger than
				// the logical size fits it exactly.
				g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
			} else {
				g.setColor(Color.GRAY);
				String s = "Page " + (index + 1) + "…";
				g.drawString(s, (getWidth() - g.getFontMetrics().stringWidth(s)) / 2, getHeight() / 2);
				// Only pages Swing actually paints request a render, so pages outside the
				// repainted area stay unrendered until scrolled into view.
				requestRender(index, renderScale(g));
			}
		}
	}
}
