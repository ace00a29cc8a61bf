// Stand-in for the Facebook SDK's FacebookException (com.facebook:facebook-core), which the registry
// does not serve: the error a sign-in hands to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
