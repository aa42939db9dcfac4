package com.dorlabex.vampire.de.droid.minigame.ringo;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;

/**
 * tick() keeps a moving-average fps over windowSize frame deltas. limitFrameRate() sleeps so
 * frames follow a 60-tick, one-second cycle.
 */
public class FrameLimiter {
	
	private static final int TICKS_POS_SIZE = 60;
	
	private long[] tickHistory = new long[TICKS_POS_SIZE]; // the last 60 ticks
	private int tickIndex;
	/**
	 * Static, so it is shared by all instances and never reset by reset().
	 */
	private static long lastTickMillis;
	private double averageTickMillis;
	private long cycleStartMillis;
	
	// uptime of the previous tick
	private long lastUptime;
	private long frameDelta;

	private int windowSize;

	private long windowTotal;
	private LinkedList<Long> deltaWindow;
	
	private float fps;
	
	/**
	 * Prefilling windowSize zeros keeps the window length constant, so poll() in tick always
	 * returns a value. windowSize must be above 0, or tick divides by zero.
	 */
	public void reset(int windowSize) {
		this.windowSize = windowSize;
		this.lastUptime = 0;
		this.frameDelta = 0;
		this.windowTotal = 0;
		this.deltaWindow = new LinkedList<Long>();
		for (int i = 0; i < windowSize; i++) {
			deltaWindow.add(Long.valueOf(0));
		}
	}

	public void tick() {
		long curUptime = SystemClock.uptimeMillis();
		// On the first tick after reset lastUptime is 0, so this delta is the whole uptime. It
		// skews fps until it leaves the window.
		this.frameDelta = curUptime - lastUptime;
		this.lastUptime = curUptime;
		this.windowTotal += frameDelta;

		this.deltaWindow.add(frameDelta);
		this.windowTotal -= this.deltaWindow.poll();

		// Integer division: 160 ms over 10 frames gives 16, so fps is 62.5.
		long averageFrameDelta = this.windowTotal / this.windowSize;
		if (averageFrameDelta != 0) {
			this.fps = (float) 1000 / averageFrameDelta;
		} else {
			this.fps = 0;
		}
	}

	public void limitFrameRate() {
		// Enforces the frame rate by sleeping. Within each 60-tick cycle the
		// ticks are paced 16 ms apart; the first tick of a cycle waits until
		// one second has passed since the previous cycle started.

        long delta = 0;
        // sleep until cycle ends
        if (tickIndex == 0)
		{
            // Zero only before the very first call of any instance, since lastTickMillis is
            // static.
            if (lastTickMillis == 0) {
            	delta = 0;
            }else {
            	delta = cycleStartMillis + 1000 - System.currentTimeMillis();
            }
        }
        // sleep until frame is over
        else 
        {
            // Tick i targets cycle start plus 16*i ms. Tick 59 is due at 944 ms, and the next
            // cycle begins at 1000 ms.
            delta = cycleStartMillis + tickIndex * 16 - System.currentTimeMillis();
        }
        if (delta > 0)
        {
        	try
            {
        		 Thread.sleep(delta);
        	}
        	catch (InterruptedException ex)
            {
        		 ex.printStackTrace();
        		 
        		 Log.v("MyLOG","Thread sleep exception");
            }
            
        }
        
        // set the values for the next tick to come
        long millisEnd = System.currentTimeMillis();
        // flag cycle start
        if (tickIndex == 0) cycleStartMillis = millisEnd;
        // store the real time it took to process this frame
        tickHistory[tickIndex] = millisEnd - lastTickMillis;
        // store time for comparison in the next frame
        lastTickMillis = millisEnd;
 
        // check the average processing speed of the last cycle
        if (tickIndex == TICKS_POS_SIZE - 1)
        {
            averageTickMillis = 0;
            for (int i = 0; i < TICKS_POS_SIZE; i++) {
                averageTickMillis += tickHistory[i];
            }
            averageTickMillis /= TICKS_POS_SIZE;
        }
 
        // keeps the iteratation of tickIndex at 0 to 59
        tickIndex = (tickIndex + 1) % TICKS_POS_SIZE;
	}

}
