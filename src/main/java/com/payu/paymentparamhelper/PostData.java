package com.payu.paymentparamhelper;

/** A built payment post: status "SUCCESS" with the form body as result, or "ERROR" with a code and the message. */
public class PostData {
    /**
     * Compare against the exact strings "SUCCESS" and "ERROR".
     */
    private final String status;
    /**
     * 0 on success; on error a code such as MANDATORY_PARAM_MISSING.
     */
    private final int code;
    private final String result;

    public PostData(String status, int code, String result) {
        this.status = status;
        this.code = code;
        this.result = result;
    }

    public String getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }
}
