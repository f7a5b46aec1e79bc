package libsvm;

import java.io.Serializable;

/**
 * Training parameters, saved with the model; Main sets the type, kernel, gamma and degree.
 */
public class SvmParameters implements Serializable {

	public static final int EPSILON_SVR = 3;
	public static final int NU_SVR = 4;
	public static final int LINEAR = 0;
	public static final int POLY = 1;
	public static final int RBF = 2;

	public int svmType;
	public int kernelType;
	public int degree;
	public double gamma;
	public double coef0 = 0;
	/**
	 * Bound of each dual coefficient.
	 */
	public double C = 1;
	/**
	 * Share of support vectors, for nu-SVR.
	 */
	public double nu = 0.5;
	/**
	 * Width of the epsilon tube, for epsilon-SVR.
	 */
	public double p = 0.1;
	/**
	 * Stopping tolerance of the solver.
	 */
	public double eps = 0.001;
	/**
	 * Kernel cache size in MB.
	 */
	public double cacheSize = 100;
}
