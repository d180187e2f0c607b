// Stands in for Connect SDK's ServiceCommandError (com.connectsdk core library, not served by any
// registry). It extends java.lang.Error because callers pass it to disconnect(Error) and
// onDeviceDisconnected(device, Error). Written from its callers.
package com.connectsdk.service.command;

public class ServiceCommandError extends Error {
    private static final long serialVersionUID = 1L;

    protected int code;
    protected Object payload;

    public ServiceCommandError(String message) {
        super(message);
    }

    public ServiceCommandError(int code, String message, Object payload) {
        super(message);
        this.code = code;
        this.payload = payload;
    }

    public static ServiceCommandError notSupported() {
        return new ServiceCommandError(503, "not supported", null);
    }

    /** An error for an HTTP status code. */
    public static ServiceCommandError getError(int code) {
        String message;
        if (code == 400) {
            message = "Bad Request";
        } else if (code == 401) {
            message = "Unauthorized";
        } else if (code == 404) {
            message = "Not Found";
        } else if (code == 500) {
            message = "Internal Server Error";
        } else if (code == 503) {
            message = "Service Unavailable";
        } else {
            message = "Unknown Error";
        }
        return new ServiceCommandError(code, message, null);
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }
}
