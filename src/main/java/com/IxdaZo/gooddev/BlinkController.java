/*
 * Repeats the given tick on the main looper every 500 ms between start and stop; the loop reposts
 * itself while running is set, and stop clears the flag and drops any queued post.
 */
package com.IxdaZo.gooddev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick every 500 ms on the main thread from start until stop.
 */
public class BlinkController {
	private static final long INTERVAL = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Without this, a second start would post a second chain and tick twice as often.
		if (running) return;
		running = true;
		handler.post(loop);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
