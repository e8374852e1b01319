/*
 * Builds ffmpeg argument arrays, hands them to the FfmpegRunner singleton, and keeps the app's
 * shared media state in static fields. paths and items are parallel lists with one path and one
 * VideoInfo per index, and the mutators here add, replace, remove or filter both together. Each
 * command builder overwrites outputPath with a fresh movie path and starts a job whose EncodeState
 * reports progress to the dialog, while callers wait on EncodeState.running. Files registered
 * through addTempFile are deleted when CleanupCallback, installed by initEngine, hears that a job
 * finished. Times passed to formatSeconds are in tenths of a second.
 */
package melterix.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import melterix.ffmpeg.EncodeState;
import melterix.ffmpeg.FfmpegException;
import melterix.ffmpeg.FfmpegRunner;
import melterix.ffmpeg.FrameCallback;
import melterix.ffmpeg.TaskListener;

public abstract class Transcoder {

	/**
	 * Refreshed from FfmpegRunner.getInstance before every run.
	 */
	static FfmpegRunner engine;
	protected static String sourcePath, outputPath;
	/**
	 * paths stays index-aligned with items, and gifPaths with gifFiles. tempFiles collects outputs
	 * to delete after a job finishes.
	 */
	protected static List<String> paths = new ArrayList<>(), gifPaths = new ArrayList<>(), tempFiles = new ArrayList<>();
	protected static List<VideoInfo> items = new ArrayList<>();
	protected static List<MediaFile> gifFiles = new ArrayList<>();
	protected static VideoInfo currentItem;
	private static ArrayList<Uri> uris = new ArrayList<>();

	/**
	 * speedLabels[i] is the speed that speedFilters[i] applies. Chained atempo factors multiply,
	 * so 0.5*0.5*0.5 gives 0.125 and 0.5*0.8 gives 0.4.
	 */
	public static String[] speedLabels = new String[] { "0.125", "0.25", "0.4", "0.6", "0.8", "1.0", "1.2", "1.4", "1.6", "1.8", "2.0" };
	public static String[] speedFilters = new String[] { "atempo=0.5,atempo=0.5,atempo=0.5", "atempo=0.5,atempo=0.5", "atempo=0.5,atempo=0.80",
			"atempo=0.6", "atempo=0.8", "atempo=1.0", "atempo=1.2", "atempo=1.4", "atempo=1.6", "atempo=1.8", "atempo=2.0" };
	
	public static float parseSpeed(int position) {
		return Float.parseFloat(speedLabels[position]);
	}
	
	/**
	 * Adds delta once per item, so three items of 10 s with delta -1 give 27.
	 */
	public static int totalLength(int itemCount, int delta) {
		int seconds = 0;
		for (int i = 0; i < itemCount; i++) {
			seconds += getItem(i).getDurationSeconds() + delta;
		}
		return seconds;
	}
	
	public static String getSourcePath() {
		return sourcePath;
	}

	/**
	 * Returns a filter with a trailing space, plus a comma when other filters follow: rotation 90
	 * with hasFilters gives "transpose=1 ,". Any other angle gives an empty string and no comma.
	 */
	protected static String rotationFilter(int rotation, boolean hasFilters) {
		String filter = "";
		if (rotation == 90) filter = "transpose=1 ";
		else if (rotation == 180) filter = "hflip,vflip ";
		else if (rotation == -90 || rotation == 270) filter = "transpose=2 ";
		
		if (hasFilters && filter.length() > 0) filter += ",";

		return filter;
	}
	
	public static String newM4aPath(Context context) {
		return StorageUtils.getAppMusicDir(context) + "/" + StorageUtils.newM4aName();
	}
	
	public static String newMp3Path(Context context) {
		return StorageUtils.getAppMusicDir(context) + "/" + StorageUtils.newMp3Name();
	}

	public static String m4aPath(Context context, String name) {
		return StorageUtils.getAppMusicDir(context) + "/" + name + ".m4a";
	}

	public static String newGifPath(Context context) {
		return StorageUtils.getAppMoviesDir(context) + "/" + StorageUtils.newGifName();
	}
	
	public static String newAudioPathLike(Context context, String path) {
		if (path.endsWith(".mp3")) return newMp3Path(context);
		else return newM4aPath(context);
	}
	
	/**
	 * t is in milliseconds and is cut down to tenths, so 12550 becomes 125.
	 */
	public static String formatTime(long t) {
		int tenths = (int) (t / 100);
		return formatSeconds(tenths);
	}
	
	/**
	 * The argument counts tenths of a second: 125 gives TimeUtils.formatHms(12) followed by
	 * ".500". Values below 10 give zero whole seconds.
	 */
	public static String formatSeconds(int milli) {
		int seconds = 0;
		if (milli > 9) seconds = milli / 10;
		return TimeUtils.formatHms(seconds) + "."  + (milli % 10) + "00";
	}
	
	public static int itemCount() {
		return items.size();
	}
	
	public static String getOutputPath() {
		return outputPath;
	}

	public static String tempDir(Context context) {
		return StorageUtils.getAppMoviesDir(context) + "/" + StorageUtils.newVideoName();
	}

	/**
	 * Installs CleanupCallback so temp files are deleted when the runner reports a finished job. A
	 * failure to install it is only logged.
	 */
	public static void initEngine(Context context) {
		engine = FfmpegRunner.getInstance(context);
		try {
			engine.setListener(new CleanupCallback());
		} catch (FfmpegException e) {
			Log.e("FFMEPG", e.getMessage());
		}
	}

	public static VideoInfo getCurrentItem() {
		return currentItem;
	}

	public static List<String> getPaths() { return paths; }

	public static void setPaths(List<String> paths) {
		Transcoder.paths = paths;
	}
	
	/**
	 * These type checks need a non-null sourcePath; only isVideo catches exceptions, returning
	 * false.
	 */
	public static boolean isGif() {
		return sourcePath.toLowerCase().endsWith(".gif");
	}
	
	public static boolean isVideo() {
		boolean result = false;
		try {
			String type = URLConnection.guessContentTypeFromName(sourcePath);
			if (type != null && type.startsWith("video")) result = true;
		} catch (Exception e) {}
		return  result;
	}
	
	public static boolean isAudio() {
		String type = URLConnection.guessContentTypeFromName(sourcePath);
		return (type != null && type.startsWith("audio"));
	}
	
	public static boolean isMp3() {
		return sourcePath.toLowerCase().endsWith(".mp3");
	}

	public static boolean isM4a() {
		return sourcePath.toLowerCase().endsWith(".m4a");
	}
	
	/**
	 * A screen left by the progress dialog's Cancel (it finishes) starts no further pass of its job.
	 */
	private static boolean isLeft(Context context) {
		return context instanceof Activity && ((Activity) context).isFinishing();
	}

	/**
	 * When execute throws, as while another command runs, the final pass's callback gets the
	 * failure.
	 */
	protected static void runFfmpeg(Context context, String[] ffmpegCommand, DoubleProgressDialog progressDialog, FrameCallback frameCallback, boolean showProgress, int duration) {
		runFfmpegChecked(context, ffmpegCommand, progressDialog, frameCallback, showProgress, duration, false);
	}

	protected static void runFfmpegChecked(Context context, String[] ffmpegCommand, DoubleProgressDialog progressDialog, FrameCallback frameCallback, boolean showProgress, int duration, boolean checkFile) {
		// When the screen is finishing, nothing is started and no callback is told.
		if (isLeft(context)) return;
		engine = FfmpegRunner.getInstance(context);
		try {
			// The duration and checkFile go to EncodeState, which tracks this job's progress on
			// the dialog.
			engine.execute(ffmpegCommand, new EncodeState(context, progressDialog, frameCallback, showProgress, duration, checkFile));
		} catch (Exception e) {
			if (frameCallback != null) frameCallback.onFailure(e.getMessage());
		}
	}

	/**
	 * length is passed to -t, so it is measured from startTime. When dropAudio is true
	 * the command with -an is chosen.
	 */
	public static String extractClip(Context context, int startTime, int length, String sourcePath, DoubleProgressDialog progressDialog, boolean dropAudio) {
		outputPath = tempDir(context);
		String[] command = new String[] { "-ss", formatSeconds(startTime), "-i", sourcePath, "-t", formatSeconds(length), "-strict", "-2",
				"-preset", "superfast", outputPath };
		String[] videoOnlyCommand = new String[] { "-ss", formatSeconds(startTime), "-i", sourcePath, "-t", formatSeconds(length), "-strict", "-2",
				"-preset", "superfast", "-an", outputPath };
		String[] selectedCommand = dropAudio ? videoOnlyCommand : command;

		// Runs with no frame callback and duration 0; the builders below pass the same values with
		// checkFile true.
		runFfmpegChecked(context, selectedCommand, progressDialog, null, true, 0, true);
		return outputPath;
	}

	public static String addSilentAudio(Context context, String sourcePath, DoubleProgressDialog progressDialog) {
		outputPath = tempDir(context);
		// A silent mono lavfi source supplies the audio track, and -shortest ends the output with
		// the video because that source never ends.
		String[] command = new String[] { "-y", "-i", sourcePath, "-f", "lavfi", "-i", "anullsrc=channel_layout=mono", "-strict", "-2", "-c:v", "libx264", "-force_key_frames", "source", "-c:a", "aac",
				"-preset", "ultrafast", "-shortest", outputPath };

		runFfmpegChecked(context, command, progressDialog, null, true, 0, true);
		return outputPath;
	}

	public static String probeInput(Context context, String sourcePath, DoubleProgressDialog progressDialog) {
		outputPath = tempDir(context);
		// ffmpeg gets an input and no output, so this pass writes nothing to the returned path;
		// callers read the result from EncodeState.
		String[] command = new String[] { "-y", "-i", sourcePath };

		runFfmpegChecked(context, command, progressDialog, null, true, 0, true);
		return outputPath;
	}

	public static String transcodeVideo(Context context, String sourcePath, DoubleProgressDialog progressDialog) {
		outputPath = tempDir(context);
		String[] command = new String[] { "-y", "-i", sourcePath, "-c:v", "libx264", "-force_key_frames", "source", "-pix_fmt", "yuv420p", "-c:a", "aac", "-preset", "ultrafast",
				"-strict", "-2", "-shortest", outputPath };

		runFfmpegChecked(context, command, progressDialog, null, true, 0, true);
		return outputPath;
	}

	public static String addSilentAudioHighBitrate(Context context, String sourcePath, DoubleProgressDialog progressDialog) {
		outputPath = tempDir(context);
		// Same as addSilentAudio, but this also forces yuv420p pixels and 512k audio.
		String[] command = new String[] { 
				"-y", "-i", sourcePath, 
				"-f", "lavfi", "-i", "anullsrc=channel_layout=mono", 
				"-c:v", "libx264", "-force_key_frames", "source", 
				"-pix_fmt", "yuv420p", 
				"-c:a", "aac", 
				"-b:a", "512k", 
				"-preset", "ultrafast", 
				"-strict", "-2", 
				"-shortest", 
				outputPath };

		runFfmpegChecked(context, command, progressDialog, null, true, 0, true);
		return outputPath;
	}

	public static void setSourcePath(String uri) {
		// A null or blank value clears both the path and the item; a non-video path keeps the
		// previous currentItem.
		if (uri != null && uri.trim().length() > 0) {
			Transcoder.sourcePath = uri;
			if (isVideo()) currentItem = new VideoInfo(uri);
		} else {
			currentItem = null;
			Transcoder.sourcePath = null;
		}
	}

	public static void setVideo(int position, String newPath) {
		// Pads both lists with nulls up to position, so setVideo(3, p) on empty lists leaves
		// indices 0 to 2 null until removeInvalid drops them.
		while (position > paths.size() -1) {
			paths.add(null);
			items.add(null);
		}
		paths.set(position, newPath);
		items.set(position, new VideoInfo(newPath));
	}

	public static void addPath(String path) {
		try {
			// The VideoInfo is built first, so if its constructor throws, neither list changes.
			items.add(new VideoInfo(path));
			paths.add(path);
		} catch (Exception e) {}
	}
	
	public static void addVideoInfo(VideoInfo item) {
		try {
			items.add(item);
			paths.add(item.getPath());
		} catch (Exception e) {}
	}
	
	public static void addTempFile(String file) {
		tempFiles.add(file);
	}

	public static void clearPaths() {
		paths.clear();
		items.clear();
	}
	
	public static long sumDuration(int from) {
		long result = 0;
		// Sums getDuration(false) over indices 0 to from-1, so from 0 gives 0.
		for (int k = 0; k < from; k++) {
			result += Transcoder.getItem(k).getDuration(false);
		}
		return result;
	}
	
	public static void removeClip(int position) {
		paths.remove(position);
		items.remove(position);
	}
	
	public static void removeInvalid() {
		List<String> selectedFiles = new ArrayList<>();
		List<VideoInfo> selectedItems = new ArrayList<>();
		// Keeps entries whose path and item are both non-null. An index past the end of items
		// throws inside the try, and that entry is dropped.
		for (int i = 0; i < paths.size(); i++) {
			try {
				if (paths.get(i) != null && getItem(i) != null) {
					selectedFiles.add(paths.get(i));
					selectedItems.add(getItem(i));
				}
			} catch (Exception e) {}
		}
		// New list objects replace the old ones, so a list obtained earlier from getPaths no
		// longer reflects the current state.
		paths = selectedFiles;
		items = selectedItems;
	}
	
	public static VideoInfo getItem(int position) {
		return items.get(position);
	}
	
	public static void removeGifAt(int position) {
		gifPaths.remove(position);
		gifFiles.remove(position);
	}
	
	public static List<MediaFile> getGifFiles() {
		return gifFiles;
	}
	
	public static List<String> getGifPaths() {
		return gifPaths;
	}

	public static ArrayList<Uri> getUris() {
		return uris;
	}

	public static void deleteTempFiles() {
		try {
			// Deletes each registered file that exists, then clears the list whatever the deletes
			// returned.
			for (String filePath : tempFiles) {
				File file = new File(filePath);
				if (file.exists()) file.delete();
			}
		} catch (Exception e) {}
		try {
			tempFiles.clear();
		} catch (Exception e) {}
	}

	/**
	 * Only onFinish acts; start, failure and cancel events leave temp files in place.
	 */
	public static class  CleanupCallback implements TaskListener {

		@Override
		public void onStart() {}

		@Override
		public void onFailure() {}

		@Override
		public void onFinish() {
			deleteTempFiles();
		}

		@Override
		public void onCancel() {}
	}

}
