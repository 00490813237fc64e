/* Stand-in for the Play Store's task listener, which no registry here serves. */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
