package jp.co.renvelor.papylessapps.util.labHelper;

/**
 * Result of an in-app billing call: the response code the billing service gave (0 = OK) and a
 * message for it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = ((message == null) ? "" : message) + " (response: " + response + ")";
    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
}
