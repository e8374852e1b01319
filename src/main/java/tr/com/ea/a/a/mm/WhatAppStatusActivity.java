/*
 * Lets the user edit one source video for WhatsApp status, with trim, speed, stickers, text and
 * playback direction, then previews the result and writes it as a series of parts. The width of
 * each part is frameSpacing scaled by the chosen speed. getPreviewCount, the frame-position
 * helpers and the final createStatusVideos call all use that same width and count, so the grid
 * matches the output. Each grid row shows three thumbnails, which FrameLoader loads on worker
 * threads into previewBitmaps, a shared cache indexed by row times three plus column. The
 * retriever of the current FfmpegCommands item is prepared in onCreate and released in
 * releaseStickers, which runs on destroy, on leaving by back, and before output is written.
 */
package tr.com.ea.a.a.mm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.com.ea.a.mm.R;
import melterix.billing.BillingActivity;
import melterix.util.MediaHelper;
import melterix.util.StorageUtils;
import melterix.util.TimeUtils;
import melterix.util.Transcoder;
import melterix.util.WriteTextDialog;

/**
 * Relies on inherited state such as player, playerView, startTime, endTime, stickerViews and
 * processDialog, and passes itself to WriteTextDialog as the bitmap callback.
 */
public class WhatAppStatusActivity extends TrimActivity implements WriteTextDialog.BitmapCallback
{
	/**
	 * Tool panels shown one at a time by the tab handlers; resetButtons hides them all.
	 */
	LinearLayout speedLayout;
	LinearLayout trimLayout;
	LinearLayout stickerListLayout;
	LinearLayout playingLayout;
	LinearLayout previewsLayout;
	LinearLayout reverseFrameLayout;

	/**
	 * Their backgrounds mark which reverseMode option is selected.
	 */
	LinearLayout normalLayout;
	LinearLayout reverseLayout;
	LinearLayout boomerangLayout;
	
	/**
	 * A button at alpha 0.5 marks the open tab; resetButtons sets them back to 1.0.
	 */
	ImageButton speedButton;
	ImageButton trimButton;
	ImageButton emojiButton;
	ImageButton textButton;
	ImageButton boomerangButton;
	ImageButton whatsappInfoButton;
	
	/**
	 * Seek bar position, turned into a multiplier by Transcoder.parseSpeed; createStatusVideos
	 * receives the raw index.
	 */
	int speedIndex;
	private SeekBar speedSeekBar;
	private TextView speedValueView;
	WriteTextDialog textDialog;
	/**
	 * Three thumbnail slots per part at row*3+column. They are filled with nulls up front so
	 * FrameLoader can set them by index, and the list is synchronized because several loader
	 * threads write to it at once.
	 */
	List<Bitmap> previewBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
	List<String> previewLabels = new ArrayList<>();
	// 0 normal, 1 reverse, 2 boomerang
	int reverseMode = 0;
	InterstitialAd interstitialAd;
	/**
	 * Base part width in the same units as startTime and endTime, before speed scaling; it is also
	 * passed to createStatusVideos so the written parts use the same width.
	 */
	int frameSpacing = 290;
	/**
	 * Side of each square thumbnail: a third of the screen width, so three fit across a grid row.
	 */
	int thumbWidth;
	
	GridView previewGrid;
	PreviewAdapter previewAdapter;
	
	private SeekBar.OnSeekBarChangeListener seekListener= new SeekBar.OnSeekBarChangeListener() {
		@TargetApi(23)
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The setProgress call in onCreate is ignored here because fromUser is false, which
			// also keeps this from touching speedValueView before it is assigned.
			if(isSeekBarEvent(seekBar, fromUser)) {
				speedIndex = progress;
				try
				{		
					// Any exception in this block is dropped; speedIndex has already been updated
					// by then.
					speedValueView.setText(Transcoder.parseSpeed(speedIndex)+"X");
					// The player speed changes only on API 23 and up; on lower versions only the
					// label changes.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						player.setPlaybackParameters(new PlaybackParameters(Transcoder.parseSpeed(speedIndex)));
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		private boolean isSeekBarEvent(SeekBar seekBar, boolean fromUser) {
			return fromUser && seekBar.getId() == speedSeekBar.getId();
		}
		// Playback pauses while the thumb is dragged and resumes when it is released.
		public void onStartTrackingTouch(SeekBar seekBar) {
			player.setPlayWhenReady(false);
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
			player.setPlayWhenReady(true);
		}
	};
	
	/**
	 * Fetches one thumbnail for grid cell (row, column) at the given time and reuses the cached
	 * bitmap when there is one; the view is touched only on the UI thread.
	 */
	class FrameLoader implements Runnable {
		public FrameLoader(ImageView view, int row, int column, int time) {
			this.view = view;
			this.row = row;
			this.column = column;
			this.time = time;
		}
		
		ImageView view;
		int row;
		int column;
		int time;
		
		@Override
		public void run() {
			// Example: row 2, column 1 gives slot 7.
			int index = row*3+column;
			boolean found = false;
			try
			{
				// An index beyond the end of the list counts as not cached.
				if (previewBitmaps.get(index)!=null)
					found = true;
			}
			catch(IndexOutOfBoundsException e)
			{
			}
			if (!found )
			{
				try
				{
					// Asks for a 200 by 200 frame through the retriever prepared in onCreate; any
					// failure leaves the cell empty.
					final Bitmap frame = FfmpegCommands.getCurrentItem().getFrameAtTime(time* 100*1000, 200,200);
					previewBitmaps.set(index, frame);
					runOnUiThread(new Runnable() {									
						@Override
						public void run() {
							view.setImageBitmap(frame);									
						}
					});
				}
				catch(Exception e)
				{
				}	
			}
			else
			{
				final Bitmap frame = previewBitmaps.get(index);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(frame);
					}
				});
			}
		}
		
	}
	
	/**
	 * A boomerang plays the span twice, forward and back.
	 */
	private int getSpanWidth()
	{
		// Example: startTime 0 and endTime 1000 give 1000, or 2000 in boomerang mode.
		return (endTime - startTime) * (reverseMode == 2 ? 2 : 1);
	}
	
	private int getFrameWidth()
	{
		// frameSpacing times the speed multiplier, truncated; for example, a multiplier of 2.0
		// gives 580 and one of 0.5 gives 145.
		return Float.valueOf(frameSpacing * Transcoder.parseSpeed(speedIndex)).intValue();
	}
	
	private int getPreviewCount()
	{
		// Whole parts plus one for the remainder; for example, span 1000 and width 290 give
		// 1000/290 = 3, so 4 parts.
		return getSpanWidth()/getFrameWidth()+1;
	}
	
	/**
	 * Hides every tool panel and restores every tab button except textButton to full opacity; each
	 * tab handler calls this first and then shows only its own panel.
	 */
	private void resetButtons() {
		trimLayout.setVisibility(View.GONE);
		speedLayout.setVisibility(View.GONE);
		stickerListLayout.setVisibility(View.GONE);
		reverseFrameLayout.setVisibility(View.GONE);
		previewsLayout.setVisibility(View.GONE);
		playingLayout.setVisibility(View.GONE);
		speedButton.setAlpha(1.0f);
		trimButton.setAlpha(1.0f);
		emojiButton.setAlpha(1.0f);
		boomerangButton.setAlpha(1.0f);
		whatsappInfoButton.setAlpha(1.0f);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags are set before super.onCreate and setContentView, because
		// requestWindowFeature must come before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whatapp_status_activity);
		// Without a source path and a current item there is nothing to edit, so the user goes back
		// to the menu.
		if (FfmpegCommands.getSourcePath()==null || FfmpegCommands.getCurrentItem()==null)
		{
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		initDialogs(this, false, false, false, BillingActivity.b(this)?this:null);
		bindViews();
		
		setUp(FfmpegCommands.getSourcePath(), R.id.video_seek_bar,R.id.video_view,R.id.playStart, R.id.play_slider, false);
		
		setStartTime(0);
		// endTime is the duration divided by TimeUtils.millisPerTenth, in the same unit as startTime
		// and the part widths.
		setEndTime(Long.valueOf(FfmpegCommands.getCurrentItem().getDuration(false)/TimeUtils.millisPerTenth).intValue());
		try
		{	  
			// This must succeed before any FrameLoader runs, since thumbnails are read through
			// this retriever; if it fails the screen closes to the menu.
			FfmpegCommands.getCurrentItem().prepareRetriever();
		}
		catch(Exception e)
		{
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			return;
		}
	
		// The interstitial is shown in prepareOutput if it has loaded by then.
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(getString(R.string.back_button_unit_id));
		interstitialAd.setAdListener(new AdListener(){
			@Override
			public void onAdClosed() {
			}
		});
		MediaHelper.showInterstitial(this,interstitialAd);
		AdView adView = (AdView) this.findViewById(R.id.adView);
		MediaHelper.showBanner(this,adView);  
		
		Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics ();
	    display.getMetrics(outMetrics);
	    thumbWidth = outMetrics.widthPixels/3;
		
		previewLabels.clear();
		previewsLayout =  (LinearLayout) findViewById(R.id.previews) ;
		reverseFrameLayout =  (LinearLayout) findViewById(R.id.reverse_frame_bar) ;
		speedLayout =  (LinearLayout) findViewById(R.id.speed_layout) ;
		playingLayout =  (LinearLayout) findViewById(R.id.playing_layout) ;
		speedButton =  (ImageButton) findViewById(R.id.speed_button) ;
		trimLayout = (LinearLayout)  findViewById(R.id.trim_layout) ;
		stickerListLayout  = (LinearLayout)  findViewById(R.id.stickerListLayout);
		trimButton =  (ImageButton) findViewById(R.id.trim_button) ;
		emojiButton =  (ImageButton) findViewById(R.id.emoji_button) ;
		textButton =  (ImageButton) findViewById(R.id.text_button) ;
		boomerangButton =  (ImageButton) findViewById(R.id.boomerang_button) ;
		whatsappInfoButton =  (ImageButton) findViewById(R.id.whatsapp_info_button) ;
		
		reverseMode = 0;
		normalLayout = (LinearLayout) findViewById(R.id.normal_layout);
		reverseLayout = (LinearLayout) findViewById(R.id.reverse_layout);
		boomerangLayout = (LinearLayout) findViewById(R.id.boomerang_layout);
		
		normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));
		reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
		boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));
		
	    // Initial speed position; the seek bar is moved to it without going through the listener's
	    // user path.
	    speedIndex = 5;
	    
	    speedSeekBar = (SeekBar) findViewById(R.id.speed_slider);
	    speedSeekBar.setOnSeekBarChangeListener(seekListener);
		speedSeekBar.setProgress(speedIndex);
		
		speedValueView = (TextView) findViewById(R.id.speed_value);
		
		 // Slots must exist before the adapter is attached, because getView at once starts loaders
		 // that write by index.
		 previewBitmaps.clear();
		 for(int i = 0; i < getPreviewCount()*3; i++)
			 previewBitmaps.add(null);
		
		previewGrid = (GridView) findViewById(R.id.preview_gridview);
		previewAdapter = new PreviewAdapter(this);
		previewGrid.setAdapter(previewAdapter);
		previewGrid.setSmoothScrollbarEnabled(true);
		
		// The screen opens on the parts preview, with the info tab marked as active.
		previewsLayout.setVisibility(View.VISIBLE);
		whatsappInfoButton.setAlpha(0.5f);
		try
		{
			Answers.getInstance().logCustom(new CustomEvent("EditorActivity").putCustomAttribute("Page", "WhatAppStatusActivity"));
		}
		catch(Exception e)
		{
		}
	}
	@Override
	public void prepareOutput()
	{	
		// The max of 600 equals getProgressOffset; processVideo moves the dialog to 100 and 200
		// itself and passes the same offset on to createStatusVideos.
		processDialog.setMax(getProgressOffset());
		if (interstitialAd!=null && interstitialAd.isLoaded())
		{
			interstitialAd.show();
		}
	}
	
	@Override
	public int getProgressOffset() {
	    return 600;
	}
	
	@Override
	protected void onDestroy() {
		// The retriever and stickers are released before the superclass teardown.
		releaseStickers();
		super.onDestroy();
	}
	
	@Override
	void releaseStickers()
	{
		try
		{
			if (FfmpegCommands.getCurrentItem()!=null)
				FfmpegCommands.getCurrentItem().releaseRetriever();
		}
		catch(Exception e)
		{
		}
		super.releaseStickers();
	}
	
	@Override
	public VideoView getVideoView()
	{
		return null;
	}

	public void onBackPressed() {
		// Back first closes an open sticker panel; only a later press releases resources and
		// leaves.
		if (stickerPanel!=null && stickerPanel.getVisibility()==View.VISIBLE)
			hideStickerPanels();
		else
		{
			releaseStickers();
			super.onBackPressed();
		}
	} 
	
	/**
	 * Shows playback with the sticker overlays, then runs StickerLoaderThread while progressDialog
	 * is showing.
	 */
	public void onGiphyButtonClicked(View view)
	{
		resetButtons();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
		showViews();
		playingLayout.setVisibility(View.VISIBLE);
		progressDialog.show();
		new StickerLoaderThread().start();
	}
	
	public void onTextButtonClicked(View view)
	{
		resetButtons();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
		showViews();
		playingLayout.setVisibility(View.VISIBLE);
	    
	    // A new dialog is created on each tap, with this activity as both context and bitmap
	    // callback.
	    textDialog = new WriteTextDialog(this,this);
		textDialog.show();
	}
	
	@Override
	public void processVideo()
	{
		processDialog.setProgress(100);
		// The logo is saved to storage and registered as a temp file so its path can be handed to
		// createStatusVideos.
		Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.melterix_legant);
		
		String logoPath = StorageUtils.saveBitmapAs(logoBitmap,"video_logo_normal.png",this);
		FfmpegCommands.addTempFile(logoPath);
		 processDialog.setProgress(200);
		 try
		 {
			Answers.getInstance().logCustom(new CustomEvent("WhatAppStatusActivity"));
		 }
		 catch(Exception e)
		 {
		 }
		 MediaHelper.convertAll(processDialog,this);
		 
		 // Stickers are saved at the source video's pixel size before the split.
		 saveStickers(Transcoder.getCurrentItem().getWidth(),Transcoder.getCurrentItem().getHeight());
		 
		 // The retriever is released before the split starts. createStatusVideos then gets the
		 // same frameSpacing, speedIndex, mode and part count the preview grid used, so its parts
		 // line up with the previewed ones.
		 releaseStickers();		
		 FfmpegCommands.createStatusVideos(this,processDialog,this,getProgressOffset(), startTime,endTime-startTime,speedIndex,stickerList,logoPath,reverseMode,frameSpacing,getPreviewCount());
	}
	
	/**
	 * createStatusVideos reports the end of the split only here, once every part is written.
	 */
	@Override
	public void onMessage(String messageId)
	{
		onSuccess(FfmpegCommands.getOutputPath());
	}
	
	/**
	 * Hides every sticker overlay while the preview grid takes the player's place.
	 */
	private void hideViews()
	{
		for(View child : stickerViews)
		{
			child.setVisibility(View.GONE);
		}
	}
	private void showViews()
	{
		for(View child : stickerViews)
		{
			child.setVisibility(View.VISIBLE);
		}
	}
	
	public void onEmojiButtonClicked(View view)
	{
		resetButtons();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
		showViews();
		stickerListLayout.setVisibility(View.VISIBLE);
		playingLayout.setVisibility(View.VISIBLE);
		emojiButton.setAlpha(0.5f);
	}
	
	public void onSpeedButtonClicked(View view)
	{
		resetButtons();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
		showViews();
		speedLayout.setVisibility(View.VISIBLE);
		playingLayout.setVisibility(View.VISIBLE);
		speedButton.setAlpha(0.5f);
	}
	
	public void onInfoButtonClicked(View view)
	{
		// The cache is rebuilt first, since a speed or mode change may have altered the part count
		// since the grid was last built.
		clearPreviews();
		player.setPlayWhenReady(false);
		playerView.setVisibility(View.GONE);
		hideViews();
		
		resetButtons();
		
		previewsLayout.setVisibility(View.VISIBLE);
		whatsappInfoButton.setAlpha(0.5f);
	}
	
	/**
	 * Resizes the slots to the current part count times three, drops cached bitmaps and reattaches
	 * the adapter so every cell loads again.
	 */
	private void clearPreviews() {
		previewBitmaps.clear();
		for(int i = 0; i < getPreviewCount()*3; i++)
			previewBitmaps.add(null);
		previewLabels.clear();
		previewAdapter.notifyDataSetChanged();
		previewGrid.setAdapter(previewAdapter);
	}
	
	public void onBoomerangButtonClicked(View view)
	{
		resetButtons();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
		showViews();
		playingLayout.setVisibility(View.VISIBLE);
		reverseFrameLayout.setVisibility(View.VISIBLE);
		boomerangButton.setAlpha(0.5f);
	}
	
	public void onTrimButtonClicked(View view)
	{
		resetButtons();
		
		playerView.setVisibility(View.VISIBLE);
		player.setPlayWhenReady(true);
		showViews();
		trimLayout.setVisibility(View.VISIBLE);
		playingLayout.setVisibility(View.VISIBLE);
		trimButton.setAlpha(0.5f);
	}
	
	
	@Override
	public void onClick(View view)
	{
		// A sticker id selects its asset folder and loads it; ok_button goes to the superclass,
		// and other ids do nothing here.
		switch(view.getId())
		{
		case R.id.sticker1:assetFolder = "sticker1";loadStickerAssets();break;
		case R.id.sticker2:assetFolder = "sticker2";loadStickerAssets();break;
		case R.id.sticker3:assetFolder = "sticker3";loadStickerAssets();break;
		case R.id.sticker4:assetFolder = "sticker4";loadStickerAssets();break;
		case R.id.sticker5:assetFolder = "sticker5";loadStickerAssets();break;
		case R.id.live_sticker_panel_close:
		case R.id.sticker_panel_close:hideStickerPanels();break;
		
		case R.id.ok_button:super.onClick(view);break;	
		}	
	}
	
	/**
	 * Part i runs from startTime + i*width to one unit before the next part; for example, with
	 * width 290 and startTime 0, part 1 has start 290, center 435 and end 579.
	 */
	private int getFrameStart(int i)
	{
		return startTime + i*getFrameWidth();
	}
	
	private int getFrameCenter(int i)
	{
		return startTime + i*getFrameWidth()+getFrameWidth()/2;
	}
	
	private int getFrameEnd(int i)
	{
		return startTime + i*getFrameWidth()+getFrameWidth()-1;
	}
	
	/**
	 * Only the remainder of the span is left for the last part; for example, with span 1000, width
	 * 290 and part 3, the remainder is 130, so the center is 870+65 = 935 and the end is 1000.
	 */
	private int getLastFrameCenter(int i)
	{
		long res = getSpanWidth() % getFrameWidth();
		return startTime + i*getFrameWidth()+Long.valueOf(res).intValue()/2;
	}
	
	private int getLastFrameEnd(int i)
	{
		long res = getSpanWidth() % getFrameWidth();
		return startTime + i*getFrameWidth()+Long.valueOf(res).intValue();
	}
	
	/**
	 * One row per part: three square thumbnails at its start, middle and end, plus the part name
	 * and time range.
	 */
	public class PreviewAdapter extends BaseAdapter 
	{

		   private final LayoutInflater inflater;

		   public PreviewAdapter(Context context) {
		      inflater = LayoutInflater.from(context);
		   }

		   @Override
		   public int getCount() {
		      return getPreviewCount();
		   }

		   @Override
		   public Object getItem(int i) {
		      return null;
		   }

		   @Override
		   public long getItemId(int i) {
		      return i;
		   }

		   @Override
		   public synchronized View getView(final int i, View view, final ViewGroup viewGroup) {
		      View v = view;
		      ImageView imgOne;
		      ImageView imgTwo;
		      ImageView imgThree;
		      TextView rangeText;
		      TextView partName;

		      if (v == null) {
		         v = inflater.inflate(R.layout.whatsapp_status_grid_item, viewGroup, false);
		      }
		      imgOne = (ImageView) v.findViewById(R.id.picture1);
		      imgTwo = (ImageView) v.findViewById(R.id.picture2);
		      imgThree = (ImageView) v.findViewById(R.id.picture3);
		      rangeText = (TextView) v.findViewById(R.id.secondTextView);
		      partName = (TextView) v.findViewById(R.id.partName);
		      // Cells are filled only when the inflated row has the first picture view; any
		      // failure below leaves the row as it was inflated.
		      if(imgOne != null) {
		    	  try
				  {
		    		  imgOne.getLayoutParams().width = thumbWidth;
			    	  imgOne.getLayoutParams().height = thumbWidth;
			    	  imgTwo.getLayoutParams().width = thumbWidth;
			    	  imgTwo.getLayoutParams().height = thumbWidth;
			    	  imgThree.getLayoutParams().width = thumbWidth;
			    	  imgThree.getLayoutParams().height = thumbWidth;
		    		  partName.setText("Part " + String.valueOf(i+1));
		    		  int startpos = getFrameStart(i);
		    		  int centerpos = getFrameCenter(i);
		    		  int endpos = getFrameEnd(i);
		    		  // the last part may be shorter than the others
		    		  if (getPreviewCount() == (i+1)) {
		    			  centerpos = getLastFrameCenter(i);
		    			  endpos = getLastFrameEnd(i);
		    		  }
					  Thread t = new Thread(new FrameLoader(imgOne,i,0,startpos));
					  t.start();
					  Thread t1 = new Thread(new FrameLoader(imgTwo,i,1,centerpos));
					  t1.start();
					  Thread t2 = new Thread(new FrameLoader(imgThree,i,2,endpos));
					  t2.start();
					  rangeText.setText(TimeUtils.formatShort(startpos) +" - "+TimeUtils.formatShort(endpos));  
					  
					}
					catch(Exception e)
					{
					}
		      }
		      return v;
		   }
		}

	
	/**
	 * Sets reverseMode from the tapped option and highlights its layout. The new mode changes
	 * getPreviewCount, but the cache and grid are rebuilt only by clearPreviews when the info tab
	 * opens.
	 */
	public void reverseChanged(View view)
	{
		LinearLayout main = (LinearLayout)view.getParent();
		Animation slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		main.startAnimation(slideInAnimation);
		
		switch(view.getId())
		{
		case R.id.normal:reverseMode = 0;normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));break;	
		case R.id.reverse:reverseMode = 1;normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));break;
		case R.id.boomerang:reverseMode = 2;normalLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));reverseLayout.setBackgroundColor(getResources().getColor(R.color.transparent_button_background));boomerangLayout.setBackgroundColor(getResources().getColor(R.color.transparent_selected_button_background));break;
		}			
	}
			
	
}
