/*
 * Callback that takes a single text message to print.
 */
package libsvm;

public interface SvmPrintInterface {
	void print(final String message);
}
