/*
 * Gives android.graphics.Interpolator's native methods a Java body under Robolectric. Each handle
 * is a number from a counter, mapped in a shared map to that interpolator's frame times and value
 * rows. The constructor takes a handle and sizes its arrays through nativeReset. nativeSetKeyFrame
 * fills one frame, nativeTimeToValues interpolates between frames, and nativeDestructor drops the
 * entry.
 */
package com.obdefen.ephone;

import android.graphics.Interpolator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's native key-frame interpolator, which Robolectric's legacy graphics leave without a
 * body: with it, a scroll bar's fade ends as on a device and the screen goes still.
 */
@Implements(Interpolator.class)
public class KeyFrames {
	/**
	 * Results of nativeTimeToValues: between frames, at or before the first, at or after the last.
	 */
	private static final int NORMAL = 0, FREEZE_START = 1, FREEZE_END = 2;
	/**
	 * Keyed by handle; an entry lives until nativeDestructor removes it.
	 */
	private static final Map<Long, KeyFrames> all = new ConcurrentHashMap<>();
	/**
	 * Handles begin at 1 and are never reused.
	 */
	private static final AtomicLong next = new AtomicLong(1);

	private int[] times;
	private float[][] values;

	@Implementation
	protected static long nativeConstructor(int valueCount, int frameCount) {
		long instance = next.getAndIncrement();
		nativeReset(instance, valueCount, frameCount);
		return instance;
	}

	@Implementation
	protected static void nativeDestructor(long instance) {
		all.remove(instance);
	}

	@Implementation
	protected static void nativeReset(long instance, int valueCount, int frameCount) {
		// Replaces the frames for the handle with zeroed arrays of the new size.
		KeyFrames k = new KeyFrames();
		k.times = new int[frameCount];
		k.values = new float[frameCount][valueCount];
		all.put(instance, k);
	}

	@Implementation
	protected static void nativeSetKeyFrame(long instance, int index, int msec, float[] values, float[] blend) {
		KeyFrames k = all.get(instance);
		k.times[index] = msec;
		// Copies as many values as the frame row holds.
		System.arraycopy(values, 0, k.values[index], 0, k.values[index].length);
	}

	/** Linear between the key frames, held at the first before it and at the last after it. */
	@Implementation
	protected static int nativeTimeToValues(long instance, int msec, float[] values) {
		KeyFrames k = all.get(instance);
		// Frame times are taken to rise with the index.
		int last = k.times.length - 1;
		if (msec <= k.times[0] || msec >= k.times[last]) {
			float[] held = msec <= k.times[0] ? k.values[0] : k.values[last];
			if (values != null)
				System.arraycopy(held, 0, values, 0, held.length);
			return msec <= k.times[0] ? FREEZE_START : FREEZE_END;
		}
		int i = 1;
		// Stops at the first frame whose time is not below msec; the bounds check above ensures it
		// lies before or at the last.
		while (k.times[i] < msec)
			i++;
		// With frames at 0 and 200 ms holding 1 and 0, msec 50 gives t 0.25 and value 0.75.
		float t = (msec - k.times[i - 1]) / (float) (k.times[i] - k.times[i - 1]);
		if (values != null)
			for (int v = 0; v < values.length && v < k.values[i].length; v++)
				values[v] = k.values[i - 1][v] + t * (k.values[i][v] - k.values[i - 1][v]);
		return NORMAL;
	}
}
