package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A Command with the code's short command id, and for some soft keys a string (the target the
 * key stands for); soft keys and LCDUI screens both use it.
 */
public class Command3 extends Command {
    /** the code's command id (-1 when the command has none) */
    public short code;
    /**
     * Set only by the constructor that takes a string; null for commands made with the other two
     * constructors.
     */
    private String data;

    public Command3(String label, short code) {
        // With no type given, a command is a SCREEN command of priority 1.
        this(label, code, Command.SCREEN, 1);
    }

    public Command3(String label, short code, String data) {
        this(label, code, Command.SCREEN, 1);
        this.data = data;
    }

    public Command3(String label, short code, int commandType, int priority) {
        super(label, commandType, priority);
        this.code = code;
    }

    public String data() {
        return data;
    }
}
