/*
 * Carries the reason FfmpegRunner refused to set a listener or start a command.
 */
package melterix.ffmpeg;

/**
 * Thrown by FfmpegRunner when ffmpeg cannot be found or a command is already running.
 */
public class FfmpegException extends Exception {

	public FfmpegException(String message) {
		super(message);
	}
}
