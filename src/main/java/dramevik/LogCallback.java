/*
 * Callback the joiner calls once for each log line it emits.
 */
package dramevik;

public interface LogCallback {
	public void onLog(String line);
}
