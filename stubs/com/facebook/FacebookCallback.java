// Stand-in for the Facebook SDK's FacebookCallback (com.facebook:facebook-core), which the registry
// does not serve: how a sign-in reports its outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
