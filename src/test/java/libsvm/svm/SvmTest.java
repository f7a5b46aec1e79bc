package libsvm.svm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
	 * Points of a 6 x 6 grid in [0, 1]^2 labelled 2 x1 - x2 + 1.
	 */
	private static SvmProblem plane() {
		final SvmProblem problem = new SvmProblem();
		problem.l = 36;
		problem.x = new SvmNode[36][];
		problem.y = new double[36];
		for (int k = 0; k < 36; k++) {
			problem.x[k] = vector(0, k / 6 / 5.0, 1, k % 6 / 5.0);
			problem.y[k] = 2 * problem.x[k][0].value - problem.x[k][1].value + 1;
		}
		return problem;
	}

	private static SvmParameters parameters(final int svmType, final int kernelType) {
		final SvmParameters parameters = new SvmParameters();
		parameters.svmType = svmType;
		parameters.kernelType = kernelType;
		parameters.gamma = 0.5;
		parameters.degree = 2;
		parameters.C = 10;
		return parameters;
	}

	@Test
	void epsilonAndNuSvrFitAPlane() {
		final SvmProblem problem = plane();
		// epsilon-SVR keeps within its tube of width p; nu-SVR finds a narrower one here.
		final double[][] cases = { { SvmParameters.EPSILON_SVR, 0.1 + 1e-3 }, { SvmParameters.NU_SVR, 0.02 } };
		for (final double[] c : cases) {
			final SvmModel model = Svm.train(problem, parameters((int) c[0], SvmParameters.LINEAR));
			for (int k = 0; k < problem.l; k++)
				assertEquals(problem.y[k], Svm.predict(model, problem.x[k]), c[1]);
			assertEquals(0.5, Svm.predict(model, vector(0, 0.25, 1, 1)), c[1]);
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
