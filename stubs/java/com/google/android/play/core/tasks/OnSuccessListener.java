/* Stand-in for Play Core's task listener (see AppUpdateManagerFactory). */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
