/*
 * Parses the command-line arguments into public fields, then fills unset options with defaults.
 * After construction every field Main reads is set, except mode and the connection options. The
 * constructor walks the arguments once, matches each option name and, where the option takes a
 * value, consumes the following argument. An unknown option or an unparsable value throws.
 * Defaults are applied afterwards in a fixed order because the column, predicted-detector and
 * detector-list defaults depend on the final detector type.
 */
package cz.evlevel.fit.rodos;

import general.io.OutputManager;

import libsvm.SvmParameters;

public class MainParameters {
    /**
     * Marker for an int option that was not given; dbPort keeps it when --dbPort is absent, and
     * mode keeps it when no mode option appears, which Main reports as nothing to do.
     */
    public static final int NO_VALUE = -1;

    /**
     * Detector types select which table class and which row fields Main's createProblem uses.
     */
    public static final int DETECTOR_ASIM      = 0;
    public static final int DETECTOR_TOLLGATE  = 1;
    public static final int DETECTOR_OTHER     = 2;

    /**
     * Codes for the asim category amount columns.
     */
    public static final int COLUMN_CATEGORY_1  = 1;
    public static final int COLUMN_CATEGORY_2  = 2;
    public static final int COLUMN_CATEGORY_3  = 3;
    public static final int COLUMN_CATEGORY_4  = 4;
    public static final int COLUMN_CATEGORY_5  = 5;
    public static final int COLUMN_CATEGORY_6  = 6;
    /**
     * Axes codes reuse the values 2-4 of the category codes, so a columnType only has meaning
     * together with detectorType: 2 is axes2 for tollgate and cat2 for asim.
     */
    public static final int COLUMN_AXES_2      = 2;
    public static final int COLUMN_AXES_3      = 3;
    public static final int COLUMN_AXES_4      = 4;

    public static final int MODE_TRAIN         = 1;
    public static final int MODE_PREDICT       = 2;

    /**
     * Both --train and a bare --predict write mode, so whichever appears last on the command line
     * wins.
     */
    public int mode                            = NO_VALUE;
    public int svmType                         = NO_VALUE;
    public int kernelType                      = NO_VALUE;
    public int polyDegree                      = NO_VALUE;
    public int detectorType                    = NO_VALUE;
    public int columnType                      = NO_VALUE;
    /**
     * Detector whose values are the regression target.
     */
    public int predictDetector                 = NO_VALUE;
    /**
     * Ids of the detectors whose values form each sample; Main moves the predicted id to the end
     * whatever its position here.
     */
    public int[] allDetectors                  = null;

    /**
     * Connection options stay null when absent, so DatabaseManager keeps its own values.
     */
    public String dbHost                       = null;
    public int dbPort                          = NO_VALUE;
    public String db                           = null;
    public String dbUser                       = null;
    public String dbPassword                   = null;
    /**
     * Custom table and column names, read only for detector type other.
     */
    public String dbTable                      = null;
    public String dbColTime                    = null;
    public String dbColDetector                = null;
    public String dbColAmount                  = null;

    public String modelFile                    = null;

    /**
     * Interval bounds, passed as strings to the table queries; the help text asks for SQL datetime
     * format.
     */
    public String timeFrom                     = null;
    public String timeTo                       = null;

    public MainParameters(String[] args)
            throws Exception
    {
        // Parse all parameters
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            // Empty when the option is the last argument, so a trailing value option gets an empty
            // string, or a parse error for numeric options, rather than an index error.
            String argNext = "";
            if (i + 1 < args.length)
                argNext = args[i + 1];

            if ("--help".equals(arg)) {
                // Printing help does not stop parsing; the remaining arguments are still processed
                // and the program continues afterwards.
                printHelp();
            } else if ("--train".equals(arg)) {
                mode = MODE_TRAIN;
            } else if ("--predict".equals(arg) && (argNext.isEmpty() || argNext.startsWith("--"))) {
                // A bare --predict selects the mode; --predict <id> is handled below.
                mode = MODE_PREDICT;
            } else if ("--modelFile".equals(arg)) {
                modelFile = argNext;
                // Each value option advances i so that its value is not read again as an option
                // name.
                ++i;
            } else if ("--dbHost".equals(arg)) {
                dbHost = argNext;
                ++i;
            } else if ("--dbPort".equals(arg)) {
                try {
                    dbPort = Integer.parseInt(argNext);
                    // i advances only after a successful parse; on failure the exception ends
                    // parsing anyway.
                    ++i;
                } catch (NumberFormatException e) {
                    throw new Exception("Cannot parse value for parameter: " + arg, e);
                }
            } else if ("--db".equals(arg)) {
                db = argNext;
                ++i;
            } else if ("--dbUser".equals(arg)) {
                dbUser = argNext;
                ++i;
            } else if ("--dbPassword".equals(arg)) {
                dbPassword = argNext;
                ++i;
            } else if ("--dbTable".equals(arg)) {
                dbTable = argNext;
                ++i;
            } else if ("--dbColDetector".equals(arg)) {
                dbColDetector = argNext;
                ++i;
            } else if ("--dbColAmount".equals(arg)) {
                dbColAmount = argNext;
                ++i;
            } else if ("--dbColTime".equals(arg)) {
                dbColTime = argNext;
                ++i;
            } else if ("--timeFrom".equals(arg)) {
                timeFrom = argNext;
                ++i;
            } else if ("--timeTo".equals(arg)) {
                timeTo = argNext;
                ++i;
            } else if ("--output".equals(arg)) {
                if ("mathematica".equals(argNext)) {
                    // The setting goes straight to the shared OutputManager instance rather than
                    // into a field, so it applies to the whole program from this point on.
                    OutputManager.getInstance().setMathematicaOnly(true);
                    ++i;
                } else if ("all".equals(argNext)) {
                    OutputManager.getInstance().setMathematicaOnly(false);
                    ++i;
                } else {
                    // Any other value, including a missing one, is rejected.
                    throw new Exception("Cannot parse value for parameter: " + arg);
                }
            } else if ("--svm".equals(arg)) {
                if ("epsilon".equals(argNext)) {
                    // Only the two libsvm regression types can be chosen here.
                    svmType = SvmParameters.EPSILON_SVR;
                    ++i;
                } else if ("nu".equals(argNext)) {
                    svmType = SvmParameters.NU_SVR;
                    ++i;
                } else {
                    throw new Exception("Cannot parse value for parameter: " + arg);
                }
            } else if ("--kernel".equals(arg)) {
                if ("rbf".equals(argNext)) {
                    kernelType = SvmParameters.RBF;
                    ++i;
                } else if ("poly".equals(argNext)) {
                    kernelType = SvmParameters.POLY;
                    ++i;
                } else if ("linear".equals(argNext)) {
                    kernelType = SvmParameters.LINEAR;
                    ++i;
                } else {
                    throw new Exception("Cannot parse value for parameter: " + arg);
                }
            } else if ("--polyDegree".equals(arg)) {
                try {
                    polyDegree = Integer.parseInt(argNext);
                    ++i;
                } catch (NumberFormatException e) {
                    throw new Exception("Cannot parse value for parameter: " + arg, e);
                }
            } else if ("--detectorType".equals(arg)) {
                if ("tollgate".equals(argNext)) {
                    detectorType = DETECTOR_TOLLGATE;
                    ++i;
                } else if ("asim".equals(argNext)) {
                    detectorType = DETECTOR_ASIM;
                    ++i;
                } else if ("other".equals(argNext)) {
                    detectorType = DETECTOR_OTHER;
                    ++i;
                } else {
                    throw new Exception("Cannot parse value for parameter: " + arg);
                }
            } else if ("--columnType".equals(arg)) {
                // The value is not checked against the detector type: cat3 with tollgate stores 3,
                // which createProblem reads as axes3, and cat5 with tollgate matches no axes
                // branch and yields 0.
                if ("cat1".equals(argNext)) {
                    columnType = COLUMN_CATEGORY_1;
                    ++i;
                } else if ("cat2".equals(argNext)) {
                    columnType = COLUMN_CATEGORY_2;
                    ++i;
                } else if ("cat3".equals(argNext)) {
                    columnType = COLUMN_CATEGORY_3;
                    ++i;
                } else if ("cat4".equals(argNext)) {
                    columnType = COLUMN_CATEGORY_4;
                    ++i;
                } else if ("cat5".equals(argNext)) {
                    columnType = COLUMN_CATEGORY_5;
                    ++i;
                } else if ("cat6".equals(argNext)) {
                    columnType = COLUMN_CATEGORY_6;
                    ++i;
                } else if ("axes2".equals(argNext)) {
                    columnType = COLUMN_AXES_2;
                    ++i;
                } else if ("axes3".equals(argNext)) {
                    columnType = COLUMN_AXES_3;
                    ++i;
                } else if ("axes4".equals(argNext)) {
                    columnType = COLUMN_AXES_4;
                    ++i;
                } else {
                    throw new Exception("Cannot parse value for parameter: " + arg);
                }
            } else if ("--predict".equals(arg)) {
                try {
                    // Reached only when --predict is followed by a value that is neither empty nor
                    // starts with --, because the earlier branch takes those cases. This form sets
                    // only the target id, not the mode: predicting detector 571 needs e.g.
                    // --predict --predict 571. A negative value such as -5 is parsed as an id.
                    predictDetector = Integer.parseInt(argNext);
                    ++i;
                } catch (NumberFormatException e) {
                    throw new Exception("Cannot parse value for parameter: " + arg, e);
                }
            } else if ("--detectors".equals(arg)) {
                // Ids must be comma-separated without spaces: "537,571" parses, "537, 571" fails
                // on " 571", and an empty value fails on "".
                String[] ids = argNext.split(",");
                allDetectors = new int[ids.length];
                try {
                    for (int j = 0; j < ids.length; ++j)
                        allDetectors[j] = Integer.parseInt(ids[j]);
                    // i advances only after every id has parsed.
                    ++i;
                } catch (NumberFormatException e) {
                    throw new Exception("Cannot parse value for parameter: " + arg, e);
                }
            } else {
                // Any other token, including a stray value after an option that takes none, stops
                // parsing with an error.
                throw new Exception("Unknown program parameter: " + arg);
            }
        }

        // Defaults for the custom table; they matter only for detector type other.
        if (dbTable == null)
            dbTable = "unknown_table";
        if (dbColDetector == null)
            dbColDetector = "gid";
        if (dbColAmount == null)
            dbColAmount = "amount";
        if (dbColTime == null)
            dbColTime = "time";

        // Default model path, resolved against the working directory.
        if (modelFile == null)
            modelFile = "svm.model";
        // Bounds used when no interval is given; they are passed to the queries unchanged.
        if (timeFrom == null)
            timeFrom = "0000-00-00";
        if (timeTo == null)
            timeTo = "0000-00-00";

        // Default values
        if (svmType == NO_VALUE)
            svmType = SvmParameters.EPSILON_SVR;
        if (kernelType == NO_VALUE)
            kernelType = SvmParameters.LINEAR;
        // Degree 3 is set even for non-poly kernels, since Main always copies it into
        // SvmParameters.
        if (polyDegree == NO_VALUE)
            polyDegree = 3;
        // Tollgate is the default detector type. It must be settled before the column,
        // predicted-detector and detector-list defaults below, which all branch on it.
        if (detectorType == NO_VALUE)
            detectorType = DETECTOR_TOLLGATE;

        if (columnType == NO_VALUE) {
            // Asim and other both default to CATEGORY_2; for other, createProblem never reads
            // columnType.
            if (detectorType == DETECTOR_TOLLGATE)
                columnType = COLUMN_AXES_2;
            else
                columnType = COLUMN_CATEGORY_2;
        }

        if (predictDetector == NO_VALUE) {
            // Default target is 571 for tollgate and 79 for asim and other; each is a member of
            // the matching default detector list below.
            if (detectorType == DETECTOR_TOLLGATE)
                predictDetector = 571;
            else
                predictDetector = 79;
        }

        // Predefined id lists exist only for asim and tollgate, so type other without --detectors
        // fails here.
        if (allDetectors == null) {
            if (detectorType == DETECTOR_ASIM) {
                allDetectors = new int []{
                    79, 80, 81, 82, 83, 84, 85, 86, 165, 166, 167, 168
                };
            } else if (detectorType == DETECTOR_TOLLGATE) {
                allDetectors = new int [] {
                        537, 536, 284, 285, 311, 571
                };
            } else {
                throw new Exception("No detectors selected.");
            }
        }
    }

    /**
     * Prints the usage text through OutputManager. The host, user and password defaults it
     * mentions are not set in this class; they are left to DatabaseManager.
     */
    public void printHelp()
    {
        String help = "--help\n" +
                "    Will print this help.\n" +
                "    \n" +
                "--train\n" +
                "    Will train SVM model.\n" +
                "    \n" +
                "--predict\n" +
                "    Will predict detector data.\n" +
                "    \n" +
                "--modelFile <path>\n" +
                "    Where to load from / save to model file.\n" +
                "    Default value is 'svm.model'.\n" +
                "    \n" +
                "--dbHost <host>\n" +
                "    Database host.\nDefault value 'localhost'.\n" +
                "    \n" +
                "--dbPort <port>\n" +
                "    Database port.\n" +
                "    Default value is default port.\n" +
                "    \n" +
                "--db <name>\n" +
                "    Database name.\n" +
                "    \n" +
                "--dbUser <user>\n" +
                "    Database user. Default value 'root'.\n" +
                "    \n" +
                "--dbPassword <password>\n" +
                "    Database password. Empty be default.\n" +
                "    \n" +
                "--dbTable <table name>\n" +
                "    Custom database table.\n" +
                "    Use if your table is not predefined Asim / Tollgate table.\n" +
                "    \n" +
                "--dbColDetector <column name>\n" +
                "    Custom column containing detector ID.\n" +
                "    Use if your table is not predefined Asim / Tollgate table.\n" +
                "    \n" +
                "--dbColAmount <column name>\n" +
                "    Custom column containing amount of vehicles.\n" +
                "    Use if your table is not predefined Asim / Tollgate table.\n" +
                "    \n" +
                "--dbColTime <column name>\n" +
                "    Custom column containg time of last row update.\n" +
                "    Use if your table is not predefined Asim / Tollgate table.\n" +
                "    \n" +
                "--timeFrom <datetime>\n" +
                "    Interval star time in SQL format.\n" +
                "    \n" +
                "--timeTo <datetime>\n" +
                "    Interval end time in SQL format.\n" +
                "    \n" +
                "--output <type>\n" +
                "    all -> Write everything to the output (default).\n" +
                "    mathematica -> Write only data for Wolfram Mathematica to the output.\n" +
                "                   Format: {{y, y_predicted}, ...}\n" +
                "    \n" +
                "--svm <type>\n" +
                "    epsilon / nu\n" +
                "    \n" +
                "--kernel <type>\n" +
                "    rbf / poly / linear\n" +
                "    \n" +
                "--polyDegree <degree>\n" +
                "    Polynomial degree for poly kernel.\n" +
                "    \n" +
                "--detectorType <type>\n" +
                "    asim / tollgate / other\n" +
                "    \n" +
                "--columnType <type>\n" +
                "    asim: cat1 / cat2 / cat3 / cat4 / cat5 / cat6\n" +
                "    tollgate: axes2 / axes3 / axes4\n" +
                "    other: (use --dbColXxx to define columns)\n" +
                "    \n" +
                "--predict <id>\n" +
                "    ID of the detector for which the training / predicting is done.\n" +
                "    \n" +
                "--detectors <id,id,id,...>\n" +
                "    IDs of all detectors contained in the model.\n" +
                "    Separated with ',' without spaces.\n" +
                "    \n";
        OutputManager.getInstance().printMessage(help);
    }
}
