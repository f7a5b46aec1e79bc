package general.io;

public class OutputManager implements Thread.UncaughtExceptionHandler {

    private static OutputManager instance;
    /**
     * When true, printMessage and printCharacters stay silent. Errors, exceptions and
     * printOutputForMathematica still print.
     */
    private boolean mathematicaOnly = false;

    /**
     * Constructor.
     */
    private OutputManager() {
        // Empty.
    }

    /**
     * Gets instance.
     * @return
     */
    public static OutputManager getInstance() {
        // If instance is not already instantiated.
        if (instance == null) { instance = new OutputManager(); }

        return instance;
    }

    /**
     * Gets mathematica output only (log only important).
     * @return
     */
    public boolean isMathematicaOnly() {
        return mathematicaOnly;
    }

    /**
     * Sets mathematica output only (log only important).
     * @param mathematicaOnly
     */
    public void setMathematicaOnly(final boolean mathematicaOnly) {
        this.mathematicaOnly = mathematicaOnly;
    }

    /**
     * Print exception.
     * @param e
     */
    public void printException(final Throwable e) {
        // Print exception.
        e.printStackTrace();
    }

    /**
     * Print error message.
     * @param message
     */
    public void printErrorMessage(final String message) {
        // Goes to standard error regardless of mathematicaOnly.
        System.err.println(message);
    }

    /**
     * Print system message.
     * @param message
     */
    public void printMessage(final String message) {
        if (!this.mathematicaOnly) {
            System.out.println(message);
        }
    }

    /**
     * Print characters.
     * @param chars
     */
    public void printCharacters(final String chars) {
        if (!this.mathematicaOnly) {
            System.out.print(chars);
        }
    }

    /**
     * Print output for mathematica.
     * @param output
     */
    public void printOutputForMathematica(final String output) {
        // Always printed, so in mathematicaOnly mode this is the only standard output.
        System.out.println(output);
    }

    /**
     * This lets the singleton serve as a thread's uncaught exception handler. The stack trace goes
     * to standard error through printException.
     */
    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        printException(e);
    }

}
