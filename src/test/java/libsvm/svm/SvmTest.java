/*
 * Checks that Svm can train regression models, evaluate kernels, predict, and save and reload
 * models. The helpers build sparse vectors from index and value pairs, a noisy plane problem of
 * 100 points, and parameters with fixed gamma, degree and C. Trained models are checked against
 * the noise-free plane, kernels against hand-computed values, and reloaded models against the
 * originals.
 */
package libsvm.svm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import libsvm.SvmModel;
import libsvm.SvmNode;
import libsvm.SvmParameters;
import libsvm.SvmProblem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SvmTest {

	/**
	 * Arguments alternate index and value; the integer halving drops an odd trailing argument.
	 */
	private static SvmNode[] vector(final double... values) {
		final SvmNode[] x = new SvmNode[values.length / 2];
		for (int k = 0; k < x.length; k++) {
			x[k] = new SvmNode();
			x[k].index = (int) values[2 * k];
			x[k].value = values[2 * k + 1];
		}
		return x;
	}

	/**
	 * Points of a 10 x 10 grid in [0, 1]^2 labelled 2 x1 - x2 + 1, with noise up to 0.3.
	 */
	private static SvmProblem plane() {
		final SvmProblem problem = new SvmProblem();
		problem.l = 100;
		problem.x = new SvmNode[100][];
		problem.y = new double[100];
		for (int k = 0; k < 100; k++) {
			// k / 10 is integer division, so k = 23 gives x1 = 2/9 and x2 = 3/9.
			problem.x[k] = vector(0, k / 10 / 9.0, 1, k % 10 / 9.0);
			problem.y[k] = 2 * problem.x[k][0].value - problem.x[k][1].value + 1 + 0.3 * Math.sin(7 * k);
		}
		return problem;
	}

	private static SvmParameters parameters(final int svmType, final int kernelType) {
		final SvmParameters parameters = new SvmParameters();
		parameters.svmType = svmType;
		parameters.kernelType = kernelType;
		// Gamma 0.5 and degree 2 are the values the hand-computed kernel results depend on.
		parameters.gamma = 0.5;
		parameters.degree = 2;
		parameters.C = 1;
		return parameters;
	}

	@Test
	void epsilonAndNuSvrFitAPlane() {
		final SvmProblem problem = plane();
		for (final int svmType : new int[] { SvmParameters.EPSILON_SVR, SvmParameters.NU_SVR }) {
			final SvmParameters parameters = parameters(svmType, SvmParameters.LINEAR);
			final SvmModel model = Svm.train(problem, parameters);
			// Steps of 0.25 are exact in binary, so x1 takes 0, 0.25, 0.5, 0.75 and 1; on the line
			// x2 = 1 - x1 the plane gives 2 x1 - (1 - x1) + 1 = 3 x1.
			for (double x1 = 0; x1 <= 1; x1 += 0.25)
				assertEquals(3 * x1, Svm.predict(model, vector(0, x1, 1, 1 - x1)), 0.1);
			// At most a share nu of the points lie outside the tube, at least nu are support vectors.
			int bounded = 0;
			for (final double coefficient : model.coefficients)
				bounded += Math.abs(coefficient) == parameters.C ? 1 : 0;
			// Both thresholds of 50 are half of the 100 training points.
			if (svmType == SvmParameters.NU_SVR)
				assertTrue(bounded <= 50 && model.coefficients.length >= 50);
		}
	}

	@Test
	void kernelsMatchHandComputedValues() {
		// x.y = 6 and |x - y|^2 = 3 over the indices 1, 2 and 3.
		final SvmNode[] x = vector(1, 1, 2, 2);
		final SvmNode[] y = vector(2, 3, 3, 1);
		final SvmParameters parameters = parameters(SvmParameters.EPSILON_SVR, SvmParameters.LINEAR);
		parameters.coef0 = 1;
		assertEquals(6, Svm.kernel(x, y, parameters), 1e-12);
		parameters.kernelType = SvmParameters.POLY;
		// (0.5 * 6 + 1)^2 = 16 for the polynomial kernel, and the RBF kernel below is exp(-0.5 *
		// 3).
		assertEquals(16, Svm.kernel(x, y, parameters), 1e-12);
		parameters.kernelType = SvmParameters.RBF;
		assertEquals(Math.exp(-1.5), Svm.kernel(x, y, parameters), 1e-12);
	}

	@Test
	void savedModelPredictsTheSame(@TempDir final Path dir) throws IOException {
		final SvmProblem problem = plane();
		final SvmModel model = Svm.train(problem, parameters(SvmParameters.EPSILON_SVR, SvmParameters.RBF));
		final String file = dir.resolve("svm.model").toString();
		Svm.saveModel(file, model);
		final SvmModel loaded = Svm.loadModel(file);
		for (int k = 0; k < problem.l; k++)
			assertEquals(Svm.predict(model, problem.x[k]), Svm.predict(loaded, problem.x[k]));
	}

	@Test
	void loadingANonModelThrows(@TempDir final Path dir) throws IOException {
		final Path file = Files.writeString(dir.resolve("text.model"), "not a model");
		assertThrows(IOException.class, () -> Svm.loadModel(file.toString()));
	}
}
