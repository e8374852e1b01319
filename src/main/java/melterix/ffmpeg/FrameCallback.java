/*
 * Receives a final pass's outcome and progress, posted to the main looper. EncodeState calls only
 * onSuccess, onFailure and onProgress.
 */
package melterix.ffmpeg;

/**
 * The screen's side of a final ffmpeg pass. EncodeState calls it on the main thread.
 */
public interface FrameCallback {

	/**
	 * outputPath is the file the pass wrote (the command's last argument).
	 */
	void onSuccess(String outputPath);

	/**
	 * message holds ffmpeg's last lines; the EncodeState failure flags are already set.
	 */
	void onFailure(String message);

	/**
	 * progress is on the scale of the dialog's primary bar: the run's offset plus the encoded
	 * time in hundredths of a second.
	 */
	void onProgress(int progress);

	void onMessage(String messageId);
}
