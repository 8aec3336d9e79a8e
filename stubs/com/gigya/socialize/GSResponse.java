// Stand-in for the Gigya Android SDK (not served): GSResponse, the answer to an API request
// (method, error code with 0 for success, error message, data).
package com.gigya.socialize;

public class GSResponse {
    private final String method;
    private final int errorCode;
    private final String errorMessage;
    private final GSObject data;

    public GSResponse(String method, int errorCode, String errorMessage, GSObject data) {
        this.method = method;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data != null ? data : new GSObject();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public GSObject getData() {
        return data;
    }

    @Override
    public String toString() {
        return method + " errorCode=" + errorCode + " " + (errorMessage != null ? errorMessage : "") + " " + data;
    }
}
