/* Stand-in for the social SDK's error (com.umeng.socialize.exception.SocializeException). */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
    public SocializeException(String message) {
        super(message);
    }
}
