/*
 * Each operation adds its name to ran, so the list shows what ran at once, what waited for
 * issue(), and what flush() dropped.
 */
package tw.com.pellatia.tag_config;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WriteQueueTest {
	private final List<String> ran = new ArrayList<String>();
	private final WriteQueue queue = new WriteQueue();

	private void queue(final String name) {
		queue.queueRunnable(new Runnable() {
			@Override
			public void run() {
				ran.add(name);
			}
		});
	}

	@Test
	public void holdsOperationsUntilIssueAndFlushDropsThem() {
		queue("read");
		queue("write");
		assertEquals("[read]", ran.toString());
		queue.issue();
		assertEquals("[read, write]", ran.toString());
		queue("held");
		queue.flush();
		// After flush the queue is idle, so issue() runs nothing and next runs at once.
		queue.issue();
		assertEquals("[read, write]", ran.toString());
		queue("next");
		assertEquals("[read, write, next]", ran.toString());
	}
}
