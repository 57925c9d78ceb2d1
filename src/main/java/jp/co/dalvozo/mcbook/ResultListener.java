package jp.co.dalvozo.mcbook;

/**
 * Receives the answer of a licence check. Every callback carries the tag the check was started
 * with.
 */
interface ResultListener
{
	/** Not licensed; reason 291 means the check may be retried. */
	void onIndexReady(int reason, Object tag);

	/** Licensed. */
	void onDismiss2(Object tag);

	/** The check could not be made; code is shown as a licensing error. */
	void onCodeResult(int code, Object tag);
}
