/*
 * Keeps one shared instance whose busy flag allows only one command at a time. execute marks the
 * run as started and returns. runCommand then streams the merged output into the EncodeState,
 * tells the TaskListener, clears busy, and only then lets the state report and clear running. A
 * cancel can come before or after the process exists, and the process field, guarded by the
 * instance lock, covers both cases.
 */
package melterix.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ffmpeg executable found on the PATH, one command at a time, on a worker thread. Each
 * line ffmpeg prints goes to the run's EncodeState; the exit status decides success.
 */
public class FfmpegRunner {

	private static FfmpegRunner instance;
	private TaskListener listener;
	private Process process;
	private boolean busy, cancelled;

	/**
	 * The context is not needed: the executable comes from the PATH.
	 */
	public static synchronized FfmpegRunner getInstance(Context context) {
		if (instance == null) instance = new FfmpegRunner();
		return instance;
	}

	/**
	 * Throws when there is no ffmpeg executable on the PATH; the listener is then not set.
	 */
	public void setListener(TaskListener listener) throws FfmpegException {
		String path = System.getenv("PATH");
		// When PATH is unset, the search is skipped and the method throws.
		if (path != null) for (String dir : path.split(File.pathSeparator)) {
			if (new File(dir, "ffmpeg").canExecute()) {
				this.listener = listener;
				return;
			}
		}
		throw new FfmpegException("ffmpeg not found on the PATH");
	}

	/**
	 * Returns at once with EncodeState.running set; throws while another command runs.
	 */
	public synchronized void execute(String[] arguments, final EncodeState state) throws FfmpegException {
		if (busy) throw new FfmpegException("ffmpeg is already running");
		busy = true;
		cancelled = false;
		EncodeState.running = true;
		state.start(arguments);
		// -nostdin keeps ffmpeg from reading standard input, which nothing here writes to.
		final List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
		command.addAll(Arrays.asList(arguments));
		new Thread(new Runnable() {
			public void run() {
				runCommand(command, state);
			}
		}, "ffmpeg").start();
	}

	private void runCommand(List<String> command, EncodeState state) {
		// Read once, so the listener a run started with also receives its end, even if setListener
		// is called in the meantime.
		TaskListener listener = this.listener;
		if (listener != null) listener.onStart();
		int exitCode = -1;
		Process p = null;
		try {
			// ffmpeg writes its log to standard error, so merging the streams lets one reader see
			// every line.
			p = new ProcessBuilder(command).redirectErrorStream(true).start();
			synchronized (this) {
				process = p;
				// Covers a cancel that came before the process existed, when cancel had nothing to
				// destroy.
				if (cancelled) p.destroy();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			// readLine also splits at the carriage returns that end ffmpeg's progress lines
			for (String line; (line = reader.readLine()) != null;) state.onLine(line);
			exitCode = p.waitFor();
		} catch (Exception e) {
			if (p != null) p.destroy();
			// The exception text becomes the last line of the failure message. exitCode stays -1,
			// so succeeded answers false.
			state.onLine(String.valueOf(e.getMessage()));
		}
		boolean wasCancelled;
		synchronized (this) {
			process = null;
			wasCancelled = cancelled;
		}
		boolean success = !wasCancelled && state.succeeded(exitCode);
		if (listener != null) {
			if (wasCancelled) listener.onCancel();
			else if (!success) listener.onFailure();
			if (!wasCancelled && state.isFinalPass()) listener.onFinish();
		}
		// busy is cleared before finish clears running, so a caller that starts its next pass as
		// soon as running is false does not get the already-running exception. The listener calls
		// above come first, so isRunning still answers true inside them.
		synchronized (this) {
			busy = false;
		}
		state.finish(success, wasCancelled);
	}

	public synchronized boolean isRunning() {
		return busy;
	}

	/**
	 * Ends the running ffmpeg process; its EncodeState reports nothing to the callback.
	 */
	public synchronized void cancel() {
		if (!busy) return;
		cancelled = true;
		if (process != null) process.destroy();
	}
}
