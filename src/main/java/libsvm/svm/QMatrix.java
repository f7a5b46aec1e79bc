package libsvm.svm;

// Q matrix access: get_Q returns one column, get_QD the diagonal.
abstract class QMatrix {
	/**
	 * Columns come back as float, while the diagonal is double.
	 */
	abstract float[] get_Q(int column, int len);
	abstract double[] get_QD();
	abstract void swap_index(int i, int j);
}
