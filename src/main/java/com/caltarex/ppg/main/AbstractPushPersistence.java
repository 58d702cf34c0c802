/*
 * Gives push persistence implementations shared plumbing. init stores the proxylet configuration,
 * reads the archival delay and builds an event dispatcher over a thread pool. The fire methods
 * pass expiration, SMS status and system user events to one optional listener, and dispatchTask
 * runs work on named dispatcher queues. The logging helpers write through the proxylet context
 * when one has been set, and otherwise through Traces.def. init must run before dispatchTask,
 * because the dispatcher is created only there.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.concurrent.EventDispatcher;
import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;

public abstract class AbstractPushPersistence implements PushPersistence {

    // The proxylet context is used to forward log infos.
    private ProxyletContext ctx;
    // The event listener.
    private PushPersistenceListener persistenceListener;
    // The properties.
    private ProxyletConfig conf;
    // The expiration delay.
    private int archivalTime;
    // Event thread pool (used to dispatch add and recurrent events)
    private EventDispatcher tpool;

    /**
     * Reads Push.ArchivalTime (3600 when absent) and Push.EventThreadPoolSize (10 when absent).
     * Calling it again replaces the stored configuration and builds a new dispatcher.
     */
    public void init(ProxyletConfig config) throws ProxyletException {
        conf = config;
          // Get the expiration delay
        archivalTime = this.conf.getIntParameter("Push.ArchivalTime", 3600);
        // The thread pool size used to dispatch event.
        int threadPoolSize = this.conf.getIntParameter("Push.EventThreadPoolSize", 10);
        // Create the event dispatcher.
        ThreadPool pool = new ThreadPool("PPG", threadPoolSize, 1024,
                "buffer", 0);
        tpool = new EventDispatcher(pool);
    }

    /**
     * Holds one listener only: a later call replaces the earlier one, and null makes the fire
     * methods do nothing.
     */
    public void setListener(PushPersistenceListener listener) {
        persistenceListener = listener;
    }

    // Report push message expiration.
    void firePushMessageExpired(final PushMessage msg) {
        // The listener runs synchronously on the calling thread, not through the dispatcher.
        if (null != persistenceListener)
            persistenceListener.handlePushMessageExpired(msg);
    }

    // Report sms status update.
    void fireSmsStatusUpdated(final SmsStatus status) {
        if (null != persistenceListener)
            persistenceListener.handleSmsStatusUpdated(status);
    }

    // Report sys user addition.
    void fireSysUserAdded(final SysUser sysuser) {
        if (null != persistenceListener)
            persistenceListener.handleSysUserAdded(sysuser);
    }

    // Return if the properties are loaded.
    boolean isPropertiesLoaded() {
        // True once init has been called with a non-null configuration.
        return null != conf;
    }

    // Return the expiration delay
    int getArchivalTime() {
        return archivalTime;
    }

    // Enqueue the task for execution.
    void dispatchTask(final String queue, final Runnable task) {
        // Each addUser is matched by exactly one removeUser. It comes in the finally block after
        // the task runs, or in the catch when dispatch is interrupted, in which case the task
        // never runs.
        tpool.addUser(queue);
        try {
            tpool.dispatch(queue, new Runnable() {
                public void run() {
                    // Runs the task at maximum thread priority on the dispatcher's thread.
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    try {
                        task.run();
                    } finally {
                        tpool.removeUser(queue);
                    }
                }
            });
        } catch (InterruptedException e) {
            tpool.removeUser(queue);
        }
    }

    /**
     * Each logging helper below asks the proxylet context first and uses Traces.def only when no
     * context has been set. Output therefore moves to the context as soon as setCtx or
     * setProxyletContext is called.
     */
    boolean isDebugEnabled() {
        if (null != getCtx())
            return getCtx().isDebugEnabled();
        return Traces.def.isEnabled(7);
    }

    void debug(String msg) {
        if (null != getCtx())
            getCtx().debug(msg);
        else
            Traces.def.logDebug(msg);
    }

    boolean isLogEnabled() {
        if (null != getCtx())
            return getCtx().isLogEnabled();
        return Traces.def.isEnabled(6);
    }

    void log(String msg) {
        if (null != getCtx())
            getCtx().log(msg);
        else
            Traces.def.logInfo(msg);
    }

    void log(String msg, Throwable t) {
        if (null != getCtx())
            getCtx().log(msg, t);
        else
            Traces.def.logInfo(msg, t);
    }

    void warn(String msg) {
        if (null != getCtx())
            getCtx().warn(msg);
        else
            Traces.def.logWarn(msg);
    }

    void warn(String msg, Throwable t) {
        if (null != getCtx())
            getCtx().warn(msg, t);
        else
            Traces.def.logWarn(msg, t);
    }

    public void setCtx(ProxyletContext ctx) {
        this.ctx = ctx;
    }

    public ProxyletContext getCtx() {
        return ctx;
    }

    /**
     * Same effect as setCtx.
     */
    public void setProxyletContext(ProxyletContext context) {
        setCtx(context);
    }
}
