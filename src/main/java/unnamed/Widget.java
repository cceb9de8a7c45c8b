package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** base UI node object, can hold child widgets. */
public class Widget {
	/** x position */
	public final void setX(int x) { bounds[0] = (short) x; }
	/** y position */
	public final void setY(int y) { bounds[1] = (short) y; }
	/** width; children are laid out again when flag 4 is set */
	public final void setWidth(int w) { bounds[2] = (short) w; if (Geometry.hasFlag(flags, 4)) layoutChildren(); }
	/** height; children are laid out again when flag 4 is set */
	public final void setHeight(int h) { bounds[3] = (short) h; if (Geometry.hasFlag(flags, 4)) layoutChildren(); }

	/** bounds specified as x, y, width, height */
	short[] bounds = new short[4];
	/** border in top, bottom, left, right order */
	private byte[] borders;
	/** border color */
	public int color;
	/** border mode (0=filled border edges; 2=outlined frame, background inset by one pixel) */
	byte mode = 0;
	/** background color **/
	public int backgroundColor;
	/** icon graphic that this component can optionally display; icon will be centered */
	public Image icon;
	/** bitflags: 1 = skip background, icon and overlay; 2 = may be selected; 4 = relayout on resize; 8 = selected */
	int flags;

	/** receives the key events of this component */
	public Listener listener;

	/** enabled state of the component; disabled components are neither painted nor send events */
	public boolean enabled = true;

	/** list of children elements **/
	public Vector children;

	/** create an empty widget. */
	public Widget() {}

    /** set x, y, width and height */
	public final void setBounds(int x, int y, int w, int h) { setX(x); setY(y); setWidth(w); setHeight(h); }

	/** add a child item */
	public final void addChild(Widget item) {
		// The vector is created lazily, so children stays null until the first child is added; a
		// widget already present is not added twice.
		if (children == null) { children = new Vector(); }
		if (!children.contains(item)) { children.addElement(item); }
    }

	/** remove a child item */
	public final void removeChild(Widget item) {
		// A null item is ignored rather than passed to the vector.
		if (item == null) { return; }
		if ((children != null) && children.contains(item)) { children.removeElement(item); }
    }

	/** return how many child items exist */
	public final int getChildCount() {
        // A null children vector counts as zero children, so loops over getChildCount are safe on
        // leaf widgets.
        if (children == null) return 0;
		return children.size();
    }
	
	/** retrieve a child item */
	public final Widget getChild(int index) {
		// No range check here; an index outside 0..getChildCount()-1, or any index while children
		// is null, throws.
		return (Widget) children.elementAt(index);
	}

	/** sets flag 1, after which background, icon and overlay are no longer painted. */
	public final void setHidden() { flags = Geometry.setFlag(flags, 1); }

	/** returns the background color; an alpha above 0 paints it translucent */
	public int getBackgroundColor() {
        return backgroundColor;
    }

	/** set border thickness */
	public final void setBorders(int a, int b, int c, int d) {
		// Each value is cast to byte, so thicknesses above 127 wrap to negative numbers.
		borders = new byte[] { (byte) a, (byte) b, (byte) c, (byte) d };
	}

	/** recursively invoke self plus children: recalculate positions during resize */
	public final void layoutChildren() {
		//layout children
		for (int i = 0; i < getChildCount(); i++) {
			// Each child recurses into its own children, so the whole subtree is visited once per
			// call.
			getChild(i).layoutChildren();
		}
	}

	/** draw this component, clipped to the given x, y, width, height rectangle */
	public final void paint(Painter pw, int[] scroll) {
        if (enabled) {
            //saves the painter state
            pw.save();
            //clips at the given rectangle
            pw.saveClip();
            // The clip rectangle comes from the caller; the one-argument paint passes this
            // widget's own bounds.
            pw.setClip(scroll[0], scroll[1], scroll[2], scroll[3]);

            //paint background unless flag 1 is set
            if (!Geometry.hasFlag(flags, 1)) {

                int background = this.getBackgroundColor();
                // Arithmetic shift keeps the sign, so an alpha byte of 0x80 or more gives a
                // negative value and takes the opaque branch; only alpha 0x01 to 0x7F is drawn
                // translucent.
                int alpha = background >> 24;

                // A fresh image of width by height is allocated on every paint that takes this
                // branch.
                if (alpha > 0) {
                    //translucent background: fill an image and draw it with alpha
                    Image image = Image.createImage(bounds[2], bounds[3]);
                    Painter g = new Painter(image.getGraphics());
                    g.fillGradient(0, 0, bounds[2], bounds[3], background,
                            background, 1);

                    //draw background color
                    pw.drawImage(Geometry.makeIcon(alpha, image),
                            bounds[0], bounds[1], 20);
                }

                else {
                    pw.setColor(background);

                    int x = bounds[0]; int y = bounds[1]; int width = bounds[2]; int height = bounds[3];

                    // In outlined mode the fill is inset one pixel on each side so the one-pixel
                    // frame is not painted over; a 10 by 10 widget fills 8 by 8 at x+1, y+1.
                    if (mode == 2) { x++; y++; width = width - 2; height = height - 2; }

                    pw.fillRect(x, y, width, height);
                }

                //paint icon
                if (icon != null) {
                    // The icon is centered by halving the spare space; a 40 wide widget with a 16
                    // wide icon draws it at x + 12. Integer division rounds toward zero, and an
                    // icon larger than the widget gets a negative offset.
                    pw.drawImage(icon, (bounds[0] + ((bounds[2] - icon.getWidth())  / 2)), (bounds[1] + ((bounds[3] - icon.getHeight()) / 2)),
                            20);
                }
            }

            //paint borders
            if (this.borders != null) {

                pw.setColor(this.color);

                // Only modes 0 and 2 draw borders; any other mode draws none even when borders are
                // set.
                switch (this.mode) {
                    case 0:
                        if (borders[0] != 0) { //top
                            pw.fillRect(bounds[0], bounds[1], bounds[2], borders[0]);
                        }
                        if (borders[1] != 0) { //bottom
                            // The bottom edge sits inside the bounds: for y 10, height 30, border
                            // 2 it fills rows 38 and 39.
                            pw.fillRect(bounds[0], bounds[1] + bounds[3] - borders[1], bounds[2], borders[1]);
                        }
                        if (borders[2] != 0) { //left
                            pw.fillRect(bounds[0], bounds[1], borders[2], bounds[3]);
                        }
                        if (borders[3] != 0) { //right
                            // Likewise the right edge is drawn inside the width, ending at x +
                            // width - 1.
                            pw.fillRect(bounds[0] + bounds[2] - borders[3], bounds[1], borders[3], bounds[3]);
                        }
                        break;

                    case 2:
                        // Mode 2 ignores the individual thicknesses and always draws a one-pixel
                        // frame.
                        pw.drawRect(bounds[0], bounds[1], bounds[2], bounds[3], 1);
                        break;
                }


            }

            //node render
            paintContent(pw);

            //paint the overlay unless flag 1 is set
            if (!Geometry.hasFlag(flags, 1)) {
                // The overlay image is used only when assets are loaded and the capability is
                // enabled; otherwise the application context paints the overlay itself.
                if (SettingsStore.isBeginner() && Platform.lacksCapability15()) {
                    pw.drawMask(GameCanvas.getInstance().getBlankIcon(), bounds[0], bounds[1], bounds[2], bounds[3], 20);
                }
                else GameCanvas.getInstance().paintBackground(pw, bounds[0], bounds[1], bounds[2], bounds[3]);
            }

            //save the translation and move the origin to this widget
            int oldX = pw.translateX; int oldY = pw.translateY;
            // Children are painted with the origin moved to this widget, so their bounds are
            // relative to its top-left corner.
            pw.translate(this.bounds[0], this.bounds[1]);

            //paint children
            for (int i = 0; i < getChildCount(); i++) {
                // Each child is clipped to its own bounds, not to the clip given to this widget.
                this.getChild(i).paint(pw);
            }

            // The translation is restored before the clip and state are popped, in reverse order
            // of setup.
            pw.setTranslation(oldX, oldY);
            
            pw.restoreClip();
            pw.restore();
        }
    }

    /** draw this component clipped to its own bounds. */
    public final void paint(Painter pw) {
        // A new array is built from the current bounds on every call.
        paint(pw, new int[] { bounds[0], bounds[1], bounds[2], bounds[3] });
    }
	
	/** override this function to paint content before the children are painted. */
	public void paintContent(Painter pw) {}

	/** handle an incoming key action (0 or 2). */
	public final boolean handleKey(int key) {
        boolean returnValue = false;

        //send listener message and update the selected flag
        if ((listener != null) && enabled) {
            // Keys other than 0 and 2 are ignored and return false.
            switch (key) {
                case 0:
                    returnValue = listener.onWidgetEvent(this, key);
                    // After key 0 the selected flag is set if flag 2 allows selection.
                    this.select();
                    break;
                case 2:
                    // Key 2 is delivered only when flag 8 is already set; afterwards flag 8 is
                    // cleared on this widget and its subtree.
                    if (this.isSelected()) {
                        returnValue = listener.onWidgetEvent(this, key);
                        this.deselect();
                    }
                    break;
            }
        }

        return returnValue;
    }

    /** return true if point is inside the area bounded by this widget */
    private boolean contains(int x, int y) {
        // The point is compared against bounds in the parent's coordinate space.
        return Geometry.contains(x, y, bounds[0], bounds[1], bounds[2], bounds[3]);
    }

	/** return the widget under the point x, y, or null if the point is outside this widget */
    public final Widget findAt(int x, int y) {
        //first check self
        if (contains(x, y)) {
            // The point is converted to this widget's local coordinates before searching children.
            return findChildAt(x - this.bounds[0], y - this.bounds[1]);
        }
        return null;
    }
    
    /** finds a childless child at a given location, else returns this widget. */
	private final Widget findChildAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
            Widget nn;
            nn = getChild(i);
            if (nn.contains(x, y)) {
                // A hit child with no children is returned directly.
                if (nn.getChildCount() <= 0) {
                    return nn;
                }
                // The deeper search is returned, with the point made local to the child; it
                // yields the child itself when no leaf under the point is hit.
                return nn.findChildAt(x - nn.bounds[0], y - nn.bounds[1]);
            }
        }
        return this;
	}

	/** returns true if the selected flag (8) is set. */
	public final boolean isSelected() { return Geometry.hasFlag(flags, 8); }

	/** sets the selected flag (8) if this item may be selected (flag 2). */
	public final void select() { if (Geometry.hasFlag(flags, 2)) { flags = Geometry.setFlag(flags, 8); } }

	/** clears the selected flag (8) on this item and all of its descendants. */
	public final void deselect() {
		// Clearing flag 8 recurses through every descendant.
		flags = Geometry.clearMask(flags, 8);
								
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				((Widget) children.elementAt(i)).deselect();
			}
		}
	}

	/** sets a component to enabled or disabled. */
	public static void setEnabled(Widget item, boolean flag) {
		// A null item is ignored.
		if (item == null) { return; }
        item.enabled = flag;
    }

}
