/* Stand-in for the Play Store's task listener, which no registry here serves. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
