/*
 * Shows an alert dialog with two progress bars and a bold percentage label under each. Until
 * onCreate inflates the layout, each setter stores its value in a field. onCreate creates the
 * handler, finds the views, and then replays the stored values through the same setters, which
 * from then on act on the bars directly. Every change made after that posts an empty message, and
 * the handler rewrites both labels from the bars' current values. The first label follows
 * progressBar's progress; the second follows secondaryBar's secondary progress against
 * secondaryBar's max.
 */
package melterix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

import tr.com.ea.a.mm.R;

public class DoubleProgressDialog extends AlertDialog {

	private ProgressBar progressBar, secondaryBar;
	/**
	 * These hold values set before onCreate; pendingProgress and pendingSecondaryProgress add up
	 * the increments made during that time.
	 */
	private int max, progress, secondaryMax, secondaryProgress, pendingProgress, pendingSecondaryProgress;
	private Drawable progressDrawable, indeterminateDrawable;
	private CharSequence message;
	private boolean indeterminate;
	private Context context;
	private TextView progressPercent, secondaryProgressPercent;
	private NumberFormat format;
	private Handler handler;
	
	public DoubleProgressDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Runs only after progressBar or secondaryBar is non-null, and onCreate creates the handler
	 * before assigning either, so the handler is already set whenever this is called.
	 */
	private void refreshProgress() {
        handler.sendEmptyMessage(0);
    }
	
	/**
	 * Before onCreate this returns the stored value, which does not include increments collected
	 * in pendingProgress.
	 */
	public int getProgress() {
		if (progressBar != null) return progressBar.getProgress();
		else return progress;
	}
	
	public void setProgress(int value) {
		if (progressBar != null) {
			progressBar.setProgress(value);
			refreshProgress();
		} else progress = value;
	}

	public void setProgressDrawable(Drawable d) {
		if (progressBar != null)
			progressBar.setProgressDrawable(d);
		else progressDrawable = d;
	}
	
	public void setIndeterminate(boolean indeterminate) {
		if (progressBar != null) progressBar.setIndeterminate(indeterminate);
		else this.indeterminate = indeterminate;
	}
	
	public int getMax() {
		if (progressBar != null) return progressBar.getMax();
		else return max;
	}
	
	public void setIndeterminateDrawable(Drawable d) {
		if (progressBar != null) progressBar.setIndeterminateDrawable(d);
		else indeterminateDrawable = d;
	}

	/**
	 * Sets the secondary progress of secondaryBar, which is the value the handler shows as the
	 * second percentage.
	 */
	public void setSecondaryProgress(int secondaryProgress) {
		if (secondaryBar != null) {
			this.secondaryBar.setSecondaryProgress(secondaryProgress);
			refreshProgress();
		} else this.secondaryProgress = secondaryProgress;
	}

	public void setMax(int max) {
		if (progressBar != null) {
			this.progressBar.setMax(max);
			refreshProgress();
		} else this.max = max;
	}

	public void setSecondaryMax(int max) {
		if (secondaryBar != null) {
			this.secondaryBar.setMax(max);
			refreshProgress();
		} else this.secondaryMax = max;
	}
	
	/**
	 * Increase the progress bar's primary progress by the specified amount
	 * 
	 * @param diff The amount by which the progress should be increased
	 */
	public void incrementProgressBy(int diff) {
		if (progressBar != null) {
			this.progressBar.incrementProgressBy(diff);
			refreshProgress();
		} else pendingProgress += diff;
	}

	/**
	 * Increase the progress bar's secondary progress by the specified amount
	 * 
	 * @param diff The amount by which the secondary progress should be increased
	 */
	public void incrementSecondaryProgressBy(int diff) {
		if (secondaryBar != null) {
			this.secondaryBar.incrementSecondaryProgressBy(diff);
			refreshProgress();
		} else pendingSecondaryProgress += diff;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				int progress = progressBar.getProgress();
		        int max = progressBar.getMax();
		        // Both fractions are formatted as whole percents: progress 100 of max 300 gives
		        // 0.333 and "33%". A max of 0 gives NaN or Infinity through double division rather
		        // than an exception.
		        double percent = (double) progress / (double) max;
		        String percentStr = format.format(percent);
		        SpannableString tmp = new SpannableString(percentStr);
		        tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        progressPercent.setText(tmp);
		        
		        int secondaryProgress = secondaryBar.getSecondaryProgress();
		        int secondaryMax = secondaryBar.getMax();
		        double secondaryPercent = (double) secondaryProgress / (double) secondaryMax;
		        String secondaryPercentStr = format.format(secondaryPercent);
		        SpannableString secondaryTmp = new SpannableString(secondaryPercentStr);
		        secondaryTmp.setSpan(new StyleSpan(Typeface.BOLD), 0, secondaryTmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        secondaryProgressPercent.setText(secondaryTmp);
			}
		};
		
		// Inflated with no parent; setView below attaches the view to the dialog.
		View view = inflater.inflate(R.layout.dialog_double_progress, null, false);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		secondaryBar = (ProgressBar)view.findViewById(R.id.secondaryProgress);
		progressPercent = (TextView)view.findViewById(R.id.progress_percent);
        format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(0);
        secondaryProgressPercent = (TextView)view.findViewById(R.id.secondary_progress_percent);
		
		setView(view);

        // Max is replayed before progress because a ProgressBar clamps progress to its current
        // max. Stored values of zero or less are not replayed, so the bars keep their defaults.
        if (max > 0) setMax(max);
        if (secondaryMax > 0) setSecondaryMax(secondaryMax);
        if (progress > 0) setProgress(progress);
        if (secondaryProgress > 0) setSecondaryProgress(secondaryProgress);
        // Increments are replayed after the absolute values: setProgress(10) followed by
        // incrementProgressBy(5) before onCreate ends at 15.
        if (pendingProgress > 0) incrementProgressBy(pendingProgress);
        if (pendingSecondaryProgress > 0) incrementSecondaryProgressBy(pendingSecondaryProgress);
        if (progressDrawable != null) setProgressDrawable(progressDrawable);
        if (indeterminateDrawable != null) setIndeterminateDrawable(indeterminateDrawable);
        if (message != null) setMessage(message);
        // Replayed even when false, unlike the values above, which are skipped at their defaults.
        setIndeterminate(indeterminate);
        
        // Fills both labels even when nothing was replayed, so they show a percentage from the
        // start.
        refreshProgress();
		
		// Called after setView, so the dialog is built with the inflated view.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setMessage(CharSequence message) {
		// A non-null progressBar marks that onCreate has run; before that, the message is kept so
		// onCreate can pass it on.
		if (progressBar != null) super.setMessage(message);
		else this.message = message;
	}
	
}
