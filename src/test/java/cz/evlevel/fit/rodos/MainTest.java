/*
 * Integration tests that fill the tollgate, asim and counts tables with three days of hourly data,
 * then run Main end to end with the database flags, capturing standard output. They check that
 * training on two days lets the model predict the third for tollgate, asim and a custom table, and
 * also cover the mathematica output format and the error for a missing model file.
 */
package cz.evlevel.fit.rodos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.evlevel.fit.rodos.db.DatabaseManager;
import cz.evlevel.fit.rodos.db.StatementManager;

import general.io.OutputManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trains and predicts through Main against the test database that .ci/run creates. Each day has
 * 24 hours; detector values a and b vary by hour, and the predicted detector holds a + b.
 */
class MainTest {

    private static final String[] DB = { "--db", "rodos_test", "--dbUser", "rodos", "--dbPassword", "rodos" };

    /**
     * A fresh directory for each test, holding the model file that training writes and prediction
     * reads.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void createTables() throws Exception {
        final DatabaseManager dm = new DatabaseManager();
        dm.setDatabase("rodos_test");
        dm.setUser("rodos");
        dm.setPassword("rodos");
        try (StatementManager sm = new StatementManager(dm);
                InputStream schema = MainTest.class.getResourceAsStream("/schema.sql")) {
            // Dropping first makes each run start from empty tables; counts is not in the schema
            // and is created below.
            sm.prepareStatement("DROP TABLE IF EXISTS tollgate, asim, counts").execute();
            // Splits the schema on every semicolon and skips blank pieces, such as the text after
            // the last one, so the schema may not hold a semicolon inside a statement.
            for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank())
                    sm.prepareStatement(sql).execute();
            }
            sm.prepareStatement("CREATE TABLE counts (sensor INT, ts DATETIME, cars DOUBLE)").execute();
            final PreparedStatement tollgate = sm.prepareStatement(
                    "INSERT INTO tollgate (detector, start, axes2, axes3) VALUES (?, ?, 1000, ?)");
            final PreparedStatement asim = sm.prepareStatement(
                    "INSERT INTO asim (detector, start, category_2_amount, category_4_amount) VALUES (?, ?, 1000, ?)");
            final PreparedStatement counts = sm.prepareStatement("INSERT INTO counts VALUES (?, ?, ?)");
            for (int day = 1; day <= 3; day++) {
                for (int hour = 0; hour < 24; hour++) {
                    // Values for detector slots 0, 1 and 2: a, b and their sum. For example, day 3
                    // hour 0 gives a = 5 + 9 = 14, b = 3 + 3 = 6, sum 20.
                    final int[] values = { a(day, hour), b(day, hour), a(day, hour) + b(day, hour) };
                    for (int k = 0; k < 3; k++) {
                        // Two records an hour, which the hourly sums add up.
                        for (String minute : new String[] { ":10:00", ":40:00" }) {
                            final String time = String.format("2024-01-%02d %02d", day, hour) + minute;
                            // Splits a value so the two halves add back exactly: 15 becomes 7 at
                            // :10 and 8 at :40.
                            final int half = minute.equals(":10:00") ? values[k] / 2 : values[k] - values[k] / 2;
                            // Slot 2 (tollgate 571, asim 81, counts 3) holds the sum. axes2 and
                            // category_2_amount are fixed at 1000, and the remaining columns are
                            // left unset.
                            insert(tollgate, new int[] { 537, 536, 571 }[k], time, half);
                            insert(asim, 79 + k, time, half);
                            insert(counts, 1 + k, time, half);
                        }
                    }
                }
            }
        }
    }

    /**
     * a ranges over 5 to 21 and b over 3 to 13, both varying with hour and day.
     */
    private static int a(final int day, final int hour) {
        return 5 + (7 * hour + 3 * day) % 17;
    }

    private static int b(final int day, final int hour) {
        return 3 + (5 * hour + day) % 11;
    }

    private static void insert(final PreparedStatement ps, final int detector, final String time,
            final int value) throws Exception {
        ps.setInt(1, detector);
        ps.setString(2, time);
        ps.setInt(3, value);
        ps.execute();
    }

    @BeforeEach
    void resetOutput() {
        // OutputManager is a shared instance, so mathematica mode set by one Main run would
        // otherwise carry into the next test.
        OutputManager.getInstance().setMathematicaOnly(false);
    }

    /**
     * Runs Main with the database flags and returns what it printed to standard output.
     */
    private static String run(final String... args) {
        // The database flags go after the test's own arguments.
        final String[] all = new String[args.length + DB.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(DB, 0, all, args.length, DB.length);
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(all);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Trains on the first two days, predicts the third and checks each hour in time order.
     */
    private void trainAndPredict(final String... args) {
        final String model = dir.resolve("svm.model").toString();
        final List<String> train = new ArrayList<>(List.of(args));
        // The query ranges exclude their end date, so training sees days 1 and 2 and the
        // prediction below sees day 3 only.
        train.addAll(List.of("--train", "--modelFile", model, "--timeFrom", "2024-01-01", "--timeTo", "2024-01-03"));
        assertTrue(run(train.toArray(new String[0])).contains("Model saved to: " + model));

        final List<String> predict = new ArrayList<>(List.of(args));
        predict.addAll(List.of("--predict", "--modelFile", model, "--timeFrom", "2024-01-03", "--timeTo", "2024-01-04"));
        final Matcher m = Pattern.compile("y = (\\S+), y_p = (\\S+)").matcher(run(predict.toArray(new String[0])));
        int hour = 0;
        for (; m.find(); hour++) {
            // The actual value must be exactly a + b, and the prediction must be within 1.0 of it.
            assertEquals(a(3, hour) + b(3, hour), Double.parseDouble(m.group(1)));
            assertEquals(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), 1.0);
        }
        // Exactly 24 hourly lines must be printed, one per hour of day 3.
        assertEquals(24, hour);
    }

    @Test
    void tollgateTrainsAndPredicts() {
        // Passes no detector list or predicted detector, so the y check holds only if the defaults
        // predict tollgate 571.
        trainAndPredict("--detectorType", "tollgate", "--columnType", "axes3");
    }

    @Test
    void asimTrainsAndPredicts() {
        trainAndPredict("--detectorType", "asim", "--columnType", "cat4", "--detectors", "79,80,81", "--predict", "81");
    }

    @Test
    void otherTableTrainsAndPredicts() {
        trainAndPredict("--detectorType", "other", "--dbTable", "counts", "--dbColDetector", "sensor",
                "--dbColTime", "ts", "--dbColAmount", "cars", "--detectors", "1,2,3", "--predict", "3");
    }

    @Test
    void mathematicaOutputIsTheListAlone() {
        final String model = dir.resolve("svm.model").toString();
        final String out = run("--train", "--output", "mathematica", "--modelFile", model, "--timeFrom", "2024-01-01", "--timeTo", "2024-01-03")
                + run("--predict", "--output", "mathematica", "--modelFile", model, "--timeFrom", "2024-01-03", "--timeTo", "2024-01-04");
        // The output of both runs together must be one list of 24 number pairs and a single line
        // break, so training prints nothing in this mode.
        assertTrue(out.matches("\\{(\\{[-.\\dE]+,[-.\\dE]+\\},){23}\\{[-.\\dE]+,[-.\\dE]+\\}\\}\\R"), out);
    }

    @Test
    void missingModelFileIsReported() {
        final PrintStream err = System.err;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            // Main's standard output is discarded; only the error stream is checked.
            run("--predict", "--modelFile", dir.resolve("missing.model").toString());
        } finally {
            System.setErr(err);
        }
        assertTrue(buffer.toString().contains("Cannot read model from file"));
    }
}
