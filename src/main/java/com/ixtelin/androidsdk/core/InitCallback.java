/*
 * Two no-argument callbacks, for success and error, with error() reporting no cause.
 */
package com.ixtelin.androidsdk.core;

public interface InitCallback {
    public void success();
    public void error();
}
