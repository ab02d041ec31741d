/*
 * Shrinks images in the HTML reader that are wider than the visible width less a margin.
 * getPreferredSpan scales both axes so layout reserves the reduced box, and paint stretches the
 * image into it.
 */
package fr.selvavia.mail.ui;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JViewport;
import javax.swing.text.Element;
import javax.swing.text.html.ImageView;

/**
 * Image du lecteur HTML réduite à la largeur du panneau quand elle le dépasse, pour éviter
 * le défilement horizontal.
 */
class FitImageView extends ImageView {
    private static final int MARGIN = 96;

    FitImageView(Element e) {
        super(e);
    }

    private float scale() {
        Container c = getContainer();
        if (c == null) return 1f;
        int avail = (c.getParent() instanceof JViewport vp
                ? vp.getWidth() : c.getWidth()) - MARGIN;
        float w = super.getPreferredSpan(X_AXIS);
        // A 696 px viewport gives 600 px available, so an 800 px image scales by 0.75; with 60 px
        // or less nothing is scaled.
        return avail > 60 && w > avail ? avail / w : 1f;
    }

    @Override
    public float getPreferredSpan(int axis) {
        return super.getPreferredSpan(axis) * scale();
    }

    @Override
    public void paint(Graphics g, Shape a) {
        Image img = getImage();
        if (img != null && scale() != 1f) {
            Rectangle r = a.getBounds();
            g.drawImage(img, r.x, r.y, r.width, r.height, getContainer());
        } else {
            super.paint(g, a);
        }
    }
}
