/*
 * Checks how --predict is parsed. Followed by a number it only sets the predicted detector, so the
 * mode stays train; alone it selects predict mode, and with no number given the detector is 79. A
 * detector list with a non-number makes the constructor throw.
 */
package cz.evlevel.fit.rodos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MainParametersTest {

    @Test
    void predictTakesADetectorOrSelectsTheMode() throws Exception {
        MainParameters params = new MainParameters(new String[] { "--train", "--predict", "80", "--detectorType", "asim" });
        assertEquals(MainParameters.MODE_TRAIN, params.mode);
        assertEquals(80, params.predictDetector);

        params = new MainParameters(new String[] { "--predict", "--predict", "80" });
        assertEquals(MainParameters.MODE_PREDICT, params.mode);
        assertEquals(80, params.predictDetector);

        params = new MainParameters(new String[] { "--detectorType", "asim", "--predict" });
        assertEquals(MainParameters.MODE_PREDICT, params.mode);
        assertEquals(79, params.predictDetector);

        assertThrows(Exception.class, () -> new MainParameters(new String[] { "--detectors", "79,x" }));
    }
}
