package com.cybetec.services.data.fetch;

import com.cybetec.util.TaskRunMode;

/**
 * A fetch for a manager (an ExternalManagers type): the manager's method and its arguments.
 */
public class FetchRequest
{
    public final int managerType;
    public final int methodId;
    public final TaskRunMode mode;
    public final Object[] args;

    public FetchRequest(int managerType, int methodId, TaskRunMode mode, Object... args)
    {
        this.managerType = managerType;
        this.methodId = methodId;
        this.mode = mode;
        this.args = args;
    }

    public String getStringArg(int index)
    {
        return (String) args[index];
    }
}
