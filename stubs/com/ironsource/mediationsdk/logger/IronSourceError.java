// Stand-in for the IronSource SDK's error: a code and a message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    /**
     * Public fields here; the SDK's class exposes them through getErrorCode and getErrorMessage.
     */
    public final int errorCode;
    public final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
