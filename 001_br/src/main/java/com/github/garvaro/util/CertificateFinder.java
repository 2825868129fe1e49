package com.github.garvaro.util;

/**
 * A background task that runs until stop() is called; run() checks isStop().
 */
public abstract class CertificateFinder implements Runnable
{
    private volatile boolean stop;

    public void stop()
    {
        stop = true;
    }

    public boolean isStop()
    {
        return stop;
    }
}
