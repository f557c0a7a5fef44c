/*
 * Callback pair for sync results: onSuccess receives a result object and onFailure receives an
 * Error.
 */
package com.zalvara.hoopla.utils;

public interface SyncHandler {

        void onSuccess(Object result);
        void onFailure(Error error);

}
