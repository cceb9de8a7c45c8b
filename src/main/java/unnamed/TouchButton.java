package unnamed;

/**
 * On-screen button: a Widget that can be pressed (flag 2), painted in pressedColor while held
 * (flag 8), with an optional label in textColor centred on it.
 */
public class TouchButton extends Widget {
    public String label;
    public int textColor;
    public int pressedColor;

    public TouchButton() {
        // Flag 2 is what makes the button pressable. It is set on top of the flags Widget already
        // holds, so none of those are cleared.
        flags = Geometry.setFlag(flags, 2);
    }

    public int getBackgroundColor() {
        // While the button is held (selected), pressedColor replaces the background. Otherwise the
        // plain background shows.
        return isSelected() ? pressedColor : backgroundColor;
    }

    public void paintContent(Painter pw) {
        if (label != null) {
            pw.setColor(textColor);
            pw.drawText(label, bounds[0], bounds[1], bounds[2], bounds[3], 2, 2, "...", true, 0);
        }
    }
}
