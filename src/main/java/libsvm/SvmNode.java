/*
 * Serializable pair of an integer index and a double value.
 */
package libsvm;

import java.io.Serializable;

public class SvmNode implements Serializable {
	
	public int index;
	public double value;
}
