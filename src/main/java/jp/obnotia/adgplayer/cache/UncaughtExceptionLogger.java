package jp.obnotia.adgplayer.cache;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An uncaught exception handler that logs the stack trace and then passes the
 * exception on to the previous default handler.
 */
public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler
{
    /**
     * The default uncaught exception handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;


    /**
     * Constructor.
     */
    public UncaughtExceptionLogger()
    {
        // The current default handler is captured at construction, so this object must be created
        // before it is installed as the default. Otherwise it would forward to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }


    /**
     * The handler that was the default before this one.
     */
    public Thread.UncaughtExceptionHandler getDefaultHandler()
    {
        return defaultHandler;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();
        // The trace is logged before delegating, because the default handler usually ends the
        // process.
        AdgLog.trace(stackTrace);

        // If there was no previous default handler, this call throws a NullPointerException.
        defaultHandler.uncaughtException(thread, ex);
    }
}
