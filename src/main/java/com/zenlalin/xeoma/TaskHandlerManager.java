/*
 * Keeps handlers in the order they were added and starts or stops each in that order; a handler
 * added twice is started and stopped twice.
 */
package com.zenlalin.xeoma;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops every added task handler together.
 */
class TaskHandlerManager
{
    private final List<TaskHandler> taskHandlers = new ArrayList<>();

    void addHandler(TaskHandler taskHandler)
    {
        taskHandlers.add(taskHandler);
    }

    void startHandlers()
    {
        for (TaskHandler taskHandler : taskHandlers)
            taskHandler.start();
    }

    void stopHandlers()
    {
        for (TaskHandler taskHandler : taskHandlers)
            taskHandler.stop();
    }
}
