package com.brilevan.forestlakewallpaper;

/**
 * Maps elapsed wall-clock time to a frame number in the start..end range; m_startedTime of 0 means
 * not running.
 */
public class Interpolator {
	private long    m_startedTime;
	private int    m_endFrame;
	private int    m_startFrame;
	private int    m_duration;
	private int    m_timePassedWhenPaused;
	private int    m_framePaused;
	private boolean m_cycled;

	public Interpolator() {
		m_duration = 0;
		m_endFrame = 0;
		m_startFrame = 0;
		// -1 marks "not paused", so getCurrentFrame and isPaused can't tell a paused frame of -1
		// apart from running.
		m_framePaused = -1;
		m_cycled = false;
	}


	public int getCurrentFrame() {
		// if animation is paused we just return the frame
		// we've stopped animation at; it will freeze
		if (m_framePaused != -1)
			return m_framePaused;

		// if animation has't started yet we return the
		// first frame as the current frame
		if (m_startedTime == 0) 
			return m_startFrame;

		// calculates the time passed from the beginning of
		// the animation
		long timePassed = System.currentTimeMillis() - m_startedTime;

		if (m_duration == 0) {
			// if being asked when the duration
			// is zero, just stop animation; animation
			// can't be played for zero time
			stop();
			return m_startFrame;
		}

		// if animation is cycled continue with the
		// time modulo duration (time between loops)   
		if (timePassed >= m_duration) {
			if (!m_cycled) {
				// if animation has finished stop it and
				// return the last frame
				stop();
				return m_endFrame;
			}
			timePassed %= m_duration;
		}

		// calculate how much has the passed time
		// changed the current frame
		float framesPassed=(float)timePassed/ ((float) m_duration/(getFrameCount())) ;
		return (int) framesPassed +m_startFrame;
	}

	/**
	 * Returns the interpolation duration in ms
	 */
	public int getDuration() {
		return m_duration;
	}

	/**
	 * Returns the end frame
	 */
	public int getEndFrame() {
		return m_endFrame;
	}

	/**
	 * Returns the frame count for the period between 
	 * start and end frames
	 */
	public int getFrameCount() {
		return m_endFrame-m_startFrame+1;
	}

	/**
	 * Returns start frame number
	 */
	public int getStartFrame() {
		return m_startFrame;
	}

	public boolean isCycled() {
		return m_cycled;
	}

	public boolean isPaused() {
		return !(m_framePaused == -1);
	}

	/**
	 * Checks if the animation is running
	 */
	public boolean isRunning() {
		// Called for its side effect: a finished, non-cycled animation stops here, so the check
		// below sees it as not running.
		getCurrentFrame();
		return !(m_startedTime == 0);
	}


	/**
	 * Pauses animation
	 */
	public void pause() {
		m_timePassedWhenPaused = (int) (System.currentTimeMillis() - m_startedTime);
		m_framePaused = getCurrentFrame();
		m_startedTime = 0;
	}

	/**
	 * Resumes animation
	 */
	public void resume() {
		// Backdates the start by the time already played, so playback continues from where it was
		// paused.
		m_startedTime = System.currentTimeMillis() - m_timePassedWhenPaused;
		m_timePassedWhenPaused = 0;
		m_framePaused = -1;
	}

	/**
	 * Sets animation duration in ms
	 * @param duration
	 */
	public void setDuration(int duration) {
		m_duration = duration;
	}

	/**
	 * Sets the start and end frame number
	 * @param start start frame number of the range
	 * @param end end frame number of the range
	 */
	public void setFrameRange(int start, int end) {
		m_startFrame = start;
		m_endFrame = end;
	}

	/**
	 * Sets whether the animation should be cycled
	 * @param cycled
	 */
	public void setIsCycled(boolean cycled) {
		m_cycled = cycled;
	}

	/**
	 * Starts animation
	 */
	public void start() {
		m_startedTime = System.currentTimeMillis();
	}

	/**
	 * Stops animation
	 */
	public void stop() {
		m_startedTime = 0;
		m_timePassedWhenPaused = 0;
		m_framePaused = -1;
	}
}
