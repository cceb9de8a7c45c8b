package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * An implicit List. Selecting an entry sends List.SELECT_COMMAND, which commandAction swaps for
 * defaultCommand: the first OK command added to the list.
 */
public class MenuText extends List {
    /** the list type */
    public byte mode;
    public Command defaultCommand;

    public MenuText(String title) {
        super(title, List.IMPLICIT);
        mode = (byte) List.IMPLICIT;
    }

    public void addCommand(Command command) {
        // Only the first OK command becomes the default; later OK commands are added but do not
        // replace it.
        if (defaultCommand == null && command.getCommandType() == Command.OK) {
            defaultCommand = command;
        }
        super.addCommand(command);
    }
}
