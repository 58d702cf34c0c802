// Stand-in for the gateway library's worker pool (not available), over a JDK executor with a
// bounded queue.
package alcatel.tess.hometop.gateways.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

  private final BlockingQueue<Runnable> queue;
  private final ThreadPoolExecutor executor;

  /** name of the threads, their number, the size of the queue; the last two are not used. */
  public ThreadPool(final String name, int threads, int queueSize, String bufferName, int priority) {
    queue = new ArrayBlockingQueue<Runnable>(queueSize);
    final AtomicInteger n = new AtomicInteger();
    executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
        r -> {
          Thread t = new Thread(r, name + "-" + n.incrementAndGet());
          t.setDaemon(true);
          return t;
        });
    for (int i = 0; i < threads; i++)
      executor.execute(() -> {
        while (true) {
          try {
            queue.take().run();
          } catch (InterruptedException e) {
            return;
          } catch (Throwable t) {
            alcatel.tess.hometop.gateways.utils.Traces.def.logWarn("ThreadPool " + name + ": task failed", t);
          }
        }
      });
  }

  /** Queues a task, waiting while the queue is full. */
  public void run(Runnable task) throws InterruptedException {
    queue.put(task);
  }
}
