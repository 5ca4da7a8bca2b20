/*
 * Keeps a shared queue of DataBlock tasks. processNext walks it in order, removes tasks already
 * shown, and builds a FormScreen for the first unshown one, then stops.
 */
package unnamed;

import java.util.Vector;

public final class TaskQueue {
    public static Vector tasks = new Vector(1, 1);

    public static void enqueue(DataBlock task) {
        tasks.addElement(task);
    }

    public static void remove(DataBlock task) {
        if (null != task) {
            // A task with pending flags is not dropped: the flags are applied and the task stays
            // queued.
            if (task.pending != null) {
                AdFlags.apply(task.pending);
            } else {
                tasks.removeElement(task);
            }
        }
    }

    public static void processNext() {
        for (int i = 0; i < tasks.size(); i++) {
            DataBlock task = (DataBlock) tasks.elementAt(i);
            if (!task.shown) {
                FormScreen form = new FormScreen(task);
                form.buildForm();
                return;
            }

            remove(task);
            // A removed task leaves the next one at i.
            if (!tasks.contains(task)) i--;
        }
    }
}
