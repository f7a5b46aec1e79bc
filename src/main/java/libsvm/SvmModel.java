package libsvm;

import java.io.Serializable;

/**
 * A trained regression: the sum of coefficient times kernel over the support vectors, less rho.
 */
public class SvmModel implements Serializable {

	public SvmParameters parameters;
	public SvmNode[][] supportVectors;
	public double[] coefficients;
	public double rho;
}
