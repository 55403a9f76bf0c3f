// Stand-in for the map SDK's TaskParameters: a task's input, turned into REST request fields.
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

public abstract class TaskParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    public TaskParameters() {
    }

    public abstract Map generateRequestParams();

    public abstract boolean validate();
}
