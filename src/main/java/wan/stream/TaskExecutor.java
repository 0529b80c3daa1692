/*
 * Holds one shared cached pool that adds threads on demand, so long-running tasks run side by
 * side.
 */
package wan.stream;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TaskExecutor - 后台任务线程池（LAN 套接字任务与心跳循环同时运行）
 */
public class TaskExecutor {
    public static final ExecutorService executor = Executors.newCachedThreadPool();
}
