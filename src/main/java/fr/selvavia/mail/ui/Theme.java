/*
 * Fixed set of colour themes for the FlatLaf look and feel. Each constant carries a display label,
 * a dark flag and hex colour strings. A null background, component or foreground leaves that
 * FlatLaf default in place. install applies the colours and font size and refreshes the open
 * windows, and byName maps a stored constant name back to a theme.
 */
package fr.selvavia.mail.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.UIManager;

public enum Theme {

    /**
     * Argument order is label, dark, background, sidebar, component, foreground, accent, unread.
     * The first two constants keep the default background, component and foreground.
     */
    RKMAIL_LIGHT ("Exemple Mail clair",   false, null, "#EEF1F5", null,      null,      "#2B5F8E", "#F2B705"),
    RKMAIL_DARK  ("Exemple Mail sombre",  true,  null, "#23272E", null,      null,      "#3D7CC2", "#F2B705"),

    ARCTIC_FROST    ("Arctic Frost",     false, "#F4F7FB", "#D4E4F7", "#FFFFFF", "#1E2A3A", "#4A6FA5", "#E0A100"),
    FOREST_CANOPY   ("Forest Canopy",    false, "#FAF9F6", "#E6E8DC", "#FFFFFF", "#2A2E24", "#2D4A2B", "#B07D1E"),
    DESERT_ROSE     ("Desert Rose",      false, "#FBF6F2", "#EBDACB", "#FFFDFB", "#4A2438", "#9E5E4E", "#C0566E"),
    GOLDEN_HOUR     ("Golden Hour",      false, "#FBF6EE", "#EADCC5", "#FFFDF8", "#3E3530", "#B5545A", "#F4A900"),

    OCEAN_DEPTHS    ("Ocean Depths",     true,  "#1A2332", "#141C28", "#1F2A3B", "#F1FAEE", "#2D8B8B", "#A8DADC"),
    MIDNIGHT_GALAXY ("Midnight Galaxy",  true,  "#2B1E3E", "#21172F", "#33264A", "#ECEBFA", "#5A5FB0", "#B9A4DA"),
    TECH_INNOVATION ("Tech Innovation",  true,  "#1E1E1E", "#161616", "#252526", "#FFFFFF", "#0066FF", "#00E5FF");

    public final String label;
    public final boolean dark;
    /**
     * Hex strings passed unchanged to flatLafDefaults. sidebar and accent are set in every
     * constant.
     */
    final String background;
    final String sidebar;
    final String component;
    final String foreground;
    final String accent;
    /**
     * Decoded once in the constructor. Color.decode throws on a malformed string, which makes the
     * enum fail to initialise.
     */
    public final Color unread;

    Theme(String label, boolean dark, String background, String sidebar, String component, String foreground, String accent, String unread) {
        this.label = label;
        this.dark = dark;
        this.background = background;
        this.sidebar = sidebar;
        this.component = component;
        this.foreground = foreground;
        this.accent = accent;
        this.unread = Color.decode(unread);
    }

    public Color accentColor() { return Color.decode(accent); }
    public Color sidebarColor() { return Color.decode(sidebar); }

    /**
     * Keys starting with @ are FlatLaf variables, and the others are UIManager keys. The accent
     * and tree background are always set, while the other entries are added only where the theme
     * gives a colour.
     */
    public Map<String, String> flatLafDefaults() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("@accentColor", accent);
        if (background != null) m.put("@background", background);
        if (foreground != null) m.put("@foreground", foreground);
        if (component != null) {
            m.put("@componentBackground", component);
            m.put("List.background", component);
            m.put("TextField.background", component);
            m.put("TextArea.background", component);
        }
        // Les arbres prennent la couleur de la barre latérale
        m.put("Tree.background", sidebar);
        return m;
    }

    /** Installe FlatLaf, clair ou sombre, avec ces couleurs et la taille de police voulue, puis redessine les fenêtres ouvertes. */
    public void install(int fontSize) {
        // Set before setup, so the extra defaults are in place when the look and feel is
        // installed.
        FlatLaf.setGlobalExtraDefaults(flatLafDefaults());
        if (dark) FlatDarkLaf.setup(); else FlatLightLaf.setup();
        Font f = UIManager.getFont("defaultFont");
        // Keeps the face of the default font but sets its size to fontSize points. This is skipped
        // if no default font is defined.
        if (f != null) UIManager.put("defaultFont", f.deriveFont((float) fontSize));
        FlatLaf.updateUI();
    }

    /**
     * Matches the constant's name, not its label. An unknown or null name falls back to
     * RKMAIL_LIGHT.
     */
    public static Theme byName(String name) {
        for (Theme t : values()) if (t.name().equals(name)) return t;
        return RKMAIL_LIGHT;
    }

    @Override
    public String toString() {
        // The label followed by a light or dark suffix.
        return label + (dark ? "  (sombre)" : "  (clair)");
    }
}
