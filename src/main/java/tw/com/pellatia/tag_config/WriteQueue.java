/*
 * Callers of queueRunnable must call issue() once each operation completes; each issue() hands the
 * busy flag to the oldest held operation, or clears it when none is held.
 */
package tw.com.pellatia.tag_config;

import java.util.LinkedList;

/**
 * Android runs one GATT operation at a time. queueRunnable runs an operation at once when none
 * is in flight and holds it otherwise; issue() ends the one in flight and starts the next held
 * one; flush() drops all that is held. GATT callbacks arrive on another thread than the UI's, so
 * the state is guarded, and each operation runs outside the lock.
 */
public class WriteQueue {
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private boolean busy;

	public void queueRunnable(Runnable runnable){
		synchronized (this){
			if (busy){
				queue.add(runnable);
				return;
			}
			busy = true;
		}
		runnable.run();
	}
	public void issue(){
		Runnable next;
		synchronized (this){
			next = queue.poll();
			// Busy stays true while next runs, so operations queued meanwhile are held.
			busy = (next != null);
		}
		if (next != null){
			next.run();
		}
	}
	public synchronized void flush(){
		queue.clear();
		busy = false;
	}
}
