/*
 * Parses ffmpeg's log for one run, line by line. Progress lines drive the dialog bars, other lines
 * are kept as a five-line tail for the failure message, and some lines set the shared static flags
 * that callers read after the run. FfmpegRunner calls start before the process begins, onLine for
 * each line on its worker thread, and then succeeded and finish. The static flags are shared by
 * all instances, so only the latest run's values survive.
 */
package melterix.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melterix.util.DoubleProgressDialog;

/**
 * The handler of one ffmpeg run. FfmpegRunner hands it every line ffmpeg prints. A run with a
 * FrameCallback is the final pass of a job: it moves the primary bar and reports its outcome.
 * Runs without one are intermediate passes whose callers wait on running.
 */
public class EncodeState {

	/**
	 * True from FfmpegRunner.execute until the run has ended.
	 */
	public static volatile boolean running;
	/**
	 * From the input described by the last run (MediaHelper's probe): clip when the input does not
	 * start at 0, hasAudio when it has an audio stream, so no silent track has to be added.
	 */
	public static volatile boolean clip, hasAudio;
	/**
	 * Set by MediaHelper once a conversion has run.
	 */
	public static volatile boolean completed, ready;
	/**
	 * Set from ffmpeg's failure lines of the last run.
	 */
	public static volatile boolean outOfMemory, noSpaceError, hasAmrNb;

	private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d)\\.(\\d\\d)");
	/**
	 * Reads the start offset from the input's Duration line. A start of 0.000000 parses to 0 and
	 * leaves clip false, while 1.5 sets it.
	 */
	private static final Pattern START = Pattern.compile("Duration: .*, start: (-?[0-9.]+)");

	private final Handler handler;
	private final DoubleProgressDialog dialog;
	private final FrameCallback callback;
	private final boolean doubleProgress, checkFile;
	private final int offset;
	private final LinkedList<String> lastLines = new LinkedList<>();
	private String outputPath;
	private boolean readingInput;

	/**
	 * doubleProgress: the secondary bar follows this pass. offset: the primary bar value at which
	 * the final pass starts. checkFile: success also needs the output file to exist.
	 */
	public EncodeState(Context context, DoubleProgressDialog dialog, FrameCallback callback, boolean doubleProgress, int offset, boolean checkFile) {
		// Bound to the main looper, so callback calls run on the main thread even though onLine
		// and finish run on the runner's thread.
		this.handler = new Handler(context.getMainLooper());
		this.dialog = dialog;
		this.callback = callback;
		this.doubleProgress = doubleProgress;
		this.offset = offset;
		this.checkFile = checkFile;
	}

	boolean isFinalPass() {
		return callback != null;
	}

	/**
	 * Called by the runner before ffmpeg starts. The last argument is the output file.
	 */
	void start(String[] arguments) {
		outputPath = arguments[arguments.length - 1];
		// Clears the per-run flags before ffmpeg prints anything; completed and ready are left as
		// they are.
		clip = hasAudio = outOfMemory = noSpaceError = hasAmrNb = false;
	}

	void onLine(String line) {
		Matcher time = TIME.matcher(line);
		// Example: time=00:01:02.50 gives ((0*60+1)*60+2)*100+50 = 6250. Exactly two digits of
		// hundredths are required.
		if (time.find()) {
			// hundredths of a second, the unit of the callers' secondary maximum (100 per second)
			int progress = ((Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2))) * 60
					+ Integer.parseInt(time.group(3))) * 100 + Integer.parseInt(time.group(4));
			if (doubleProgress) dialog.setSecondaryProgress(progress);
			if (isFinalPass()) {
				// Example: offset 6000 plus 6250 hundredths puts the primary bar at 12250.
				final int value = offset + progress;
				dialog.setProgress(value);
				handler.post(new Runnable() {
					public void run() {
						callback.onProgress(value);
					}
				});
			}
		} else {
			// Only non-progress lines enter the tail, so it holds ffmpeg's last messages rather
			// than its last progress line.
			lastLines.add(line);
			if (lastLines.size() > 5) lastLines.removeFirst();
		}
		// Output sections list streams too, so the start and audio checks only look between an
		// Input header and the next Output or Stream mapping line.
		if (line.startsWith("Input #")) readingInput = true;
		else if (line.startsWith("Output #") || line.startsWith("Stream mapping")) readingInput = false;
		if (readingInput) {
			Matcher start = START.matcher(line);
			if (start.find()) clip = Double.parseDouble(start.group(1)) != 0;
			if (line.contains("Stream #") && line.contains(": Audio: ")) hasAudio = true;
		}
		if (line.contains("No space left on device")) noSpaceError = true;
		if (line.contains("Cannot allocate memory") || line.toLowerCase().contains("out of memory")) outOfMemory = true;
		// "Could not find tag for codec amr_nb ..." or "Decoder (codec amr_nb) not found ..."
		if (line.contains("codec amr_nb")) hasAmrNb = true;
	}

	boolean succeeded(int exitCode) {
		// outputPath is the last argument stored by start, so start must have run before this.
		return exitCode == 0 && (!checkFile || new File(outputPath).exists());
	}

	/**
	 * Reports a final pass that was not cancelled to the callback, then clears running.
	 */
	void finish(final boolean success, boolean cancelled) {
		if (isFinalPass() && !cancelled) {
			// Joined on the worker thread, so the message holds the tail as it stood when the run
			// ended.
			final String message = TextUtils.join("\n", lastLines);
			handler.post(new Runnable() {
				public void run() {
					if (success) callback.onSuccess(outputPath);
					else callback.onFailure(message);
				}
			});
		}
		// Cleared after the post, so a caller polling running may see false before the callback
		// has run on the main thread.
		running = false;
	}
}
