// Stand-in for the social SDK's com.socialize.error.SocializeException: a failed call, with the HTTP-style result code of the answer (404: no such entity).
package com.socialize.error;

public class SocializeException extends Exception {

    public static final int NOT_FOUND = 404;

    private final int resultCode;

    public SocializeException(String message, int resultCode) {
        super(message);
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
