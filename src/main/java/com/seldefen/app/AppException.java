/*
 * Each error is built through one of the four factories, which fix its type. The HTTP status given
 * to http(int) is kept only in the message.
 */
package com.seldefen.app;

/**
 * The app's checked error: what failed (network, HTTP status, JSON) and its cause.
 */
public class AppException extends Exception {

    public static final byte TYPE_NETWORK = 0x01;
    public static final byte TYPE_HTTP_CODE = 0x03;
    public static final byte TYPE_HTTP_ERROR = 0x04;
    public static final byte TYPE_JSON = 0x06;

    private final byte type;

    private AppException(byte type, int code, Exception cause) {
        // Example: http(404) has no cause and gets the message "type 3 code 404"; when there is a
        // cause, the message is the cause's text.
        super(cause == null ? "type " + type + " code " + code : cause.toString(), cause);
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public static AppException http(int code) {
        return new AppException(TYPE_HTTP_CODE, code, null);
    }

    public static AppException http(Exception e) {
        return new AppException(TYPE_HTTP_ERROR, 0, e);
    }

    public static AppException network(Exception e) {
        return new AppException(TYPE_NETWORK, 0, e);
    }

    public static AppException json(Exception e) {
        return new AppException(TYPE_JSON, 0, e);
    }
}
