/*
 * An immutable holder built in one constructor call; the result stays an untyped Object, so a
 * caller casts it to whatever the returning step put there. toString prints a null message or
 * result as null.
 */
package com.payu.threedsbase.data;

/** Outcome of a synchronous 3DS step: status 0 for success, its message, and its result. */
public class ResultStatus {
    private final int statusCode;
    private final String message;
    private final Object result;

    public ResultStatus(int statusCode, String message, Object result) {
        this.statusCode = statusCode;
        this.message = message;
        this.result = result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ResultStatus(statusCode=" + statusCode + ", message=" + message + ", result=" + result + ")";
    }
}
