/*
 * Stand-in for the QQ Connect SDK's result listener (com.tencent.tauth), a sign-in/share service that no
 * package registry serves and that is not rebuilt here.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
