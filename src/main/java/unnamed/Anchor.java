/*
 * Times the playback of one SpriteData animation element. play chooses the element and rewinds the
 * position. Each update then adds scaled time and steps the frame index forward or backward, using
 * each frame's own time. At the last frame it wraps when the loop flag is set, and otherwise stops
 * with finished set.
 */
package unnamed;

/**
 * Plays one animation element: frame index, time in the frame and speed.
 * Flags: 4 = loop, 16 = inactive once finished.
 */
public class Anchor {
	public int element = -1;
	public int index;
	public int savedIndex;
	/**
	 * Speed as 16.16, where 65536 is normal speed and 32768 is half speed.
	 */
	public int scale = 65536;

	private int flags;
	private int elapsed;
	private boolean reverse;
	private boolean paused;
	private boolean finished;

	public void play(final int element, final int flags) {
		// the same loop already running keeps running
		if (element == this.element && flags == this.flags && (flags & 4) != 0 && !finished)
			return;

		this.element = element;
		this.flags = flags;
		index = 0;
		savedIndex = 0;
		elapsed = 0;
		scale = 65536;
		reverse = false;
		finished = false;
	}

	public void update(final int dt) {
		if (element < 0 || paused || finished)
			return;

		// For example, dt 40 at scale 32768 gives a step of 20 ms. savedIndex holds the time spent
		// in the current frame, while elapsed keeps the total.
		final int step = (int) (((long) dt * scale) >> 16);
		elapsed += step;
		savedIndex += step;

		// The index is clamped into range because the element's frame count can be smaller than
		// the index left from an earlier play.
		final int count = SpriteData.getFrameCount(element);
		if (index >= count)
			index = count - 1;
		if (index < 0)
			index = 0;

		int time;
		// A frame time below 1 counts as 1, so the loop always ends. A long dt can pass several
		// frames in one call: with 100 ms frames and 250 ms pending, the index moves two frames
		// and 50 ms is kept.
		while (savedIndex >= (time = Math.max(1, SpriteData.getFrameTime(element, index)))) {
			savedIndex -= time;
			if (reverse) {
				if (index > 0) {
					index--;
				} else if (isLooping()) {
					index = count - 1;
				} else {
					// A non-looping play stops on its last frame, or on its first frame when
					// reversed, and keeps that frame.
					savedIndex = 0;
					finished = true;
					return;
				}
			} else {
				if (index < count - 1) {
					index++;
				} else if (isLooping()) {
					index = 0;
				} else {
					savedIndex = 0;
					finished = true;
					return;
				}
			}
		}
	}

	public boolean isPlaying() {
		return !finished;
	}

	public boolean isLooping() {
		return (flags & 4) != 0;
	}

	public void setLooping(final boolean loop) {
		if (loop)
			flags |= 4;
		else
			flags &= ~4;
	}

	public boolean isActive() {
		// Flag 16 makes a finished element count as inactive. Without that flag, it stays active
		// on its final frame.
		return element >= 0 && !(finished && (flags & 16) != 0);
	}

	public int getFrame() {
		return index;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void setPaused(final boolean paused) {
		this.paused = paused;
	}

	// reverse playback
	public void a(final boolean reverse) {
		this.reverse = reverse;
	}
}
