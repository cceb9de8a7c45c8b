/*
 * Runs delayed jobs on one background thread: each job is a three-slot array holding a type byte,
 * a due time and its data, and schedule stamps the due time, starts the thread if needed and
 * appends the job. The loop waits on a lock while the queue is empty, then walks the queue
 * round-robin every 50 ms, skipping jobs not yet due. Type 0 jobs select an item on the current
 * card and register its hit region, and type 1 jobs drive scrolling on the shared GameCanvas until
 * it finishes. Finished jobs, failed jobs and stale type 0 jobs are removed.
 */
package unnamed;

import java.util.Vector;

public final class TaskQueue extends Thread {
    /**
     * Created when the class loads, so GameCanvas.getInstance must already work at that point;
     * state keeps that canvas for type 1 jobs.
     */
    private static TaskQueue instance = new TaskQueue();
    private Vector   queue;
    private GameCanvas   state;
    private Object   lock;

    private TaskQueue() {
        lock  = new Object();
        queue = new Vector(5);
        state = GameCanvas.getInstance();
    }

    public static TaskQueue getInstance() {
        return instance;
    }

    /**
     * The due time starts at 0, meaning due at once, until schedule overwrites it.
     */
    public static final Object[] createTask(byte type, Object[] data) {
        // [0]=type, [1]=Long fireAt, [2]=data
        return new Object[]{ new Byte(type), new Long(0), data };
    }

    /**
     * Notifying under the lock wakes the loop if it is waiting on an empty queue.
     */
    private final boolean enqueue(Object[] task) {
        if(task == null) {
            return false;
        }
        queue.addElement(task);
        synchronized(lock) {
            lock.notify();
        }
        return true;
    }

    /**
     * Matches only type 0 jobs whose node is the same object and whose slot is equal; holding the
     * Vector's monitor keeps other Vector calls out during the scan.
     */
    public final boolean containsTask(Node node, int slot) {
        synchronized(queue) {
            int size = queue.size();
            for(int i = 0; i < size; i++) {
                Object[] task = (Object[])queue.elementAt(i);
                if(((Byte)task[0]).byteValue() != 0) {
                    continue;
                }
                Object[] data = (Object[])task[2];
                if(data[1] == node && ((Integer)data[2]).intValue() == slot) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeTask(Object[] task) {
        queue.removeElement(task);
    }

    /**
     * The size is read again under the lock, so another thread cannot shrink the queue during
     * the loop.
     */
    public final void removeFirstFlagged() {
        // The unlocked size check is only a fast exit for an empty queue; at most the first type 1
        // job is removed.
        int size = queue.size();
        if(size <= 0) {
            return;
        }
        synchronized(queue) {
            size = queue.size();
            for(int i = 0; i < size; i++) {
                if(((Byte)((Object[])queue.elementAt(i))[0]).byteValue() == 1) {
                    queue.removeElementAt(i);
                    break;
                }
            }
        }
    }

    public final void run() {
        int idx = 0;
        Object[]     task;
        long now;
        do {
            // After waking, scanning restarts from the first job.
            if(queue.size() == 0) {
                try {
                    synchronized(lock) {
                        lock.wait();
                        idx = 0;
                    }
                } catch(Exception e) {}
            }
            Geometry.sleep(50L);

            now = System.currentTimeMillis();
            // The index can fall past the end when jobs were removed; it wraps to 0 and the loop
            // starts over.
            if(idx >= queue.size()) {
                idx = 0;
                continue;
            }

            task = null;
            try {
                task = (Object[])queue.elementAt(idx);
                if(((Long)task[1]).longValue() > now && queue.size() > 0) {
                    // not due yet: move on to the next task
                    try {
                        idx = (idx + 1) % queue.size();
                    } catch(Exception e) {
                    }
                    continue;
                }
                switch(((Byte)task[0]).byteValue()) {
                case 0: // layout task
                    Object[] data  = (Object[])task[2];
                    ItemInfo info    = (ItemInfo)data[0];
                    Node entry   = (Node)data[1];
                    int slot   = ((Integer)data[2]).intValue();
                    // The job applies only if its card is still the current card and the node is
                    // visible at that slot; either way it is removed, so it runs at most once.
                    if(GameCanvas.getInstance().currentPage().getCurrentCard() == info && info.isVisibleAt(entry, slot)) {
                        info.selectIndexOf(Node.intAttribute(ItemInfo.bytesAt(entry, slot), ItemInfo.LINK_FIELDS, 0));
                        removeTask(task);
                        int bounds[] = info.nodeOffset(entry, slot);
                        GameCanvas.getInstance().addHitRegion(new int[] {
                            bounds[0], bounds[1], Node.widthOf(info, entry, slot), Node.heightOf(info, entry, slot)
                        });
                        info.version++;
                        GameCanvas.getInstance().sendKey(2048);
                    } else {
                        removeTask(task);
                    }
                    break;

                case 1: // polling task
                    if(state.isScrollingUp()) {
                        state.updateScroll();
                        // While scrolling up, the job repeats every 600 ms; once scrolling has
                        // finished it sets canvas state 2 and ends, and in any other state it
                        // stays queued and is checked again on the next pass.
                        setExpiry(task, System.currentTimeMillis() + 600L);
                    } else if(state.isScrollFinished()) {
                        state.state = 2;
                        queue.removeElement(task);
                    }
                    break;
                }
                if(queue.size() != 0) {
                    idx = (idx + 1) % queue.size();
                }
            } catch(Exception e) {
                // A job that throws is dropped instead of being retried.
                if(task != null) {
                    removeTask(task);
                }
            }
            GameCanvas.getInstance().serviceRepaints();
        } while(true);
    }

    /**
     * Starts the shared thread on first use; the job becomes due delayMs milliseconds from now, so
     * a delay of 0 makes it eligible on the loop's next 50 ms pass.
     */
    public final boolean schedule(Object[] task, long delayMs) {
        if(instance == null) {
            instance = new TaskQueue();
        }
        if(!instance.isAlive()) {
            instance.start();
        }
        setExpiry(task, System.currentTimeMillis() + delayMs);
        return enqueue(task);
    }

    private static void setExpiry(Object[] task, long valMs) {
        task[1] = new Long(valMs);
    }

}
