/*
 * A ThreadPoolExecutor with unchanged scheduling that writes a debug line through LogUtil before
 * and after each task and once the pool has terminated. Calling super first keeps the base class
 * hooks in effect.
 */
package com.taldenex.attendance.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyThreadPool extends ThreadPoolExecutor {
    public MyThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        LogUtil.d("ThreadPool: 开始任务");
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // Runs after every task, including one that threw, but the Throwable t is not logged.
        super.afterExecute(r, t);
        LogUtil.d("ThreadPool: 结束任务");
    }

    @Override
    protected void terminated() {
        super.terminated();
        LogUtil.d("ThreadPool: 关闭线程池");
    }
}
