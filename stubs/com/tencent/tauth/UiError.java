/*
 * Stand-in for the QQ Connect SDK's error value (com.tencent.tauth), a sign-in/share service that no
 * package registry serves and that is not rebuilt here.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
