package com.mivorio.dev872461.app997192;

/**
 * Told on the main thread when a task has finished, with the task and its result (null when it
 * found nothing). A cancelled task tells nothing.
 */
interface AsyncTaskCompleteListener {
    /**
     * task is the finished task itself, so one listener can serve several tasks.
     */
    void onAsyncTaskComplete(Object task, Object data);
}
