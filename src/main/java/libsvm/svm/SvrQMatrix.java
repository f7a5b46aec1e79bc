/*
 * Gives the SMO solver columns of the SVR dual matrix over 2l variables, the first l with sign +1
 * and the last l with -1 for the same points. Kernel rows are computed per point and kept in a
 * least-recently-used cache, so both variables of a point share one row. swap_index permutes sign,
 * index and qd together so that column numbers follow the solver's reordering.
 */
package libsvm.svm;

import java.util.LinkedHashMap;
import java.util.Map;

import libsvm.SvmNode;
import libsvm.SvmParameters;
import libsvm.SvmProblem;

/**
 * Q of the SVR dual: variable t stands for point index[t] with sign[t], and
 * Q[t][u] = sign[t] sign[u] K(index[t], index[u]). Kernel rows of the points are cached.
 */
class SvrQMatrix extends QMatrix {

	private final int l;
	private final SvmNode[][] x;
	private final SvmParameters parameters;
	private final byte[] sign;
	private final int[] index;
	private final double[] qd;
	private final Map<Integer, float[]> cache;
	/**
	 * The solver holds two columns at once, so get_Q fills these in turn.
	 */
	private final float[][] buffers;
	private int next = 0;

	SvrQMatrix(final SvmProblem problem, final SvmParameters parameters) {
		this.l = problem.l;
		this.x = problem.x;
		this.parameters = parameters;
		sign = new byte[2 * l];
		index = new int[2 * l];
		qd = new double[2 * l];
		for (int k = 0; k < l; k++) {
			sign[k] = 1;
			sign[k + l] = -1;
			index[k] = index[k + l] = k;
			qd[k] = qd[k + l] = Svm.kernel(x[k], x[k], parameters);
		}
		buffers = new float[2][2 * l];
		// The number of rows that fit in cacheSize MB at 4 bytes a float per point, at least 2:
		// with the default 100 and l = 48, 104857600 / 192 = 546133 rows.
		final long rows = Math.max(2, (long) (parameters.cacheSize * (1 << 20)) / (4L * Math.max(l, 1)));
		cache = new LinkedHashMap<Integer, float[]>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<Integer, float[]> eldest) {
				return size() > rows;
			}
		};
	}

	@Override
	float[] get_Q(final int column, final int len) {
		final int point = index[column];
		float[] row = cache.get(point);
		if (row == null) {
			row = new float[l];
			for (int k = 0; k < l; k++)
				row[k] = (float) Svm.kernel(x[point], x[k], parameters);
			cache.put(point, row);
		}
		// Only two buffers alternate, so a third call overwrites the array the first call
		// returned. Entries from len upward keep values from earlier calls.
		final float[] out = buffers[next];
		next = 1 - next;
		for (int t = 0; t < len; t++)
			out[t] = sign[column] * sign[t] * row[index[t]];
		return out;
	}

	@Override
	double[] get_QD() {
		return qd;
	}

	@Override
	void swap_index(final int i, final int j) {
		final byte s = sign[i];
		sign[i] = sign[j];
		sign[j] = s;
		final int k = index[i];
		index[i] = index[j];
		index[j] = k;
		final double d = qd[i];
		qd[i] = qd[j];
		qd[j] = d;
	}
}
