/*
 * Stand-in for the Play Store's task type, which no registry here serves: a result that comes
 * now or later, handed to the listeners added before or after it comes.
 */
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<ResultT> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private ResultT result;
    private RuntimeExecutionException failure;

    /** Throws the failure of a failed task. */
    public ResultT getResult() {
        if (failure != null) {
            throw failure;
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        return whenDone(() -> {
            if (failure == null) {
                listener.onSuccess(result);
            }
        });
    }

    private Task<ResultT> whenDone(Runnable run) {
        // Runs listeners at once on this thread; Play Core posts them instead.
        if (done) {
            run.run();
        } else {
            waiting.add(run);
        }
        return this;
    }

    /** Ends the task with a result, or with a failure when that is not null. */
    public void complete(ResultT result, RuntimeExecutionException failure) {
        this.result = result;
        this.failure = failure;
        done = true;
        for (Runnable run : waiting) {
            run.run();
        }
        waiting.clear();
    }
}
