package libsvm.svm;

/**
 * SMO decomposition for min 0.5 a'Qa + p'a with 0 <= a <= C and sum y a fixed. For nu-SVR the sums
 * of each sign are fixed apart, so both variables of a step share a sign. Each step moves the
 * pair with the largest second-order gain; variables stuck at a bound are shrunk away and brought
 * back, with their gradient rebuilt, before the solution is accepted.
 */
class Solver {

	private static final double TAU = 1e-12;

	private final QMatrix q;
	private final double[] qd;
	private final double[] p;
	private final byte[] y;
	private final double[] alpha;
	private final double c;
	private final double eps;
	/**
	 * Signs whose variables are selected and solved apart: 0 for all of them together.
	 */
	private final int[] classes;
	private final int l;
	private final double[] grad;
	/**
	 * C times the sum of the columns of the variables at C, to rebuild shrunk gradients.
	 */
	private final double[] gradBar;
	private final int[] order;
	private int active;
	int iterations = 0;
	boolean converged = true;
	double rho;

	Solver(final QMatrix q, final double[] p, final byte[] y, final double[] alpha, final double c,
			final double eps, final boolean nu) {
		this.q = q;
		this.qd = q.get_QD();
		this.p = p;
		this.y = y;
		this.alpha = alpha;
		this.c = c;
		this.eps = eps;
		this.classes = nu ? new int[] { 1, -1 } : new int[] { 0 };
		this.l = alpha.length;
		this.grad = new double[l];
		this.gradBar = new double[l];
		this.order = new int[l];
		this.active = l;
	}

	/**
	 * Returns the coefficients in their original order and sets rho.
	 */
	double[] solve() {
		for (int t = 0; t < l; t++) {
			order[t] = t;
			grad[t] += p[t];
			if (alpha[t] > 0) {
				final float[] column = q.get_Q(t, l);
				for (int u = 0; u < l; u++) {
					grad[u] += alpha[t] * column[u];
					if (alpha[t] >= c)
						gradBar[u] += c * column[u];
				}
			}
		}

		// Unscaled data can keep the solver above eps at float precision, so the steps are bounded.
		final long maxIterations = Math.max(10000000L, 100L * l);
		int counter = Math.min(l, 1000);
		while (true) {
			if (iterations == maxIterations) {
				converged = false;
				reconstructGradient();
				active = l;
				break;
			}
			if (--counter == 0) {
				counter = Math.min(l, 1000);
				shrink();
			}
			final int[] pair = select();
			if (pair == null) {
				if (active == l)
					break;
				reconstructGradient();
				active = l;
				continue;
			}
			iterations++;
			update(pair[0], pair[1]);
		}

		rho = classes.length == 1 ? rhoOf(0) : (rhoOf(1) + rhoOf(-1)) / 2;
		final double[] solution = new double[l];
		for (int t = 0; t < l; t++)
			solution[order[t]] = alpha[t];
		return solution;
	}

	private boolean inClass(final int t, final int cls) {
		return cls == 0 || y[t] == cls;
	}

	/**
	 * Whether a step can move the variable in the direction of its sign.
	 */
	private boolean up(final int t) {
		return y[t] > 0 ? alpha[t] < c : alpha[t] > 0;
	}

	private boolean low(final int t) {
		return y[t] > 0 ? alpha[t] > 0 : alpha[t] < c;
	}

	/**
	 * Largest -y G over the up variables and smallest over the low ones, of one class.
	 */
	private double[] extremes(final int cls) {
		final double[] result = { Double.NEGATIVE_INFINITY, -1, Double.POSITIVE_INFINITY };
		for (int t = 0; t < active; t++) {
			if (!inClass(t, cls))
				continue;
			final double v = -y[t] * grad[t];
			if (up(t) && v > result[0]) {
				result[0] = v;
				result[1] = t;
			}
			if (low(t) && v < result[2])
				result[2] = v;
		}
		return result;
	}

	/**
	 * The pair with the largest second-order gain, or null when no class violates the optimality
	 * conditions by eps.
	 */
	private int[] select() {
		int[] best = null;
		double bestGain = 0;
		for (final int cls : classes) {
			final double[] ext = extremes(cls);
			if (ext[0] - ext[2] < eps)
				continue;
			final int i = (int) ext[1];
			final float[] qi = q.get_Q(i, active);
			for (int t = 0; t < active; t++) {
				final double b = ext[0] + y[t] * grad[t];
				if (!inClass(t, cls) || !low(t) || b <= 0)
					continue;
				double a = qd[i] + qd[t] - 2 * y[i] * y[t] * qi[t];
				if (a <= 0)
					a = TAU;
				if (b * b / a > bestGain) {
					bestGain = b * b / a;
					best = new int[] { i, t };
				}
			}
		}
		return best;
	}

	/**
	 * Moves alpha[i] by y[i] s and alpha[j] by -y[j] s, with s as large as the box allows up to the
	 * minimum of the objective along that line.
	 */
	private void update(final int i, final int j) {
		final float[] qi = q.get_Q(i, active);
		final float[] qj = q.get_Q(j, active);
		double a = qd[i] + qd[j] - 2 * y[i] * y[j] * qi[j];
		if (a <= 0)
			a = TAU;
		final double limitI = y[i] > 0 ? c - alpha[i] : alpha[i];
		final double limitJ = y[j] > 0 ? alpha[j] : c - alpha[j];
		final double s = Math.min((-y[i] * grad[i] + y[j] * grad[j]) / a, Math.min(limitI, limitJ));

		final double oldI = alpha[i];
		final double oldJ = alpha[j];
		alpha[i] = s == limitI ? (y[i] > 0 ? c : 0) : oldI + y[i] * s;
		alpha[j] = s == limitJ ? (y[j] > 0 ? 0 : c) : oldJ - y[j] * s;
		final double deltaI = alpha[i] - oldI;
		final double deltaJ = alpha[j] - oldJ;
		for (int t = 0; t < active; t++)
			grad[t] += qi[t] * deltaI + qj[t] * deltaJ;

		updateGradBar(i, oldI);
		updateGradBar(j, oldJ);
	}

	private void updateGradBar(final int t, final double old) {
		if ((old >= c) == (alpha[t] >= c))
			return;
		final double factor = alpha[t] >= c ? c : -c;
		final float[] column = q.get_Q(t, l);
		for (int u = 0; u < l; u++)
			gradBar[u] += factor * column[u];
	}

	/**
	 * Moves to the end of the active set each bounded variable that cannot join a violating pair.
	 */
	private void shrink() {
		for (final int cls : classes) {
			final double[] ext = extremes(cls);
			for (int t = 0; t < active; t++) {
				if (!inClass(t, cls) || (up(t) && low(t)))
					continue;
				final double v = -y[t] * grad[t];
				if (up(t) ? v < ext[2] : v > ext[0]) {
					swap(t, --active);
					t--;
				}
			}
		}
	}

	private void swap(final int i, final int j) {
		q.swap_index(i, j);
		final byte s = y[i];
		y[i] = y[j];
		y[j] = s;
		swap(p, i, j);
		swap(alpha, i, j);
		swap(grad, i, j);
		swap(gradBar, i, j);
		final int o = order[i];
		order[i] = order[j];
		order[j] = o;
	}

	private static void swap(final double[] array, final int i, final int j) {
		final double d = array[i];
		array[i] = array[j];
		array[j] = d;
	}

	/**
	 * Gradient of the shrunk variables from gradBar and the free variables, all of them active.
	 */
	private void reconstructGradient() {
		for (int t = active; t < l; t++)
			grad[t] = gradBar[t] + p[t];
		for (int j = 0; j < active; j++) {
			if (alpha[j] > 0 && alpha[j] < c) {
				final float[] column = q.get_Q(j, l);
				for (int t = active; t < l; t++)
					grad[t] += alpha[j] * column[t];
			}
		}
	}

	/**
	 * Average y G over the free variables of a class, else the middle of its bounds.
	 */
	private double rhoOf(final int cls) {
		double upper = Double.POSITIVE_INFINITY;
		double lower = Double.NEGATIVE_INFINITY;
		double sum = 0;
		int free = 0;
		for (int t = 0; t < l; t++) {
			if (!inClass(t, cls))
				continue;
			final double v = y[t] * grad[t];
			if (up(t) && low(t)) {
				sum += v;
				free++;
			} else if (up(t)) {
				upper = Math.min(upper, v);
			} else {
				lower = Math.max(lower, v);
			}
		}
		return free > 0 ? sum / free : (upper + lower) / 2;
	}
}
