/*
 * Receives run events from FfmpegRunner off the main thread, so implementations must move any view
 * work to the UI thread.
 */
package melterix.ffmpeg;

/**
 * Told by FfmpegRunner about its runs, on the runner's worker thread. onStart and onFailure come
 * for every command, onCancel when cancel() ended one, and onFinish when the final pass of a job
 * (the run that reports to a FrameCallback) has ended, whether it succeeded or failed.
 */
public interface TaskListener {

	void onStart();

	void onFailure();

	void onFinish();

	void onCancel();
}
