// Stand-in for the map SDK's BaseTask: holds a task's parameters, service URL, credentials and listener.
package com.esri.core.internal.tasks;

import com.esri.core.io.UserCredentials;

public abstract class BaseTask {

    protected TaskParameters actionInput;
    protected String serviceURL;
    private final UserCredentials credentials;
    private final TaskListener listener;

    public BaseTask(TaskParameters actionInput, String serviceURL, UserCredentials credentials,
            TaskListener listener) {
        this.actionInput = actionInput;
        this.serviceURL = serviceURL;
        this.credentials = credentials;
        this.listener = listener;
    }

    public String getServiceURL() {
        return serviceURL;
    }

    public UserCredentials getServiceCredentials() {
        return credentials;
    }

    public TaskListener getListener() {
        return listener;
    }

    public abstract Object execute() throws Exception;
}
