// Stand-in for the map SDK's TaskListener: told of a task's error and completion.
package com.esri.core.internal.tasks;

public interface TaskListener {

    void onError(Throwable error);

    void onCompletion(short status, Object result);
}
