/*
 * Serializable holder for a count, a double array and SvmNode rows.
 */
package libsvm;

import java.io.Serializable;

public class SvmProblem implements Serializable {
	
	public int l;
	public double[] y;
	public SvmNode[][] x;
}
