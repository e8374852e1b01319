/*
 * Builds ffmpeg argument arrays for video, GIF and audio edits and passes each one to the
 * inherited runFfmpeg or runFfmpegChecked. Each method first sets the shared static outputPath and
 * reads shared state such as sourcePath, paths or the current item, so after a call outputPath
 * names the file the last command writes. Multi-stage methods start a stage with runFfmpegChecked,
 * poll EncodeState.running every 100 ms until it clears, and then feed that stage's output into
 * the next command, recording intermediates with addTempFile. Progress on the DoubleProgressDialog
 * is moved by hand between stages, and the secondary bar is reset for each stage.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melterix.ffmpeg.EncodeState;
import melterix.ffmpeg.FrameCallback;
import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.DoubleProgressDialog;
import melterix.util.MediaScanner;
import melterix.util.StickerInfo;
import melterix.util.StorageUtils;
import melterix.util.Transcoder;
import melterix.util.VideoInfo;

/**
 * Every member is static and uses fields such as outputPath, sourcePath and paths that this class
 * does not declare itself.
 */
public class FfmpegCommands extends Transcoder {	
	
	/**
	 * Scales both sides by ratio and rounds each down to an even number. Ratio 0.5 on 1281x721
	 * gives trunc(320.25)*2 = 640 by trunc(180.25)*2 = 360. Audio is re-encoded to AAC, and -y
	 * overwrites an existing output.
	 */
	public static void resize(Context context, float ratio, DoubleProgressDialog dialog, FrameCallback callback,
			int duration) {
		outputPath = tempDir(context);
		String quality = PreferenceActivity.getVideoQuality(context);
		String[] command;
		command = new String[] { "-y", "-i", sourcePath, "-strict", "-2", "-preset", quality, "-c:a", "aac",
				"-pix_fmt", "yuv420p",
				"-vf", "scale = trunc(iw*" + ratio + "/2)*2:trunc(ih*" + ratio + "/2)*2", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}
	
	/**
	 * Cuts a width by height window whose top-left corner is at x,y. Only the cropped picture and
	 * the source audio are mapped, so the source needs an audio stream for -map 0:a to resolve.
	 */
	public static void cropVideo(Context context, int width, int height, int x, int y, DoubleProgressDialog dialog,
			FrameCallback callback, int duration) {
		outputPath = tempDir(context);
		String quality = PreferenceActivity.getVideoQuality(context);
		String[] command;
		command = new String[] { "-y", "-i", sourcePath, "-strict", "-2", "-filter_complex",
				"[0:v]crop=" + width + ":" + height + ":" + x + ":" + y + "[out]", "-preset", quality, "-pix_fmt",
				"yuv420p", "-map", "[out]", "-map", "0:a", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}
	
	/**
	 * Applies the same crop to a GIF read from path, with the GIF demuxer forced by -f gif. The
	 * result goes to a new GIF path instead of a temp file.
	 */
	public static void cropGif(Context context, int width, int height, int x, int y, DoubleProgressDialog dialog,
			FrameCallback callback, int duration, String path) {
		outputPath = newGifPath(context);
		String quality = PreferenceActivity.getGifQuality(context);
		String[] command;
		command = new String[] { "-f", "gif", "-i", path, "-vf", "crop=" + width + ":" + height + ":" + x + ":" + y,
				"-strict", "-2", "-preset", quality, "-pix_fmt", "yuv420p", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}
	
	/**
	 * Cuts duration from start out of an audio file, and -vn drops any picture stream such as
	 * cover art. setSourcePath runs before the isMp3 and isM4a checks, and those checks pick the
	 * output path.
	 */
	public static void trimAudio(Context context, int start, int duration, String inputPath, DoubleProgressDialog dialog,
			FrameCallback callback, int progressOffset) {
		setSourcePath(inputPath);
		String command[];
		if (isMp3()) {
			outputPath = newMp3Path(context);
		} else if (isM4a()) {
			outputPath = newM4aPath(context);
		}
		// Because -ss comes before -i it seeks the input, and -t after it limits how much is read
		// from that point.
		command = new String[] { "-ss", formatSeconds(start), "-i", inputPath, "-t", formatSeconds(duration), "-vn",
				"-strict", "-2", outputPath };
		runFfmpeg(context, command, dialog, callback, false, progressOffset);
	}
	
	/**
	 * Stream copy keeps the encoded data unchanged, so no re-encode happens. -avoid_negative_ts 1
	 * shifts the timestamps so the output does not start below zero.
	 */
	public static void trimVideo(Context context, int startTime, int length, DoubleProgressDialog dialog,
			FrameCallback callback, int progressOffset) {
		outputPath = tempDir(context);
		
		String[] command;
	command = new String[] { "-ss", formatSeconds(startTime), "-i", sourcePath, "-t", formatSeconds(length), "-strict",
			"-2", "-c", "copy", "-avoid_negative_ts", "1",  outputPath };
		
		runFfmpeg(context, command, dialog, callback, false, progressOffset);
	}

	/**
	 * (degree + 360) % 360 maps -90 to 270 and 450 to 90. Any degree from -360 upward ends in the
	 * range 0 to 359.
	 */
	public static void rotateVideo(Context context, int degree, DoubleProgressDialog dialog, FrameCallback callback,
			int duration) {
		outputPath = tempDir(context);
		String quality = PreferenceActivity.getVideoQuality(context);
		String[] command;
		// The turn goes into the picture: the host's ffmpeg (5.1) drops rotate metadata when it encodes.
		command = new String[] { "-y", "-i", sourcePath, "-strict", "-2", "-preset", quality,
				"-vf", rotationFilter((degree + 360) % 360, false), "-pix_fmt", "yuv420p", outputPath };
	
		runFfmpeg(context, command, dialog, callback, true, duration);
	}

	/**
	 * Unlike rotateVideo, the degree goes to rotationFilter as given, with no wrap into 0 to 359.
	 */
	public static void rotateGif(Context context, int degree, DoubleProgressDialog dialog, FrameCallback callback,
			int duration, String inputPath) {
		outputPath = newGifPath(context);
		String quality = PreferenceActivity.getGifQuality(context);
		String[] command;
		command = new String[] { "-f", "gif", "-i", inputPath, "-strict", "-2", "-preset", quality, "-pix_fmt",
				"yuv420p", "-filter:v", rotationFilter(degree, false), outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}

	/**
	 * The parameters sourcePath and outputPath shadow the shared fields, so this method leaves the
	 * static outputPath untouched. Frames are written as output001.png, output002.png and so on
	 * inside the outputPath folder. -vsync 0 passes each decoded frame through without duplicating
	 * or dropping frames to match a fixed rate.
	 */
	public static void extractFrames(Context context, String sourcePath, String outputPath, DoubleProgressDialog dialog,
			FrameCallback callback, int duration) {
		String[] command = new String[] {"-i", sourcePath, "-vsync", "0", outputPath + "/output%03d.png"};
		runFfmpeg(context, command, dialog, callback, true, duration);
	}

	/**
	 * dimensions goes to -s as a single WIDTHxHEIGHT string such as 320x240, so the aspect ratio
	 * is kept only if the caller's string keeps it.
	 */
	public static void resizeGif(Context context, String dimensions, DoubleProgressDialog dialog, FrameCallback callback,
			int duration, String path) {
		outputPath = newGifPath(context);
		String quality = PreferenceActivity.getGifQuality(context);
		String[] command;
		command = new String[] { "-f", "gif", "-i", path, "-strict", "-2", "-s", dimensions, "-preset", quality,
		"-pix_fmt", "yuv420p", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}

	/**
	 * Joins every item in paths into one video. If all items share the first item's width, height
	 * and rotation, and those sides are even, their streams are concatenated directly. Otherwise
	 * each clip is fitted into the preferred width by height frame over a blurred, stretched copy
	 * of itself before concatenation.
	 */
	public static void joinVideos(Context context, DoubleProgressDialog dialog, FrameCallback callback, int duration) {
		outputPath = tempDir(context);
		String quality = PreferenceActivity.getVideoQuality(context);
		String width = PreferenceActivity.getVideoWidth(context);
		String height = PreferenceActivity.getVideoHeight(context);
		List<String> command = new ArrayList<String>();
		String[] ffmpegCommand;
		command.add("-y");
		boolean same = true;
		int width1 =  getItem(0).getWidth();
		int height1 =  getItem(0).getHeight();
		int rotation =  getItem(0).getRotation();
		
		// Adds one input per item in order, so input i is item i. Once one item differs, same
		// stays false for all later items.
		for (int i = 0; i < itemCount(); i++) {
			command.add("-i");
			command.add(paths.get(i));
			if(same)
				if (width1 == getItem(i).getWidth() && height1 == getItem(i).getHeight() && rotation == getItem(i).getRotation())
					same = true;
				else
					same = false;
		}
		// odd dimensions cannot be concatenated directly with libx264
	 if(width1 % 2 == 1 || height1 % 2 == 1)
			same = false;
		// Concat takes the streams in the order video 0, audio 0, video 1, audio 1 and so on, so
		// every input must carry both video and audio.
		if (same) {
			command.add("-strict");
			command.add("-2");
			command.add("-preset");
			command.add(quality);
			command.add("-filter_complex");
			String concatination = "";
			for (int i = 0; i < itemCount(); i++) {
				// With three items this builds [0:v][0:a][1:v][1:a][2:v][2:a].
				concatination = concatination + "[" + i + ":v]" + "[" + i + ":a]";
			}
			command.add(concatination + "concat=n=" + itemCount() + ":v=1:a=1[v][a]");
			command.add("-ac");
			command.add("2");
			command.add("-c:v");
			command.add("libx264");
			command.add("-pix_fmt");
			command.add("yuv420p");
			command.add("-map");
			command.add("[v]");
			command.add("-map");
			command.add("[a]");
		} else {
			command.add("-strict");
			command.add("-2");
			command.add("-preset");
			command.add(quality);
			command.add("-filter_complex");
			String scaling = "";
		
			for (int i = 0; i < itemCount(); i++) {
			
					// The first chain for each clip stretches it to the full frame, sets square
					// sample and display aspect, blurs it heavily and resets its timestamps, then
					// labels it vblur i.
					scaling = scaling+ "[" + i + ":v]   scale=" + width + ":" + height + ",setsar=1:1,setdar=1:1,    boxblur=45 , setpts=PTS-STARTPTS[vblur"+i+"];";
				// The second chain fits the clip inside the frame and pads it centred. For a
				// 720x1280 frame and a 1920x1080 clip, min(0.375, 1.185) = 0.375 gives 720x405,
				// padded with about 437 rows above.
				scaling = scaling+ "[" + i + ":v]   scale=iw*min("+width+"/iw\\,"+height+"/ih):ih*min("+width+"/iw\\,"+height+"/ih), pad="+width+":"+height+":("+width+"-iw*min("+width+"/iw\\,"+height+"/ih))/2:("+height+"-ih*min("+width+"/iw\\,"+height+"/ih))/2:0x00000000 ,setsar=1:1,setdar=1:1, setpts=PTS-STARTPTS  [v"+i+"];";
			}
		
			if(!same)
			for(int i=0;i<itemCount();i++){
				// Lays each fitted clip over its blurred copy and reuses the label v i for the
				// result, which the concat below then reads.
				scaling = scaling+ "[vblur"+i+"][v"+i+"] overlay [v"+i+"];";
			}
		
			for (int i = 0; i < itemCount(); i++) {
				scaling = scaling + "[v" + i + "]" + "[" + i + ":a]";
			}
			command.add(scaling + "concat=n=" + itemCount() + ":v=1:a=1[v][a]");
			command.add("-ac");
			command.add("2");
			
			if(!same){
			// -s forces the output to the preferred frame size.
			command.add("-s");
			command.add(width + "x" + height);
			}
			
			command.add("-c:v");
			command.add("libx264");
			command.add("-pix_fmt");
			command.add("yuv420p");
			command.add("-map");
			command.add("[v]");
			command.add("-map");
			command.add("[a]");
			// The output is cut 500 short of the summed item durations, in the unit sumDuration
			// returns, and formatTime turns that value into the -t argument.
			long dura = sumDuration(itemCount()) - 500;
			command.add("-t");
			command.add(formatTime(dura));
		}
		command.add(outputPath);
		
		ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);

		runFfmpeg(context, ffmpegCommand, dialog, callback, true, duration);
	}

	/**
	 * speedLabels and speedFilters share the same speed index. The label divides the video
	 * timestamps, so a label of 2 halves every PTS and doubles playback speed. The matching
	 * speedFilters string is used as the audio chain.
	 */
	public static void applySpeed(Context context, DoubleProgressDialog dialog, FrameCallback callback, int duration,
			int speed) {
		outputPath = tempDir(context);
		
		String[] command = new String[] { "-i", sourcePath, "-filter_complex",
				"[0:v] setpts=(1/" + speedLabels[speed] + ")*PTS[out];[0:a]" + speedFilters[speed] + "[outa]", "-strict", "-2", "-preset",
				"superfast", "-map", "[out]", "-map", "[outa]", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}

	/**
	 * Puts the source into a width by height frame without cropping. The whole picture is fitted
	 * and centred over a stretched, blurred copy of itself, and that copy fills the bars. The
	 * source audio is mapped without any filter.
	 */
	public static void convertWithoutCrop(Context context, DoubleProgressDialog dialog, FrameCallback callback, int duration,
			int width, int height) {
		outputPath = tempDir(context);
		String scale = "[0:v]  scale=" + width + ":" + height+",    boxblur=89 , setpts=PTS-STARTPTS[vblur0];";
		scale = scale + "[0:v] scale=iw*min("+width+"/iw\\,"+height+"/ih):ih*min("+width+"/iw\\,"+height+"/ih), pad="+width+":"+height+":("+width+"-iw*min("+width+"/iw\\,"+height+"/ih))/2:("+height+"-ih*min("+width+"/iw\\,"+height+"/ih))/2:0x00000000 , setpts=PTS-STARTPTS  [v0];";
		scale = scale + "[vblur0][v0] overlay [v]";
		String[] command = new String[] { "-y", "-i", sourcePath, "-filter_complex", scale,
				"-map", "[v]","-map", "0:a", "-strict", "-2", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}
	
	/**
	 * Makes a GIF from the current item in up to two passes. An optional stream-copied trim comes
	 * first. Then one encode applies speed, a 15 fps rate, a fit into 640x640, an optional logo
	 * and the stickers. For mode 2, a second pass appends the reversed clip.
	 */
	public static void convertToGif(Context context,
			DoubleProgressDialog dialog, FrameCallback callback, int progressOffset, int start, int duration,
			int speedIndex, List<StickerInfo> overlays, String overlayPath, int mode) {
		outputPath = newGifPath(context);
		
		String sourcePath2 = sourcePath;
		
		// A trim pass runs only when the requested duration differs from the item's
		// getDuration(false) divided by 100.
		boolean trim = duration == (getCurrentItem().getDuration(false))/100 ? false : true;
		
		if(trim) {
			sourcePath2 = tempDir(context);
			String[] command;
			command = new String[] {"-ss", formatSeconds(start), "-i", sourcePath, "-t", formatSeconds(duration), "-c", "copy",
			 "-avoid_negative_ts", "1", sourcePath2	};
			dialog.setSecondaryProgress(0);
			// For this stage, the secondary bar's maximum is ten times the trimmed duration.
			dialog.setSecondaryMax(Float.valueOf(duration*10).intValue());
			runFfmpegChecked(context, command, dialog, null, true, progressOffset, true);
			// wait for the running encode to finish
			while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
			try { Thread.sleep(100);} catch (Exception e) {}
			// Each finished stage adds 100 to the main progress.
			dialog.setProgress(dialog.getProgress()+100);
			addTempFile(sourcePath2);
			
		}
		dialog.setSecondaryMax(100);
		dialog.setSecondaryProgress(100);
		List<String> command = new ArrayList<String>();
		String[] ffmpegCommand;
		
		// Input 0 is the video, either the trimmed copy or the source, and input 1 is the looped
		// overlay image. Stickers follow from input 2 in list order, which is why the sticker
		// labels start at 2.
		command.add("-i");
		command.add(sourcePath2);
		command.add("-loop");
		command.add("1");
		command.add("-i");
		command.add(overlayPath);
		for (StickerInfo item : overlays) {
			// A sticker of type 5 is opened with -ignore_loop 0 so its own animation loop is
			// honoured. Every other type is looped as a still image with -loop 1.
			if (item.getStickerType() == 5) {
				command.add("-ignore_loop");
				command.add("0");
				} else  {
					command.add("-loop");
					command.add("1");
		}
			command.add("-i");
			command.add(item.getStickerURL());
		}
		
		command.add("-filter_complex");
		StringBuffer filter = new StringBuffer();
		
		// stickers are placed in source coordinates, output is scaled to fit 640x640
		float scale = Math.min((640f / getCurrentItem().getWidth()),(640f / getCurrentItem().getHeight()));
		
		// In mode 1 the clip is also reversed inside this chain, with fifo following reverse.
		filter.append(
				 "[0:v]  setpts=(1/" + speedLabels[speedIndex] + ")*PTS, fps=15, scale=iw*min(640/iw\\,640/ih):ih*min(640/iw\\,640/ih) " +(mode == 1 ? ",reverse,fifo" :"")+"  [out]");
		// The logo from input 1 is drawn 4 pixels in from the bottom-right corner, only when
		// isWatermarkExempt returns true. Its width is a quarter of the item width for landscape
		// items and a third otherwise, multiplied by scale. getWidth() / 4 is integer division
		// done first, so a width of 1280 gives 320, then 160 at scale 0.5.
		if(BillingActivity.isWatermarkExempt(context)) {
			filter.append(getCurrentItem().getWidth() > getCurrentItem().getHeight()? "; [1:v]  scale=" + Float.valueOf(getCurrentItem().getWidth() / 4*scale).intValue() + ":-1 [logo];" : "; [1:v]   scale=" + Float.valueOf(getCurrentItem().getWidth() / 3*scale).intValue() + ":-1 [logo];");
			
			filter.append("[out][logo]  overlay=shortest=1:x=(main_w-overlay_w-4):y=(main_h-overlay_h-4)  [out]");
		}
		int stickerCount = 2;
		for (StickerInfo sticker : overlays) {
			
			filter.append(";");
			
			// Each sticker is scaled by the same factor as the video, then rotated by its degrees
			// converted to radians. roth and rotw enlarge the frame to hold the rotated image, and
			// c=black@0 makes the new corners transparent. For a 1280x720 item, scale is min(0.5,
			// 0.889) = 0.5, so a sticker 200 wide becomes 100.
			String component = "[" + stickerCount + ":v] scale = "
					+ Float.valueOf(sticker.getWidth()*scale).intValue() +":"
					+ Float.valueOf(sticker.getHeight()*scale).intValue() + ", rotate=" + sticker.getRotation()
					+ "*PI/180:c=black@0:oh='roth("+ sticker.getRotation() + "*PI/180)':ow='rotw("+ sticker.getRotation() + "*PI/180)':bilinear=1"
							+ " [s"+stickerCount+"];";
				
			
			filter.append(component);
		
			// The sticker is centred on its scaled centre point: x is centreX times scale minus
			// half the rotated width. At scale 0.5, a centreX of 400 gives 200-(overlay_w/2).
			String component2 =  "[out][s"	+ stickerCount + "] overlay=shortest=1:x="
					+Float.valueOf(sticker.getCenterX()*scale).intValue()+"-(overlay_w/2):y="
					+Float.valueOf(sticker.getCenterY()*scale).intValue()+"-(overlay_h/2) [out]";
			
			filter.append(component2);
			stickerCount++;
		}

		command.add(filter.toString());
		command.add("-map");
		command.add("[out]");
		command.add("-strict");
		command.add("-2");
		// -an keeps any audio out of the GIF.
		command.add("-an");
		command.add(outputPath);
		ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);
		boolean doubleProgress = true; 
		// Modes 0 and 1 finish in this single encode. Mode 2 first encodes forward, then runs a
		// second command that concatenates that file with its reversed frames into a fresh GIF
		// path. Other mode values run no encode here.
		if(mode == 1 || mode == 0){
		runFfmpeg(context, ffmpegCommand, dialog, callback, true, progressOffset);
		}else if(mode == 2){
			dialog.setSecondaryProgress(0);
			dialog.setSecondaryMax(dialog.getMax());
			runFfmpegChecked(context, ffmpegCommand, dialog, null, true, progressOffset, true);
			while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
			try { Thread.sleep(100);} catch (Exception e) {}
			dialog.setProgress(dialog.getProgress()+100);
			// previousPath keeps the first pass's file before outputPath is replaced with the
			// final GIF path.
			String previousPath = outputPath;
			addTempFile(outputPath);
			outputPath = newGifPath(context);
			ffmpegCommand = new String[] { "-y", "-i", previousPath, "-filter_complex",
			"[0:v]reverse,fifo[out1];[0:v]"+"[out1]"+"concat=n=2:v=1:a=0[out]",
			"-strict", "-2", "-map", "[out]", outputPath };
			doubleProgress = false;
			runFfmpeg(context, ffmpegCommand, dialog, callback, doubleProgress, progressOffset);	
		}
	}
	
	/**
	 * Prepares one clip from the current item, cuts it into count parts, and adds each part's Uri
	 * to getUris() in order. The prepared clip is either a stream-copied trim or a filtered
	 * encode. When there is no trim, no sticker, speed 1.0 and mode 0, neither branch runs, so
	 * sourcePath2 stays sourcePath and the source itself is cut.
	 */
	public static void createStatusVideos(Context context, DoubleProgressDialog dialog,
			FrameCallback callback, int progressOffset, int start, int duration, int speedIndex,
			List<StickerInfo> overlays, String overlayPath, int mode, int clipDuration, int count) {
		getUris().clear();
		outputPath = tempDir(context);
		String sourcePath2 = sourcePath;
		int speedChanged = 0;
		
		// speedChanged becomes 1 whenever parseSpeed returns anything other than exactly 1.0.
		if(parseSpeed(speedIndex) != 1.0f)
			speedChanged = 1;
	
		boolean trim = duration == (getCurrentItem().getDuration(false))/100 ? false : true;
		// Only a plain trim, with no stickers, no speed change and no reverse, is done with stream
		// copy; every other combination goes through the filter encode below.
		if(trim == true && overlays.size() == 0 && speedChanged == 0 && mode == 0){
			// In this branch the main maximum is set to 500, and the later fixed progress values
			// of 300 and 500 fall inside it.
			dialog.setMax(500);
		String[] command;
		 command = new String[] {"-ss", formatSeconds(start), "-i", sourcePath, "-t", formatSeconds(duration), "-c", "copy",
				 "-avoid_negative_ts", "1", outputPath	};
		dialog.setSecondaryProgress(0);
		dialog.setSecondaryMax(Float.valueOf(duration*10).intValue());
		runFfmpegChecked(context, command, dialog, null, true, progressOffset, true);
		while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
		try { Thread.sleep(100);} catch (Exception e) {}
		dialog.setProgress(300);
		sourcePath2 = outputPath;
		addTempFile(outputPath);
		}else if(trim == true || overlays.size() > 0 || speedChanged == 1 || mode != 0){
		dialog.setProgress(300);
		dialog.setSecondaryMax(100);
		dialog.setSecondaryProgress(100);
		List<String> command = new ArrayList<String>();
		String[] ffmpegCommand;
		
		command.add("-ss");
		command.add(formatSeconds(start));
		
		// -t before the source's -i reads just the span; the filters below set the output's length
		if(parseSpeed(speedIndex) != 1.0f) {
		command.add("-t");
		command.add(formatSeconds(duration));
			// The output shrinks by the speed factor. Duration 100 at speed 2.0 becomes 50.
			duration = Float.valueOf(Float.valueOf(duration) / parseSpeed(speedIndex)).intValue();
		}else if(start + duration >= getCurrentItem().getDurationSeconds()*10){
			command.add("-t");
			command.add(formatTime(getCurrentItem().getDuration(false)));
		}else{
			command.add("-t");
			command.add(formatSeconds(duration));
		}
		command.add("-i");
		command.add(sourcePath);
		
		command.add("-loop");
		command.add("1");
		command.add("-i");
		command.add(overlayPath);
		for (StickerInfo item : overlays) {
			if (item.getStickerType() == 5) {
				command.add("-ignore_loop");
				command.add("0");
				} else  {
					command.add("-loop");
					command.add("1");
		}
			command.add("-i");
			command.add(item.getStickerURL());
		}
		
		command.add("-filter_complex");
		StringBuffer filter = new StringBuffer();
		
		
		filter.append(
				 "[0:v] setpts=(1/" + speedLabels[speedIndex] + ")*PTS "+(mode == 1 ? ",reverse,fifo" :"")+"  [out];");
		filter.append("[0:a]" + speedFilters[speedIndex] + "[outa]");
		// boomerang: the span forward, then reversed
		if (mode == 2) {
			filter.append(";[out] split [fw][bw];[bw] reverse [bw];[fw][bw] concat=n=2:v=1:a=0 [out];"
					+ "[outa] asplit [fwa][bwa];[bwa] areverse [bwa];[fwa][bwa] concat=n=2:v=0:a=1 [outa]");
		}
		if(BillingActivity.isWatermarkExempt(context)) {
			// Here the logo is scaled from the item width without a fit factor, because this
			// encode applies no fit scaling to the video.
			filter.append(getCurrentItem().getWidth() > getCurrentItem().getHeight()? "; [1:v]  scale=" + (getCurrentItem().getWidth() / 4) + ":-1 [logo];" : "; [1:v]  scale=" + (getCurrentItem().getWidth() / 3) + ":-1 [logo];");
			filter.append("[out][logo]  overlay=shortest=1:x=(main_w-overlay_w-4):y=(main_h-overlay_h-4)  [out]");
		}
		int stickerCount = 2;
		for (StickerInfo sticker : overlays) {
			
			filter.append(";");
			// Stickers use their stored size and centre unchanged, in source pixels, because the
			// video keeps its source size here.
			String component = "[" + stickerCount + ":v] scale = "
					+  sticker.getWidth() +":"
			+ sticker.getHeight() + ", rotate=" + sticker.getRotation()
					+ "*PI/180:c=black@0:oh='roth("+ sticker.getRotation() + "*PI/180)':ow='rotw("+ sticker.getRotation() + "*PI/180)':bilinear=1 [s"+stickerCount+"];"; 	
		
			filter.append(component);
			
			String component2 =  "[out][s"	+ stickerCount + "] overlay=shortest=1:x="
					+  sticker.getCenterX()+"-(overlay_w/2):y="
			+  sticker.getCenterY()+"-(overlay_h/2) [out]";
			
			filter.append(component2);
			stickerCount++;
		}

		command.add(filter.toString());
		command.add("-map");
		command.add("[out]");
		command.add("-map");
		command.add("[outa]");
		// key frames where the parts are cut below, so each stream-copied part starts on time
		command.add("-force_key_frames");
		// t is in seconds, so a clipDuration of 300 requests a key frame every 30 seconds of
		// output.
		command.add("expr:gte(t,n_forced*" + clipDuration / 10.0 + ")");
		command.add("-strict");
		command.add("-2");
		command.add("-preset");
		command.add("superfast");
		command.add(outputPath);
		ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);
		dialog.setSecondaryProgress(0);
		// By this point duration may already be divided by the speed factor, so the secondary
		// maximum follows the output length.
		dialog.setSecondaryMax(duration*10);
		runFfmpegChecked(context, ffmpegCommand, dialog, null, true, progressOffset, true);
		while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
		try { Thread.sleep(100);} catch (Exception e) {}
		dialog.setProgress(400);

		sourcePath2 = outputPath;
		addTempFile(outputPath);
		}
		
		// cut the prepared clip into count parts of clipDuration each, the last one takes the rest
		for(int l=0;l<count - 1;l++){
			outputPath = tempDir(context);
			getUris().add((Uri.fromFile(new File(outputPath))));
		// Part l starts at clipDuration*l. With clipDuration 300 and count 3, this loop makes
		// parts at 0 and 300, and the last part below runs from 600 to the end.
		runFfmpegChecked(context, new String[] {"-ss", formatSeconds((clipDuration)*l), "-i", sourcePath2, "-t", formatSeconds(clipDuration), "-c", "copy",
			 "-avoid_negative_ts", "1", outputPath	}, dialog, null, true, progressOffset, true);
		while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
	
		new MediaScanner(context).scanFile(outputPath);
		}
		
		dialog.setProgress(500);
		dialog.setSecondaryProgress(100);
		dialog.setSecondaryMax(100);
		outputPath = tempDir(context);
	getUris().add((Uri.fromFile(new File(outputPath))));
			// There is no -t here, so the last part runs to the end of the prepared clip.
			runFfmpegChecked(context, new String[] {"-ss", formatSeconds((clipDuration)*(count - 1)), "-i", sourcePath2, "-c", "copy",
		 "-avoid_negative_ts", "1", outputPath	}, dialog, null, true, progressOffset, true);
			while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
			dialog.setProgress(600);
			// onMessage is sent with an empty string after the last part finishes.
			callback.onMessage("");
	
	}
	
	/**
	 * Turns the images at imagePath into a slideshow that shows each picture for duration seconds,
	 * scaled to the preferred size and frame rate. Under it goes either a silent track or
	 * audioPath repeated, and the output is cut to duration*clips seconds.
	 */
	public static void addAudioTrack(Context context, DoubleProgressDialog dialog,
			FrameCallback callback, int duration, int clips, String imagePath, String audioPath,
			int progressOffset) throws IOException {
		outputPath = tempDir(context);
		String width = PreferenceActivity.getVideoWidth(context);
		String height = PreferenceActivity.getVideoHeight(context);
		List<String> command = new ArrayList<String>();
		String[] ffmpegCommand;
		
		command.add("-thread_queue_size");
		command.add("512");
		int playPos;
		// Input 0 is the audio in both branches, so the image input is 1 and the filter reads
		// [1:v].
		if(audioPath == null) {
			command.add("-f");
			command.add("lavfi");
			command.add("-i");
			command.add("anullsrc");
		} else {
			// The concat list is written to concat.txt in the downloads folder, replacing any
			// earlier list with that name.
			String concatPath = StorageUtils.getDownloadsDir(context) + "/" + "concat.txt";
			String tempConcat = "file '" + audioPath	+ "'";
			
			Uri playUri = Uri.parse(audioPath);
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(context, playUri);
			// The metadata duration is in milliseconds, so integer division gives whole seconds. A
			// file shorter than one second gives 0, which is raised to 1 so the division below
			// never divides by zero.
			int playLength = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
			if(playLength < 1)
			playLength = 1;
			
			mmr.release();
			
			// repeat the audio often enough to cover the whole slideshow
			playPos = (((duration*clips)/playLength)+1)+1;
			
			// With duration 3, clips 10 and a 7-second file, playPos is 30/7+1+1 = 6. The loop
			// writes the line for i from 0 to 6, which makes seven copies or 49 seconds, more than
			// the 30 needed.
			try{
			File file = new File(concatPath);
			BufferedWriter output = new BufferedWriter(new FileWriter(file));
			
			for(int i =0;i<=playPos;i++){
				output.write(tempConcat, 0, tempConcat.length());
				output.newLine();
			}
			output.flush();
			output.close();
			}catch(Exception e){
				
			}
			
			command.add("-f");
			command.add("concat");
			// -safe 0 lets the concat demuxer accept the absolute path written in the list.
			command.add("-safe");
			command.add("0");
			command.add("-i");
			command.add(concatPath);
			
		}
		// A duration above 1 shows each image for duration seconds at 1/duration frames per
		// second, so 4 gives 1/4. For 1 or less the rate is 1, one image per second.
		if(duration > 1){
		command.add("-framerate");
		command.add("1/"+duration);
		}else{
		command.add("-framerate");
		command.add(""+1);
		}
		command.add("-i");
		command.add(imagePath);
		command.add("-filter_complex");
		// fps then repeats each image's frame up to the preferred rate.
		command.add("[1:v] scale=" + width + ":" + height
				+ ", fps=" + PreferenceActivity.getVideoFps(context) + "  [out]");
        command.add("-map");
    	command.add("[out]");
    	command.add("-map");
    	command.add("0:a");
		command.add("-c:v");
		command.add("libx264");
		command.add("-pix_fmt");
		command.add("yuv420p");
		command.add("-c:a");
		command.add("aac");
		command.add("-strict");
		command.add("-2");
		command.add("-t");
		command.add(String.valueOf(duration*clips));
		command.add(outputPath);
		ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);
		runFfmpeg(context, ffmpegCommand, dialog, callback, true, progressOffset);
	}

	/**
	 * Converts each GIF from getGifPaths into a temporary video, fitted into the preferred GIF
	 * width by height over a blurred copy of itself. It then joins those videos in order and
	 * encodes the joined video as a new GIF at the preferred GIF frame rate. Each stage except the
	 * last waits on EncodeState.running and then adds 100 to the main progress.
	 */
	public static void joinGifs(Context context, DoubleProgressDialog dialog, FrameCallback callback, int duration,
			String audio) {
		// paths is rebuilt from each converted GIF in getGifPaths order before they are joined.
		clearPaths();
		String quality = PreferenceActivity.getGifQuality(context);
		String width = PreferenceActivity.getGifWidth(context);
		String height = PreferenceActivity.getGifHeight(context);
		String[] ffmpegCommand;
		for (int i = 0; i < getGifPaths().size(); i++) {
			outputPath = tempDir(context);
			StringBuffer filter = new StringBuffer();
			// This chain has no input label, so it takes the first input's video, the same stream
			// the labelled chain below reads. setsar=1: concat needs one sample aspect for GIFs of any shape.
			String scale = "scale="+width+":"+height+",    boxblur=45 , setpts=PTS-STARTPTS, setsar=1[vblur0];";
			filter.append(scale);
			// After the fit, both dimensions are rounded down to even numbers, so a 500x281 result
			// becomes 500x280.
			filter.append("[0:v] scale = trunc(iw * min(" + width
					+ "/iw\\, " + height + "/ih)/2)*2: "
					+ "trunc(ih * min(" + width + "/iw\\, " + height
					+ "/ih)/2)*2, pad=" + width + ":" + height + ":(" + width
					+ "-iw*min(" + width + "/iw\\," + height + "/ih))/2:("
					+ height + "-ih*min(" + width + "/iw\\," + height
					+ "/ih))/2:0x00000000 , setpts=PTS-STARTPTS [v];");
			filter.append("[vblur0][v]  "+"overlay");
			filter.append("[out]");
			ffmpegCommand =  new String[] { "-f", "gif", "-i", (String) getGifPaths().get(i), "-filter_complex", filter.toString(),
			"-strict", "-2", "-pix_fmt", "yuv420p","-map",
			"[out]","-shortest", "-preset", quality, outputPath };
			dialog.setSecondaryProgress(0);
			dialog.setSecondaryMax(10000);
			runFfmpegChecked(context, ffmpegCommand, dialog, null, true, duration, true);
			while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
			addPath(outputPath);
			addTempFile(outputPath);
			dialog.setProgress(dialog.getProgress()+100);
		}
		
		outputPath = tempDir(context);
		
		List<String> command = new ArrayList<String>();		
		command.add("-y");
		// Inputs are taken from paths, which the loop above rebuilt from the converted files.
		for (int i = 0; i < itemCount(); i++) {
			command.add("-i");
			command.add(paths.get(i));
		}
		
		command.add("-strict");
		command.add("-2");
		command.add("-preset");
		command.add(quality);
		command.add("-filter_complex");
		String concatination = "";
		for (int i = 0; i < itemCount(); i++) {
			concatination = concatination + "[" + i + ":v]";
		}
		// The concat is video only, because each converted clip was written with only [out]
		// mapped.
		command.add(concatination + "concat=n=" + itemCount() + ":v=1:a=0[v]");
		command.add("-map");
		command.add("[v]");
	command.add(outputPath);
		ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);
		dialog.setSecondaryProgress(0);
		dialog.setSecondaryMax(10000);
		runFfmpegChecked(context, ffmpegCommand, dialog, null, true, duration, true);
		while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
		addTempFile(outputPath);
		dialog.setProgress(dialog.getProgress()+100);
		
		// path holds the joined video, and outputPath then moves on to the final GIF file.
		String path = outputPath;
		String[] command2;
		outputPath = newGifPath(context);
		command2 = new String[] { "-i",path, "-strict", "-2", "-pix_fmt", "yuv420p", 
			 "-r", PreferenceActivity.getGifFps(context), outputPath };
		dialog.setSecondaryProgress(0);
		dialog.setSecondaryMax(10000);
		runFfmpegChecked(context, command2, dialog, callback, true, duration, true);
	}

	/**
	 * stitchSelection 1 writes the clip reversed, and 2 writes it forward followed by its reverse.
	 * Any other value builds both commands but runs neither. Neither command maps audio.
	 */
	public static void reverseVideo(Context context, DoubleProgressDialog dialog, FrameCallback callback, int duration,
			String path, int stitchSelection) {
		outputPath = newGifPath(context);
		String quality = PreferenceActivity.getGifQuality(context);
		String[] command1, command2;
		command1 = new String[] { "-i", path, "-filter_complex", "[0:v]reverse[out]", "-strict", "-2",
				"-preset", quality, "-pix_fmt", "yuv420p", "-map", "[out]", outputPath };
	
		command2 = new String[] { "-y", "-i", path, "-filter_complex", "[0:v]reverse[out1];[0:v][out1]concat=n=2:v=1:a=0[out]",
		"-strict", "-2", "-preset", quality, "-pix_fmt", "yuv420p", "-map", "[out]", outputPath };
		if (stitchSelection == 1) {
			runFfmpeg(context, command1, dialog, callback, true, duration);
		} else if (stitchSelection == 2) {
			runFfmpeg(context, command2, dialog, callback, true, duration);
	}
	}

	/**
	 * Uses the same fit-and-blur layout as convertWithoutCrop, but for a GIF. format=gbrp converts
	 * the frames to planar RGB before the blur.
	 */
	public static void convertGifNoCrop(Context context, DoubleProgressDialog dialog, FrameCallback callback,
			int duration, String path, int width, int height) {
		outputPath = newGifPath(context);
		String scale = "[0:v]"+"  scale=" + width + ":" + height; 
		scale = scale+",    format=gbrp,boxblur=94 [vblur0];";
		scale = scale + "[0:v] scale=iw*min("+width+"/iw\\,"+height+"/ih):ih*min("+width+"/iw\\,"+height+"/ih), pad="+width+":"+height+":("+width+"-iw*min("+width+"/iw\\,"+height+"/ih))/2:("+height+"-ih*min("+width+"/iw\\,"+height+"/ih))/2:0x00000000   [v0];";
		scale = scale + "[vblur0][v0] overlay [v]";
		String[] command = new String[] { "-f", "gif", "-i", path,  "-filter_complex",
				scale, "-map", "[v]", "-strict", "-2", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}

	/**
	 * Builds a 640x640 video in which the items play one after another in a 480x480 fitted frame
	 * placed at 80,80 over the looped background image. Before each item after the first, an 80x80
	 * thumbnail of that item's first second moves from a grid cell towards 280.
	 */
	public static void buildGifMontage(Context context, DoubleProgressDialog dialog, FrameCallback callback, String background,
			int duration) {
		outputPath = tempDir(context);
	
		List<String> commands = new ArrayList<String>();
		commands.add("-y");
		commands.add("-loop");
		commands.add("1");
		commands.add("-i");
		commands.add(background);
		
		for (int i = 0; i < itemCount(); i++) {
			commands.add("-i");
			commands.add(paths.get(i));
		}
		commands.add("-strict");
		commands.add("-2");
		commands.add("-preset");
		commands.add("superfast");
		commands.add("-filter_complex");	
		String filter = "";
		for (int i = 0; i < itemCount(); i++) {
			if (i != 0) {
				// end is the whole second one second before item i starts. A sumDuration(i) of
				// 9000 gives (9000-1000)/1000 = 8, so the thumbnail's timestamps begin at 8.
				long end =  (sumDuration(i) - 1000) / 1000;
				// trim=duration=1 keeps only the first second of the clip for the moving
				// thumbnail.
				filter = filter+"[" + (i+1) + ":v] trim=duration=1 , scale=80:80 ,setsar=1:1,setdar=1:1,     setpts=PTS+"+end+"/TB[moving"+i+"];";
			}
			
			// Clip inputs are offset by one because input 0 is the looped background.
			filter = filter + "[" + (i+1) + ":v] scale=480:480 ,setsar=1:1,setdar=1:1,    boxblur=45,"
			+ "  setpts=PTS-STARTPTS [blur"+i+"];";
	filter = filter + "[" + (i+1) + ":v]  scale=iw*min(480/iw\\,480/ih):ih*min(480/iw\\,480/ih) , "
			+ "pad=480:480:(480-iw*min(480/iw\\,480/ih))/2:(480-ih*min(480/iw\\,480/ih))/2:0x00000000  "
			+ ",setsar=1:1,setdar=1:1, setpts=PTS-STARTPTS [main"+i+"];";
		}
		for(int i=0;i<itemCount();i++){
			filter += "[blur"+i+"][main"+i+"] overlay [v"+i+"];";
		}
		for(int i=0;i<itemCount();i++){
			filter += "[v"+i+"]["+(i+1)+":a]";	
		}
		// The concatenated clips form tmp and their audio forms a. tmp is then laid on the
		// background at 80,80.
		filter+="concat=n="+itemCount() + ":v=1:a=1[tmp][a];";
		filter+= "[0:v][tmp] overlay=x=80:y=80  [out]";
	
		// each clip's thumbnail moves from its grid cell during the second before the clip starts
		for (int i = 0; i < itemCount(); i++) {
			BitmapUtils.GridPosition position = null;
			// Only the first 28 items get a grid position. Later items leave position as null and
			// use the other overlay below.
			if(i < 28){
			position = BitmapUtils.getGridPositions()[i];
			}
			// For sums of at least 1000, startTime is the same second as end above, so the moving
			// overlay is enabled from the time its thumbnail frames begin.
			long startTime =  (sumDuration(i)/1000)-1;
			if(i != 0) {
				if(i < 28) {
						// x and y move linearly from the cell to 280 over one second. A cell x of
						// 40 is at 40 at startTime, at 160 half a second later, and at 280 at
						// startTime+1. Before startTime the expression gives NAN.
						filter = filter+";[out][moving"+i+"] overlay=x='if(gte(t,"+startTime+"), "+position.getX()+"+ (280-"+position.getX()+")*(t-"+startTime+"), NAN)':y='if(gte(t,"+startTime+"), "+position.getY()+"+ (280-"+position.getY()+")*(t-"+startTime+"), NAN)':enable='between(t,"+startTime+","+(startTime+1)+")'  [out]";
				} else {
					// Items past the 28th keep x at 280 and slide y from 0 to 280.
					filter = filter+";[out][moving"+i+"] overlay=x='if(gte(t,"+startTime+"), 280, NAN)':y='if(gte(t,"+startTime+"),  (280)*(t-"+startTime+"), NAN)':enable='between(t,"+startTime+","+(startTime+1)+")'  [out]";
				}
			}
		}
		
		commands.add(filter);
		commands.add("-t");
		// The output stops 500 short of the summed item lengths.
		commands.add(formatTime(sumDuration(itemCount())- 500));
		commands.add("-s");
		commands.add("640x640");
		commands.add("-ac");
		commands.add("2");
		commands.add("-c:v");
		commands.add("libx264");
		commands.add("-pix_fmt");
		commands.add("yuv420p");
		commands.add("-b:v");
		commands.add("1700k");
		commands.add("-map");
		commands.add("[out]");
		commands.add("-map");
		commands.add("[a]");
		commands.add(outputPath);
		String[] ffmpegArgs = new String[commands.size()];
		commands.toArray(ffmpegArgs);
		runFfmpeg(context, ffmpegArgs, dialog, callback, true, duration);
	}

	/**
	 * Four clips in a 2x2 grid of 320x320 cells over the background image: clip i plays in its cell
	 * (left to right, top to bottom) from the summed length of the clips before it, while the other
	 * cells show the background. The clips' sounds follow one another.
	 */
	public static void buildMosaic(Context context, DoubleProgressDialog dialog, FrameCallback callback, String background,
			int duration) {
		outputPath = tempDir(context);
		List<String> commands = new ArrayList<String>();
		commands.add("-y");
		commands.add("-loop");
		commands.add("1");
		commands.add("-i");
		commands.add(background);
		for (int i = 0; i < itemCount(); i++) {
			commands.add("-i");
			commands.add(paths.get(i));
		}
		commands.add("-strict");
		commands.add("-2");
		commands.add("-preset");
		commands.add("superfast");
		commands.add("-filter_complex");
		String filter = "";
		for (int i = 0; i < itemCount(); i++) {
			// Each cell is fitted into 320x320 and padded with the scaled clip centred. Its
			// timestamps are shifted by sumDuration(i)/1000.0, so its first frame appears at that
			// time; a sum of 1500 shifts it by 1.5.
			filter += "[" + (i + 1) + ":v] scale=iw*min(320/iw\\,320/ih):ih*min(320/iw\\,320/ih), pad=320:320:(320-iw)/2:(320-ih)/2,"
					+ " setsar=1:1, setpts=PTS-STARTPTS+" + (sumDuration(i) / 1000.0) + "/TB [cell" + i + "];";
		}
		filter += "[0:v] scale=640:640, setsar=1:1 [out];";
		String audio = "";
		for (int i = 0; i < itemCount(); i++) {
			// Cell i goes to x = i%2*320 and y = i/2*320, so item 0 is at 0,0, item 1 at 320,0,
			// item 2 at 0,320 and item 3 at 320,320. eof_action=pass shows the frame beneath once
			// a clip ends.
			filter += "[out][cell" + i + "] overlay=x=" + (i % 2 * 320) + ":y=" + (i / 2 * 320) + ":eof_action=pass [out];";
			audio += "[" + (i + 1) + ":a]";
		}
		// The audio concat joins the video chains in the same graph, after the trailing semicolon
		// of the last overlay.
		commands.add(filter + audio + "concat=n=" + itemCount() + ":v=0:a=1 [a]");
		commands.add("-t");
		commands.add(formatTime(sumDuration(itemCount())));
		commands.add("-s");
		commands.add("640x640");
		commands.add("-ac");
		commands.add("2");
		commands.add("-c:v");
		commands.add("libx264");
		commands.add("-pix_fmt");
		commands.add("yuv420p");
		commands.add("-map");
		commands.add("[out]");
		commands.add("-map");
		commands.add("[a]");
		commands.add(outputPath);
		String[] ffmpegArgs = new String[commands.size()];
		commands.toArray(ffmpegArgs);
		runFfmpeg(context, ffmpegArgs, dialog, callback, true, duration);
	}

	/**
	 * Fits the current item into the preferred frame over a blurred copy of itself, then combines
	 * a looped mask image from path with it in the way blendSelection picks. The output is cut 500
	 * short of getDuration(false) and keeps the source audio.
	 */
	public static void applyBlendMask(Context context, DoubleProgressDialog dialog, FrameCallback callback, String path,
			int blendSelection, int duration) {
		long dura = getCurrentItem().getDuration(false)-500;
		outputPath = tempDir(context);
		String quality = PreferenceActivity.getVideoQuality(context);
		String width = PreferenceActivity.getVideoWidth(context);
		String height = PreferenceActivity.getVideoHeight(context);
		String[] command;
		String filter = "";
		switch (blendSelection) {
			case 0:
				// With m = mod(T,8), the term f is m below 3 and 7-m from 3 on, so over 8 seconds
				// it runs 0, 1, 2, then 4, 3, 2, 1, 0. The video weight is 0.6+f/10 and the mask
				// weight is 0.4-f/10, giving 0.6 and 0.4 at T 0 and 1.0 and 0.0 at T 3. The two
				// weights sum to 1.
				filter = "[out][mask] blend=all_expr='A*(0.6+if(gte(mod(T,8),3),(7-mod(T,8)),mod(T,8))/10)+B*(0.4-if(gte(mod(T,8),3),(7-mod(T,8)),mod(T,8))/10)' [out]";
				break;
			case 1:
				// This is a fixed mix of 70 percent video and 30 percent mask.
				filter = "[out][mask] blend=all_expr='A*0.7+B*0.3' [out]";
				break;
			case 2:
				filter = "[out][mask] overlay [out]";
				break;
		}
		
		// The mask image is input 0 and the video is input 1, so the audio map is 1:a.
		command = new String[] { "-y", "-loop", "1", "-i", path, "-i", sourcePath, "-strict", "-2", "-preset", quality,
				"-filter_complex",
				"[1:v]  scale="+width +"x"+height+",setsar=1:1,setdar=1:1,  boxblur=45  , setpts=PTS-STARTPTS[videoblur];[1:v]  scale=trunc(iw*min("+width+"/iw\\,"+height+"/ih)/2)*2:trunc(ih*min("+width+"/iw\\,"+height+"/ih)/2)*2, pad="+width+":"+height+":("+width+"-iw*min("+width+"/iw\\,"+height+"/ih))/2:("+height+"-ih*min("+width+"/iw\\,"+height+"/ih))/2:0x00000000  ,setsar=1:1,setdar=1:1, setpts=PTS-STARTPTS[video];[0:v] scale="
								+ width + "x" + height + " ,setsar=1:1,setdar=1:1 [mask];[videoblur][video] overlay [out];"
				+ filter, "-t", formatTime(dura), "-s", width + "x" + height, "-ac", "2", "-pix_fmt", "yuv420p", "-map",
				"[out]", "-map", "1:a", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}

	/**
	 * Encodes the numbered images at path into a GIF at frameRate frames per second. It rotates
	 * with rotationFilter, rounds the sides to even numbers and fits the result into the preferred
	 * GIF size. The rotate tag on the output video stream is set to 0.
	 */
	public static void encodeImageSequence(Context context, DoubleProgressDialog dialog, FrameCallback callback,
			String path, int frameRate, int rotation, int duration) {
		outputPath = newGifPath(context);
		String quality = PreferenceActivity.getGifQuality(context);
		String width = PreferenceActivity.getGifWidth(context);
		String height = PreferenceActivity.getGifHeight(context);
		String[] command;
		command = new String[] { "-framerate", String.valueOf(frameRate), "-i", path, "-filter_complex", 
				"[0:v] " + rotationFilter(rotation, true)
				+ "scale = 2*trunc(iw/2):2*trunc(ih/2)[out];[out] scale = iw * min("
				+ width + "/iw\\, " + height + "/ih):ih * min(" + width + "/iw\\, " + height + "/ih)[out]",
			"-preset", quality, "-strict", "-2", "-pix_fmt", "yuv420p", "-metadata:s:v", "rotate=0", 
				"-map", "[out]", 
			outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);	
	}

	/**
	 * Picks a free file name: fileName first, then fileName_1, fileName_2 and so on, until no file
	 * with that name exists.
	 */
	public static void trimToFile(Context context, DoubleProgressDialog dialog, FrameCallback callback, String source,
			int start, int duration, int progressOffset, String fileName) {
		outputPath = m4aPath(context, fileName);
		File tempFile = new File(outputPath);
		int i = 1;
		while(tempFile.exists()){
			outputPath = m4aPath(context, fileName + "_" + i);
			tempFile = new File(outputPath);
			i++;
		}
		// fall back to the default location if the file cannot be created there
		try {
    	    // createNewFile probes whether the folder can take the file, and the empty probe file
    	    // is deleted again so ffmpeg writes the real one. A false result or an IOException
    	    // moves the output to newM4aPath.
    	    if (!tempFile.createNewFile()) {
    	    	outputPath = newM4aPath(context);
    	    } else {
    	    	tempFile.delete();
    	    }
    	} catch (IOException e) {
    		outputPath = newM4aPath(context);
    	}
		String quality = PreferenceActivity.getAudioQuality(context);
		String[] command;
		// -vn drops any picture stream, and the audio quality preference goes in as the -preset
		// value.
		command = new String[] { "-ss", formatSeconds(start), "-i", source, "-t", formatSeconds(duration), "-strict", 
			"-2", "-preset", quality, "-vn", outputPath };
	
		runFfmpeg(context, command, dialog, callback, true, progressOffset);
	}

	/**
	 * Overlays still stickers on a GIF. Input 0 is the GIF, and stickers are inputs 1 to n in list
	 * order, each looped with -loop 1. The GIF is first rounded to even sides.
	 */
	public static void addStickers(Context context, DoubleProgressDialog dialog, FrameCallback callback,
			String videoPath, int duration, List<StickerInfo> overlays) {
		outputPath = newGifPath(context);
		List<String> command = new ArrayList<String>();
		String[] ffmpegCommand;
		
		command.add("-f");
		command.add("gif");
		command.add("-i");
		command.add(videoPath);
		
		for (StickerInfo item : overlays) {
			command.add("-loop");
			command.add("1");
			command.add("-i");
			command.add(item.getStickerURL());
		}
		
		command.add("-filter_complex");
		StringBuffer filter = new StringBuffer();
		filter.append("[0:v] scale = trunc(iw/2)*2:trunc(ih/2)*2 [out];");
		int stickerCount = 1;
		for (StickerInfo sticker : overlays) {
			String component = "[" + stickerCount + ":v] scale = "
					+ sticker.getWidth() + ":"
					+ sticker.getHeight() + ", rotate=" + sticker.getRotation()
					+ "*PI/180:c=black@0:oh='roth("+ sticker.getRotation() + "*PI/180)':ow='rotw("+ sticker.getRotation() + "*PI/180)':bilinear=1"
							+ "  [s"+stickerCount+"];";
			filter.append(component);
			String component2 = "[out][s" + stickerCount	+ "] overlay=shortest=1:x="
					+ sticker.getCenterX()+"-(overlay_w/2):y="
			+ sticker.getCenterY()+"-(overlay_h/2) [out]";
			filter.append(component2);
			// A semicolon goes only between chains. With two stickers, one follows the first chain
			// and none follows the second, so the graph ends without a trailing separator.
			if (stickerCount < overlays.size())
				filter.append(";");
			stickerCount++;
		}
		command.add(filter.toString());
		command.add("-strict");
		command.add("-2");
		command.add("-map");
		command.add("[out]");
		// -shortest ends the output with the GIF, because the looped stickers never end.
		command.add("-shortest");
		command.add(outputPath);
		ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);
		runFfmpeg(context, ffmpegCommand, dialog, callback, true, duration);
	}

	/**
	 * Turns a GIF into a video with speed, optional reverse, a logo or overlay, and stickers. When
	 * audioPath is set, it adds a trimmed music track and loops the video to that track's length.
	 * Four branches follow from whether audio is set and whether mode is 2, and mode 2 appends the
	 * reversed clip in an extra pass.
	 */
	public static void convertGifToVideo(Context context, DoubleProgressDialog dialog,
			final FrameCallback callback, String gifPath, String overlayPath, int progressOffset, String audioPath,
			int audioStart, int audioDuration, List<StickerInfo> overlays, int width, int height, int mode,
			int speedIndex) throws IOException {
		String videoPath = tempDir(context);
		outputPath = tempDir(context);
		String audioOutputPath = newM4aPath(context);
		addTempFile(audioOutputPath);
		String[] ffmpegCommand;
		
		// audio is false when audioPath is null or blank.
		boolean audio = audioPath == null || audioPath.trim().length() <= 0 ? false : true;
		
		// The audio trim command is always built, but it runs only when audio is set.
		ffmpegCommand = new String[] {"-ss", formatSeconds(audioStart), "-i", audioPath, "-t",
				formatSeconds(audioDuration), "-vn", "-strict", "-2", "-preset",
				"ultrafast", audioOutputPath };
	
		if(audio){
		dialog.setSecondaryProgress(0);
		dialog.setSecondaryMax(audioDuration*10);
		runFfmpegChecked(context, ffmpegCommand, dialog, null, true, 0, true);
		while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
		try { Thread.sleep(100);} catch (Exception e) {}
		dialog.setSecondaryProgress(100);
		dialog.setSecondaryMax(100);
		dialog.setProgress(dialog.getProgress()+100);
		}
		
		List<String> command = new ArrayList<String>();
		StringBuffer filter = new StringBuffer();
		
		// The even-side rounding comes after the speed change, and mode 1 reverses in the same
		// chain.
		filter.append(
				 "[0:v] setpts=(1/" + speedLabels[speedIndex] + ")*PTS, scale=trunc(iw/2)*2:trunc(ih/2)*2 " +(mode == 1 ? ",reverse,fifo" :"")+ " [out];"); 
		// Input 2 is the overlay image. When isWatermarkExempt is true, it is scaled to a third of
		// width and placed 4 pixels in. Otherwise it is drawn at its own size, 10 pixels in from
		// the bottom-right corner.
		if(BillingActivity.isWatermarkExempt(context)) {
			
			filter.append(width > height ? " [2:v]  scale=" + (width/3) + ":-1 [logo];" : "[2:v]  scale=" + (width/3) + ":-1 [logo];");
			
			filter.append("[out][logo]  overlay=shortest=1:x=(main_w-overlay_w-4):y=(main_h-overlay_h-4)  [out]");
		} else {
		filter.append("[out][2:v]  overlay=shortest=1:x=(main_w-overlay_w-10):y=(main_h-overlay_h-10)  [out]");
		}
		// Input 0 is the GIF, input 1 is the silent anullsrc source and input 2 is the overlay
		// image, so stickers start at 3.
		int stickerCount = 3;
		for (StickerInfo sticker : overlays) {
			
			filter.append(";");
			String component = "[" + stickerCount + ":v] scale = "
					+  sticker.getWidth() +":"
			+ sticker.getHeight() + ", rotate=" + sticker.getRotation()
					+ "*PI/180:c=black@0:oh='roth("+ sticker.getRotation() + "*PI/180)':ow='rotw("+ sticker.getRotation() + "*PI/180)':bilinear=1"
							+ " [s"+stickerCount+"];";
			filter.append(component);
			String component2 = "[out][s"
					+ stickerCount+ "] overlay=shortest=1:x="
					+ sticker.getCenterX() + "-(overlay_w/2):y="
			+ sticker.getCenterY() + "-(overlay_h/2) [out]";
			filter.append(component2);
			stickerCount++;
		}
		
		command.add("-f");
		command.add("gif");
		command.add("-i");
		command.add(gifPath);
		command.add("-f");
		command.add("lavfi");
		command.add("-i");
		command.add("anullsrc");
		command.add("-loop");
		command.add("1");
		command.add("-i");
		command.add(overlayPath);
		for (StickerInfo item : overlays) {
			if (item.getStickerType() == 5) {
				command.add("-ignore_loop");
				command.add("0");
				} else  {
					command.add("-loop");
					command.add("1");
		}
			command.add("-i");
			command.add(item.getStickerURL());
		}
		
		command.add("-filter_complex");
		command.add(filter.toString());
		command.add("-strict");
		command.add("-2");
		command.add("-map");
		command.add("[out]");
		command.add("-map");
		// Mapping the anullsrc audio gives the intermediate a silent track. -shortest stops at the
		// GIF's end, because that source never ends.
		command.add("1:a");
		command.add("-shortest");
		command.add("-preset");
		command.add("superfast");
		// With audio, the first encode goes to videoPath, which the later looping pass reads.
		// Without audio, it goes straight to outputPath.
		command.add(audio ? videoPath : outputPath);
		ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);
		boolean doubleProgress = true;
		
		// No audio, modes 0 and 1: a single encode writes outputPath.
		if(audio == false && (mode == 1 || mode == 0)){
			runFfmpeg(context, ffmpegCommand, dialog, callback, doubleProgress, progressOffset);
		}else if(audio == false && mode == 2){
			dialog.setSecondaryProgress(0);
			dialog.setSecondaryMax(1000);
			runFfmpegChecked(context, ffmpegCommand, dialog, null, true, 0, true);
			while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
			try { Thread.sleep(100);} catch (Exception e) {}
			dialog.setSecondaryProgress(100);
			dialog.setSecondaryMax(100);
			dialog.setProgress(dialog.getProgress()+100);	
			
			// No audio, mode 2: the forward clip becomes a temp file, and its copy with the
			// reversed frames appended is written to a new temp path.
			String previousPath = outputPath;
			addTempFile(outputPath);
			outputPath = tempDir(context);
		ffmpegCommand = new String[] { "-i", previousPath, "-filter_complex", 
		"[0:v]reverse,fifo[out1];[0:v]"+"[out1]"+"concat=n=2:v=1:a=0[out]",
		"-strict", "-2", "-map", "[out]", outputPath };
		doubleProgress = false;
		runFfmpeg(context, ffmpegCommand, dialog, callback, doubleProgress, progressOffset);	
		} else if(audio == true && (mode == 1 || mode == 0)){
			dialog.setSecondaryProgress(0);
			dialog.setSecondaryMax(1000);
			runFfmpegChecked(context, ffmpegCommand, dialog, null, true, 0, true);
			while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
			try { Thread.sleep(100);} catch (Exception e) {}
			dialog.setProgress(dialog.getProgress()+100);
			dialog.setSecondaryProgress(100);
			dialog.setSecondaryMax(100);
			String concatPath = StorageUtils.getDownloadsDir(context) + "/" + "concat.txt";
			addTempFile(concatPath);
			String tempConcat = "file '" + videoPath	+ "'";
			Uri playUri = Uri.parse(videoPath);
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(context, playUri);
			int playLength = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
			if(playLength < 1)
			playLength = 1;
			mmr.release();
			
			// repeat the video often enough to cover the audio
			int playPos = (audioDuration/playLength)+1+1;
			
			// With an audioDuration of 20 and a 6-second clip, playPos is 20/6+1+1 = 5, which
			// writes six lines or 36 seconds of video.
			try{
			File file = new File(concatPath);
			BufferedWriter output = new BufferedWriter(new FileWriter(file));
			for(int i =0;i<=playPos;i++){
				output.write(tempConcat, 0, tempConcat.length());
				output.newLine();
			}
			output.flush();
			output.close();
			}catch(Exception e){
				
			}
			
			command = new ArrayList<String>();
			command.add("-thread_queue_size");
			command.add("512");
			command.add("-f");
			command.add("concat");
			command.add("-safe");
			command.add("0");
			command.add("-i");
			command.add(concatPath);
			command.add("-i");
			command.add(audioOutputPath);
			command.add("-map");
			command.add("0:v");
			command.add("-map");
			command.add("1:a");
			command.add("-shortest");
			command.add("-preset");
			command.add("superfast");
			command.add(outputPath);
			ffmpegCommand = new String[command.size()];
			command.toArray(ffmpegCommand);
			runFfmpeg(context, ffmpegCommand, dialog, callback, true, progressOffset);
			
		} else if(audio == true && mode == 2){
			dialog.setSecondaryProgress(0);
			dialog.setSecondaryMax(1000);
			runFfmpegChecked(context, ffmpegCommand, dialog, null, true, 0, true);
			while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
			try { Thread.sleep(100);} catch (Exception e) {}
			dialog.setSecondaryProgress(100);
			dialog.setSecondaryMax(100);
			dialog.setProgress(dialog.getProgress()+100);
			addTempFile(videoPath);
			String reverse = tempDir(context);
			addTempFile(reverse);
ffmpegCommand = new String[] { "-i", videoPath, "-filter_complex", 
		"[0:v]reverse,fifo[out1];[0:v]"+"[out1]"+"concat=n=2:v=1:a=0[out]",
		"-strict", "-2", "-map", "[out]", reverse };
			dialog.setSecondaryProgress(0);
			dialog.setSecondaryMax(1000);
			runFfmpegChecked(context, ffmpegCommand, dialog, null, true, 0, true);
			while (EncodeState.running) { try { Thread.sleep(100); } catch (Exception e) {} }
			try { Thread.sleep(100);} catch (Exception e) {}
			dialog.setProgress(dialog.getProgress()+100);
		dialog.setSecondaryProgress(100);
		dialog.setSecondaryMax(100);
			String concatPath = StorageUtils.getDownloadsDir(context) + "/" + "concat.txt";
			addTempFile(concatPath);
			String tempConcat = "file '" + reverse	+ "'";
			Uri playUri = Uri.parse(reverse);
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(context, playUri);
			int playLength = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
			if(playLength < 1)
			playLength = 1;
			mmr.release();
			int playPos = (audioDuration/playLength)+1 + 1;
			
			try{
			File file = new File(concatPath);
			BufferedWriter output = new BufferedWriter(new FileWriter(file));
			for(int i =0;i<=playPos;i++){
				output.write(tempConcat, 0, tempConcat.length());
				output.newLine();
			}
			output.flush();
			output.close();
			}catch(Exception e){
				
			}
			
			command = new ArrayList<String>();
			command.add("-thread_queue_size");
			command.add("512");
			command.add("-f");
			command.add("concat");
			command.add("-safe");
			command.add("0");
			command.add("-i");
			command.add(concatPath);
			command.add("-i");
			command.add(audioOutputPath);
			command.add("-map");
			command.add("0:v");
			command.add("-map");
			command.add("1:a");
			command.add("-shortest");
			command.add("-preset");
			command.add("superfast");
			command.add(outputPath);
			ffmpegCommand = new String[command.size()];
			command.toArray(ffmpegCommand);
			runFfmpeg(context, ffmpegCommand, dialog, callback, true, progressOffset);
			
		}
		
	}

	/**
	 * Re-encodes the source without audio and returns the output path that the command was given.
	 */
	public static String mute(Context context, DoubleProgressDialog dialog,
			FrameCallback callback, int duration) {
		outputPath = tempDir(context);
		String quality = PreferenceActivity.getVideoQuality(context);
		String[] command;
		command = new String[] {"-y", "-i", sourcePath, "-strict", "-2", "-an",	"-preset", quality,
				"-shortest",	outputPath	};
		runFfmpeg(context, command, dialog, callback, true, duration);
		return outputPath;
	}

	/**
	 * selection 1 reverses both video and audio. Selection 2 plays the source and then its
	 * reverse, each with matching audio. Other values run nothing.
	 */
	public static void reverse(Context context, DoubleProgressDialog dialog,
			FrameCallback callback, int duration, int selection) {
		outputPath = tempDir(context);
		String quality = PreferenceActivity.getVideoQuality(context);
		String[] command1, command2;
		command1 = new String[] { "-i", sourcePath, "-filter_complex", "[0:v]reverse[out];[0:a]areverse[outa]",
				"-strict", "-2", "-preset", quality, "-pix_fmt", "yuv420p", "-map", "[out]", "-map", "[outa]",
				outputPath };
		command2 = new String[] { "-y", "-i", sourcePath,
				"-filter_complex","[0:v]reverse[video_r];[0:a]areverse[audio_r];[0:v][0:a][video_r][audio_r]concat=n=2:v=1:a=1[out][a]",
				"-strict", "-2", "-preset", quality, "-pix_fmt",
				"yuv420p", "-map", "[out]","-map", "[a]", outputPath };
		if (selection == 1) {
			runFfmpeg(context, command1, dialog, callback, true, duration);
		} else if (selection == 2) {
			runFfmpeg(context, command2, dialog, callback, true, duration);
		}
	}

	// Repeats the shorter of video and audio so both cover the same length.
	public static void addMusic(Context context, DoubleProgressDialog dialog,
			FrameCallback callback, int duration, String audioPath) {
		outputPath = tempDir(context);
		VideoInfo item = getCurrentItem();
		int audioIndex = 0;
		long videoLength = item.getDuration(false);
		long audioLength = AudioEditorActivity.getAudioDuration();
		// videoCount starts at 2 and keeps that value when the lengths are equal, because repeat
		// is then 1.
		int videoCount = 2;
		int audioCount;
		// Picks how many copies of each input to join. Video 10,000 and audio 3,000 gives
		// videoCount 1 and audioCount 4, enough audio to cover the video. Audio 6,000 gives 2.
		// Audio of 25,000 gives videoCount 3, enough video to cover the audio. Audio of 15,000 gives
		// 2. The long division throws ArithmeticException if the
		// divisor is zero.
		if (videoLength > audioLength) {
			audioCount = (int) ((videoLength + audioLength - 1) / audioLength);
			if (audioCount < 2) {
				videoCount = 1;
				audioCount = 2;
			} else {
				videoCount = 1;
			}
		} else {
			int repeat = (int) ((audioLength + videoLength - 1) / videoLength);
			if (repeat >= 2) {
				videoCount = repeat;
			}
			audioCount = 1;
		}
		List<String> command = new ArrayList<String>();
		StringBuffer audioInputs = new StringBuffer();
		StringBuffer videoInputs = new StringBuffer();
		// audioInputs is used only when audioCount exceeds 1, and in that case videoCount is 1.
		// The audio inputs are then numbered from 1 upward, which matches the labels built after
		// audioIndex is raised.
		for (int i = 0; i < videoCount; i++) {
			command.add("-i");
			command.add(sourcePath);
			videoInputs.append("[" + i + ":v]");
		}
		// With a single audio copy, its input index equals videoCount, which is the value
		// audioStream holds for any videoCount of 1 or more.
		int audioStream = videoCount > 1 ? videoCount : 1;
		while (audioIndex < audioCount) {
			command.add("-i");
			command.add(audioPath);
			audioIndex++;
			audioInputs.append("[" + audioIndex + ":a]");
		}
		// Only one side is concatenated: either the repeated audio against the single video, or
		// the repeated video against the single audio.
		if (audioCount > 1) {
			command.add("-filter_complex");
			command.add(audioInputs + "concat=n=" + audioCount + ":v=0:a=1[out_a]");
		} else {
			command.add("-filter_complex");
			command.add(videoInputs + "concat=n=" + videoCount + ":v=1:a=0[out_v]");
		}
		command.add("-strict");
		command.add("-2");
		command.add("-pix_fmt");
		command.add("yuv420p");
		if (audioCount > 1) {
			command.add("-map");
			command.add("0:v");
			command.add("-map");
			command.add("[out_a]");
		} else {
			command.add("-map");
			command.add("[out_v]");
			command.add("-map");
			command.add(audioStream + ":a");
		}
		// -shortest cuts the result to the shorter of the mapped streams, so the repeated side is
		// trimmed to match the other.
		command.add("-shortest");
		command.add("-preset");
		command.add(PreferenceActivity.getVideoQuality(context));
		command.add(outputPath);
		String[] ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);
		runFfmpeg(context, ffmpegCommand, dialog, callback, true, duration);
	}

	/**
	 * Changes only the video timing of the file at path and writes the result to a new GIF path. A
	 * speed index outside 0 to 8 falls back to 4.
	 */
	public static void setSpeed(Context context, DoubleProgressDialog dialog, FrameCallback callback, int duration,
			String path, int speed) {
		outputPath = newGifPath(context);
		if (speed < 0 || speed > 8) {
			speed = 4;
		}
		String quality = PreferenceActivity.getGifQuality(context);
		
		String[] command;
		command = new String[] { "-i", path, "-filter_complex", "[0:v] setpts=(1/" + speedLabels[speed] + ")*PTS[out]",
				"-strict", "-2", "-preset", quality, "-pix_fmt", "yuv420p", "-map", "[out]", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
	}

	/**
	 * Works like addStickers but on a video whose audio is kept through -map 0:a. Type 5 stickers
	 * are opened with -ignore_loop 0, and every other sticker is looped with -loop 1.
	 * overlay=shortest=1 in each chain ends the picture when the video ends.
	 */
	public static void overlayGifsWithAudio(Context context, DoubleProgressDialog dialog,
			FrameCallback callback, String videoPath, int duration, List<StickerInfo> overlays) {
		outputPath = tempDir(context);
		String[] ffmpegCommand;
		
		List<String> command = new ArrayList<String>();
		command.add("-y");
		command.add("-i");
		command.add(videoPath);
		
		for (StickerInfo item : overlays) {
			if (item.getStickerType() == 5) {
				command.add("-ignore_loop");
				command.add("0");
				} else  {
					command.add("-loop");
					command.add("1");
		}
			command.add("-i");
			command.add(item.getStickerURL());
		}
		
		command.add("-filter_complex");
		StringBuffer filter = new StringBuffer();
		filter.append("[0:v] scale = trunc(iw/2)*2:trunc(ih/2)*2 [out];");
		int stickerCount = 1;
		for (StickerInfo sticker : overlays) {
			String component = "[" + stickerCount + ":v] scale = "
					+ sticker.getWidth() + ":"
					+ sticker.getHeight() + ", rotate=" + sticker.getRotation()
					+ "*PI/180:c=black@0:oh='roth("+ sticker.getRotation() + "*PI/180)':ow='rotw("+ sticker.getRotation() + "*PI/180)':bilinear=1"
							+ "  [s"+stickerCount+"];";
			filter.append(component);
			String component2 = "[out][s" + stickerCount	+ "] overlay=shortest=1:x="
					+ sticker.getCenterX()+"-(overlay_w/2):y="
			+ sticker.getCenterY()+"-(overlay_h/2) [out]";
			filter.append(component2);
			// Same separator rule as in addStickers: none after the last sticker chain.
			if (stickerCount < overlays.size())
				filter.append(";");
			stickerCount++;
		}
		command.add(filter.toString());
		command.add("-strict");
		command.add("-2");
		command.add("-pix_fmt");
		command.add("yuv420p");
		command.add("-map");
		command.add("[out]");
		command.add("-map");
		command.add("0:a");
		command.add("-preset");
		command.add(PreferenceActivity.getVideoQuality(context));
		command.add(outputPath);
		ffmpegCommand = new String[command.size()];
		command.toArray(ffmpegCommand);
		runFfmpeg(context, ffmpegCommand, dialog, callback, true, duration);
	}
	
	/**
	 * Adds a silent mono track from anullsrc under the source video, encoded as AAC at 512k.
	 * -shortest stops at the video's end, because the silent source never ends. Returns the output
	 * path.
	 */
	public static String addSilence(Context context, DoubleProgressDialog dialog,
			FrameCallback callback, int duration) {
		outputPath = tempDir(context);
		String quality = PreferenceActivity.getVideoQuality(context);
		String[] command;
		command = new String[] {"-y",  "-i", sourcePath, "-f", "lavfi", "-i", 
				"anullsrc=channel_layout=mono", "-c:v", "libx264",
		"-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "512k", "-preset",
		quality, "-strict", "-2", "-shortest", outputPath };
		runFfmpeg(context, command, dialog, callback, true, duration);
		return outputPath;
	}
}
