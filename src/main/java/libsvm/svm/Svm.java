package libsvm.svm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import libsvm.SvmModel;
import libsvm.SvmNode;
import libsvm.SvmParameters;
import libsvm.SvmPrintInterface;
import libsvm.SvmProblem;

/**
 * Trains epsilon-SVR and nu-SVR models, predicts with them, and saves and loads them.
 */
public class Svm {

	private static SvmPrintInterface printInterface = System.out::print;

	/**
	 * Sets where training reports its progress.
	 */
	public static void setPrintInterface(final SvmPrintInterface printInterface) {
		Svm.printInterface = printInterface;
	}

	/**
	 * Solves the dual over 2l variables, the first l for the upper and the last l for the lower
	 * side of the tube, and keeps the points whose coefficient is not zero.
	 */
	public static SvmModel train(final SvmProblem problem, final SvmParameters parameters) {
		final int l = problem.l;
		final boolean nu = parameters.svmType == SvmParameters.NU_SVR;
		final double[] p = new double[2 * l];
		final byte[] y = new byte[2 * l];
		final double[] alpha = new double[2 * l];
		// nu-SVR starts feasible: each side's coefficients sum to C * nu * l / 2.
		double left = parameters.C * parameters.nu * l / 2;

		for (int k = 0; k < l; k++) {
			y[k] = 1;
			y[k + l] = -1;
			if (nu) {
				alpha[k] = alpha[k + l] = Math.min(left, parameters.C);
				left -= alpha[k];
				p[k] = -problem.y[k];
				p[k + l] = problem.y[k];
			} else {
				p[k] = parameters.p - problem.y[k];
				p[k + l] = parameters.p + problem.y[k];
			}
		}

		final Solver solver = new Solver(new SvrQMatrix(problem, parameters), p, y, alpha,
				parameters.C, parameters.eps, nu);
		final double[] solution = solver.solve();
		printInterface.print((solver.converged ? "" : "WARNING: iteration limit reached\n")
				+ "optimization finished, #iter = " + solver.iterations + "\n");

		int count = 0;
		for (int k = 0; k < l; k++) {
			if (solution[k] != solution[k + l])
				count++;
		}

		final SvmModel model = new SvmModel();
		model.parameters = parameters;
		model.rho = solver.rho;
		model.supportVectors = new SvmNode[count][];
		model.coefficients = new double[count];
		count = 0;
		for (int k = 0; k < l; k++) {
			if (solution[k] != solution[k + l]) {
				model.supportVectors[count] = problem.x[k];
				model.coefficients[count++] = solution[k] - solution[k + l];
			}
		}
		return model;
	}

	public static double predict(final SvmModel model, final SvmNode[] x) {
		double sum = -model.rho;
		for (int k = 0; k < model.coefficients.length; k++)
			sum += model.coefficients[k] * kernel(model.supportVectors[k], x, model.parameters);
		return sum;
	}

	public static void saveModel(final String file, final SvmModel model) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(model);
		}
	}

	public static SvmModel loadModel(final String file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (SvmModel) in.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Not a model: " + file, e);
		}
	}

	/**
	 * Linear x.y, poly (gamma x.y + coef0)^degree or rbf exp(-gamma |x-y|^2).
	 */
	static double kernel(final SvmNode[] x, final SvmNode[] y, final SvmParameters parameters) {
		switch (parameters.kernelType) {
		case SvmParameters.POLY:
			return Math.pow(parameters.gamma * dot(x, y) + parameters.coef0, parameters.degree);
		case SvmParameters.RBF:
			return Math.exp(-parameters.gamma * (dot(x, x) + dot(y, y) - 2 * dot(x, y)));
		default:
			return dot(x, y);
		}
	}

	/**
	 * Dot product of two sparse vectors, each sorted by index.
	 */
	private static double dot(final SvmNode[] x, final SvmNode[] y) {
		double sum = 0;
		int i = 0, j = 0;
		while (i < x.length && j < y.length) {
			if (x[i].index == y[j].index)
				sum += x[i++].value * y[j++].value;
			else if (x[i].index < y[j].index)
				i++;
			else
				j++;
		}
		return sum;
	}
}
