package helper;

/**
 * ESC/POS commands for 58 mm receipt printers (32 characters a line).
 */
public class PrinterProtocol {

    public static class Commands {
        public static final byte[] DIVIDER = "--------------------------------\n".getBytes();
        public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
        public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};
        public static final byte[] CUT_PAPER = {0x1D, 0x56, 0x42, 0x00};
    }
}
