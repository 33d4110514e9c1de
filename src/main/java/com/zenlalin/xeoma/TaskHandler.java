/*
 * Calls a callback over and over on a background thread until stopped. start sets the shared
 * isRunning flag and launches a fresh thread. The runner loop calls processTask and then sleeps
 * sleepInterval milliseconds when that is positive. stop clears the flag and waits for the thread
 * to end. The flag is atomic because the caller's thread writes it while the worker thread reads
 * it.
 */
package com.zenlalin.xeoma;

import java.util.concurrent.atomic.AtomicBoolean;

class TaskHandler
{    
	private TaskHandlerCallback		taskRunnerCallback		=	null;
    private InternalRunner 			internalRunner			=	null;
    private Thread					internalRunnerThread	=	null;
    private AtomicBoolean			isRunning				=	new AtomicBoolean(false);
    private long					sleepInterval			=	0;
    
    interface TaskHandlerCallback
    {
    	void processTask();
    }
    
    private class InternalRunner implements Runnable
    {
		@Override
		public void run()
		{
			// The flag is checked once per pass, so after stop clears it the pass under way,
			// including its sleep, still finishes before the loop exits.
			while (isRunning.get() == true)
			{
				taskRunnerCallback.processTask();
				if (sleepInterval > 0)
				{
					try
					{
						Thread.sleep(sleepInterval);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}    	
    };
    
    TaskHandler(long sleepInterval, TaskHandlerCallback taskRunnerCallback)
    {
    	// Zero is accepted and means processTask runs back to back with no pause.
    	if (sleepInterval < 0)
    	{
    		throw new IllegalArgumentException("Sleep interval must be >= 0");
    	}
    	this.sleepInterval		=	sleepInterval;
    	if (taskRunnerCallback == null)
    	{
    		throw new NullPointerException();
    	}
    	this.taskRunnerCallback	=	taskRunnerCallback;
    	setRunningFlag(false);
    }
    
    void start()
    {
    	setRunningFlag(true);
    	// A Thread object can be started only once, so each start wraps the same runner in a new
    	// Thread.
    	recreateThreadProcessors();
    	internalRunnerThread.start();
    }
    
    /**
     * Needs a prior start, since internalRunnerThread is null until then.
     */
    void stop()
    {
    	setRunningFlag(false);
        try
        {
			internalRunnerThread.join();
		} catch (InterruptedException e)
        {
			e.printStackTrace();
		}
    }
    
    private void setRunningFlag(boolean flag)
    {
		isRunning.set(flag);
	}
    
    private void recreateThreadProcessors()
    {
    	if (internalRunner == null)
    	{
    		internalRunner = new InternalRunner();
    	}
        internalRunnerThread	=	new Thread(internalRunner);
    }
}
