// Stand-in for the gateway library's event dispatcher (not available): tasks of one named
// queue run one after the other, in order; different queues run in parallel on the pool.
package alcatel.tess.hometop.gateways.concurrent;

import java.util.ArrayDeque;
import java.util.HashMap;

public class EventDispatcher {

  private final ThreadPool pool;
  private final HashMap<String, Queue> queues = new HashMap<String, Queue>();

  private static class Queue {
    final String name;
    int users;
    boolean running;
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();

    Queue(String name) {
      this.name = name;
    }
  }

  public EventDispatcher(ThreadPool pool) {
    this.pool = pool;
  }

  /** Keeps the named queue while someone uses it. */
  public synchronized void addUser(String name) {
    Queue q = queues.get(name);
    if (q == null)
      queues.put(name, q = new Queue(name));
    q.users++;
  }

  public synchronized void removeUser(String name) {
    Queue q = queues.get(name);
    if (q != null && --q.users <= 0 && q.tasks.isEmpty() && !q.running)
      queues.remove(name);
  }

  public void dispatch(String name, Runnable task) throws InterruptedException {
    final Queue q;
    synchronized (this) {
      Queue found = queues.get(name);
      if (found == null)
        queues.put(name, found = new Queue(name));
      q = found;
      q.tasks.add(task);
      if (q.running)
        return;
      q.running = true;
    }
    pool.run(() -> drain(q));
  }

  private void drain(Queue q) {
    while (true) {
      Runnable next;
      synchronized (this) {
        next = q.tasks.poll();
        if (next == null) {
          q.running = false;
          if (q.users <= 0)
            queues.remove(q.name);
          return;
        }
      }
      try {
        next.run();
      } catch (RuntimeException e) {
        alcatel.tess.hometop.gateways.utils.Traces.def.logWarn("EventDispatcher " + q.name + ": task failed", e);
      }
    }
  }
}
