/*
 * Trains or applies a libsvm regression model that predicts one detector's values from the values
 * of other detectors at the same timestamp. run parses the arguments into MainParameters,
 * overrides the DatabaseManager connection settings that were given, and fills SvmParameters. It
 * then either trains and saves a model, or loads one and prints actual versus predicted values.
 * Both modes get their data from createProblem, which queries one table kind chosen by the
 * detector type and pivots the rows into per-timestamp maps. Each timestamp becomes one sample
 * whose features are the other detectors and whose target is the predicted detector.
 */
package cz.evlevel.fit.rodos;

import cz.evlevel.fit.rodos.db.DatabaseManager;
import cz.evlevel.fit.rodos.db.rows.AsimRow;
import cz.evlevel.fit.rodos.db.rows.GenericRow;
import cz.evlevel.fit.rodos.db.rows.TableRow;
import cz.evlevel.fit.rodos.db.rows.TollGateRow;
import cz.evlevel.fit.rodos.db.tables.AsimTable;
import cz.evlevel.fit.rodos.db.tables.GenericTable;
import cz.evlevel.fit.rodos.db.tables.TollGateTable;

import general.io.OutputManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import libsvm.SvmModel;
import libsvm.SvmNode;
import libsvm.SvmParameters;
import libsvm.SvmProblem;
import libsvm.svm.Svm;

public class Main {

    /**
     * Database connection shared by every table object that createProblem builds; run applies the
     * connection options to it before any query runs.
     */
    private DatabaseManager dm;

    public Main()
            throws Exception
    {
        dm = new DatabaseManager();
    }

    public static void main(String[] args)
    {
        // Uncaught exceptions on threads without their own handler are reported through
        // OutputManager.
        Thread.setDefaultUncaughtExceptionHandler(OutputManager.getInstance());

        // Errors from constructing DatabaseManager, from argument parsing in MainParameters or
        // from run all end here and are printed instead of propagating.
        try {
            new Main().run(args);
        } catch (Exception e) {
            OutputManager.getInstance().printException(e);
        }
    }

    private void run(String [] args)
            throws Exception
    {
        // Parse parameters
        MainParameters mainParams = new MainParameters(args);

        // Set parameters to database
        if (mainParams.dbHost != null)
            dm.setHost(mainParams.dbHost);
        // Only options actually given override DatabaseManager; a null string or a port of
        // NO_VALUE (-1) keeps whatever DatabaseManager already holds.
        if (mainParams.dbPort != MainParameters.NO_VALUE)
            dm.setPort(mainParams.dbPort);
        if (mainParams.db != null)
            dm.setDatabase(mainParams.db);
        if (mainParams.dbUser != null)
            dm.setUser(mainParams.dbUser);
        if (mainParams.dbPassword != null)
            dm.setPassword(mainParams.dbPassword);

        // Training progress goes through OutputManager, so mathematica mode keeps it off stdout
        Svm.setPrintInterface(OutputManager.getInstance()::printCharacters);

        // Set LibSvm parameters
        SvmParameters svmParams = new SvmParameters();
        svmParams.svmType = mainParams.svmType;
        svmParams.kernelType = mainParams.kernelType;
        // gamma is 1/5 = 0.2 for tollgate data and 1/11 ≈ 0.0909 for every other detector type;
        // the 1.0 forces floating-point division, since int 1/5 would be 0.
        svmParams.gamma = 1.0 / (mainParams.detectorType == MainParameters.DETECTOR_TOLLGATE ? 5 : 11);
        svmParams.degree = mainParams.polyDegree;

        if (mainParams.mode == MainParameters.MODE_TRAIN) {
            // Construct the problem
            SvmProblem trainingProblem = createProblem(mainParams);
            if (trainingProblem == null)
                return;

            // Train the model
            SvmModel model = Svm.train(trainingProblem, svmParams);
            // Written to modelFile, which is the same path predict mode reads.
            Svm.saveModel(mainParams.modelFile, model);

            OutputManager.getInstance().printMessage("Model saved to: " + mainParams.modelFile);

        } else if (mainParams.mode == MainParameters.MODE_PREDICT) {
            // Load model from file
            SvmModel model;
            try {
                model = Svm.loadModel(mainParams.modelFile);
            } catch (IOException e) {
                // An unreadable model file is reported with its path, and the IOException is kept
                // as the cause.
                throw new Exception("Cannot read model from file: " + mainParams.modelFile, e);
            }

            // Construct problem
            SvmProblem testingProblem = createProblem(mainParams);

            // Predict all values
            if (OutputManager.getInstance().isMathematicaOnly()) {
                // Builds one nested list of pairs; e.g. samples y=3.0, y_p=2.5 and y=4.0, y_p=4.1
                // give {{3.0,2.5},{4.0,4.1}}, with a comma added before every pair except the
                // first.
                String out = "{";

                for (int i = 0; i < testingProblem.l; ++i) {
                    SvmNode[] x = testingProblem.x[i];
                    double y = testingProblem.y[i];
                    // Features come from createProblem with the current arguments, so they only
                    // line up with the model when --detectors and --predict match the ones used
                    // for training; y is the stored actual value, kept for comparison.
                    double y_p = Svm.predict(model, x);

                    if (i > 0)
                        out += ",";
                    out += "{" + y + "," + y_p + "}";
                }

                out += "}";
                OutputManager.getInstance().printOutputForMathematica(out);

            } else {
                for (int i = 0; i < testingProblem.l; ++i) {
                    SvmNode[] x = testingProblem.x[i];
                    double y = testingProblem.y[i];
                    double y_p = Svm.predict(model, x);

                    OutputManager.getInstance().printMessage("y = " + y + ", y_p = " + y_p);
                }
            }
        } else {
            // Reached when neither --train nor a bare --predict was given, e.g. when --help is the
            // only argument.
            OutputManager.getInstance().printErrorMessage("Nothing to do.");
        }
    }

    /**
     * Returns one sample per distinct timestamp seen for any detector, in ascending time order;
     * SQLException from the table queries propagates.
     */
    private SvmProblem createProblem(MainParameters params)
            throws SQLException
    {
        // Rows per detector id, widened to the common TableRow type so the pivot loop below
        // handles all three table kinds.
        HashMap<Integer, List<TableRow>> dbData = new HashMap<>();
        // Pivot map: timestamp in milliseconds -> (detector id -> value of the chosen column).
        HashMap<Long, HashMap<Integer, Double>> values = new HashMap<>();
        List<Integer> gids = new ArrayList<>();

        // Predicted is always last in the gids
        for (int gid: params.allDetectors) {
            if (gid != params.predictDetector)
                gids.add(gid);
        }
        // Example: detectors 537,536,284,285,311,571 with predict 284 give gids
        // 537,536,285,311,571,284. Every copy of the predicted id is dropped first, and it is
        // appended even when absent from allDetectors. The target is therefore always the last
        // gid, and the feature count is gids.size() - 1.
        gids.add(params.predictDetector);

        // Load data from database
        if (params.detectorType == MainParameters.DETECTOR_TOLLGATE) {
            TollGateTable tollGateTable = new TollGateTable(dm);
            for (int gid: gids) {
                List<TollGateRow> rows = tollGateTable.getSumByHour(gid, params.timeFrom, params.timeTo);
                dbData.put(gid, new ArrayList<>(rows));
            }
        } else if (params.detectorType == MainParameters.DETECTOR_ASIM) {
            AsimTable asimTable = new AsimTable(dm);
            for (int gid: gids) {
                List<AsimRow> rows = asimTable.getSumByHour(gid, params.timeFrom, params.timeTo);
                dbData.put(gid, new ArrayList<>(rows));
            }
        } else {
            // Table and column names come from the --dbTable and --dbCol options or their defaults
            // in MainParameters.
            GenericTable table = new GenericTable(dm, params.dbTable, params.dbColDetector, params.dbColTime, params.dbColAmount);
            for (int gid: gids) {
                List<GenericRow> rows = table.getSumByHour(gid, params.timeFrom, params.timeTo);
                dbData.put(gid, new ArrayList<>(rows));
            }
        }

        for (int i = 0; i < gids.size(); ++i) {
            int gid = gids.get(i);

            for (TableRow row: dbData.get(gid)) {
                // A columnType that matches no branch for this detector type leaves value at 0.
                // Category and axes constants share the numbers 2-4, which only works because each
                // is tested inside its own detector type's branch.
                long time = 0;
                double value = 0;

                if (params.detectorType == MainParameters.DETECTOR_TOLLGATE) {
                    TollGateRow tgRow = (TollGateRow) row;
                    time = tgRow.start.getTime();
                    if (params.columnType == MainParameters.COLUMN_AXES_2)
                        value = tgRow.axes2;
                    else if (params.columnType == MainParameters.COLUMN_AXES_3)
                        value = tgRow.axes3;
                    else if (params.columnType == MainParameters.COLUMN_AXES_4)
                        value = tgRow.axes4;

                } else if (params.detectorType == MainParameters.DETECTOR_ASIM) {
                    AsimRow aRow = (AsimRow) row;
                    time = aRow.start.getTime();
                    if (params.columnType == MainParameters.COLUMN_CATEGORY_1)
                        value = aRow.category_1_amount;
                    else if (params.columnType == MainParameters.COLUMN_CATEGORY_2)
                        value = aRow.category_2_amount;
                    else if (params.columnType == MainParameters.COLUMN_CATEGORY_3)
                        value = aRow.category_3_amount;
                    else if (params.columnType == MainParameters.COLUMN_CATEGORY_4)
                        value = aRow.category_4_amount;
                    else if (params.columnType == MainParameters.COLUMN_CATEGORY_5)
                        value = aRow.category_5_amount;
                    else if (params.columnType == MainParameters.COLUMN_CATEGORY_6)
                        value = aRow.category_6_amount;

                } else {
                    GenericRow gRow = (GenericRow) row;
                    time = gRow.time.getTime();
                    // The generic table has a single amount column, so columnType is not read
                    // here.
                    value = gRow.amount;
                }

                if (!values.containsKey(time))
                    values.put(time, new HashMap<Integer, Double>());
                // A second row for the same detector and timestamp replaces the earlier value.
                values.get(time).put(gid, value);
            }
        }

        SvmProblem problem = new SvmProblem();
        // Sample count is the number of distinct timestamps over all detectors together, not per
        // detector.
        problem.l = values.size();
        problem.x = new SvmNode[problem.l][];
        problem.y = new double[problem.l];

        LinkedList<Long> times = new LinkedList<>(values.keySet());
        // Sorting makes the sample order, and so the printed prediction order, chronological.
        Collections.sort(times);

        for (int i = 0; i < times.size(); ++i) {
            long time = times.get(i);
            HashMap<Integer, Double> row = values.get(time);
            // One node per feature detector; the target detector gets no node.
            problem.x[i] = new SvmNode[gids.size() - 1];

            for (int j = 0; j < gids.size(); ++j) {
                int gid = gids.get(j);
                double value = 0;

                // A detector with no row at this time contributes 0; e.g. gids 537,571 at a time
                // where only 571 reported 12 give x = [{index 0, value 0.0}] and y = 12.0.
                if (row.containsKey(gid))
                    value = row.get(gid);

                if (j == gids.size() - 1) {
                    // Y position
                    problem.y[i] = value;
                } else {
                    // X position
                    SvmNode node = new SvmNode();
                    // Feature indices are the detector's position 0..n-2 in gids, so a saved model
                    // only fits data built with the same detector order.
                    node.index = j;
                    node.value = value;
                    problem.x[i][j] = node;
                }
            }
        }

        return problem;
    }
}
