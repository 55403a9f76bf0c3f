// Stand-in for the map SDK's ServiceTask: a BaseTask whose listener may be left out.
package com.esri.core.internal.tasks;

import com.esri.core.io.UserCredentials;

public abstract class ServiceTask extends BaseTask {

    public ServiceTask(TaskParameters actionInput, String serviceURL, UserCredentials credentials) {
        this(actionInput, serviceURL, credentials, null);
    }

    public ServiceTask(TaskParameters actionInput, String serviceURL, UserCredentials credentials,
            TaskListener listener) {
        super(actionInput, serviceURL, credentials, listener);
    }
}
