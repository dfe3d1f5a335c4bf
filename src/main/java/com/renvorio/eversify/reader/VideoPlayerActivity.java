/*
 * Plays the intent's data URI full screen in a VideoView with a black nav bar holding a Done
 * button. The button is configured from an optional JSON "options" extra. onCreate calls initView
 * to build the layout and start playback, then hides the nav bar after about four seconds. Tapping
 * the video toggles the bar, and each reveal hides it again after three seconds. Errors are
 * flagged by onError and finish the activity when the player then reports completion.
 */
package com.renvorio.eversify.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.renvorio.eversify.reader.lib.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
{	
	private VideoView videoView = null;
	private FrameLayout videoPlayerLayout = null;
	private MediaController videoController = null;
	/**
	 * Set by onError and read by onCompletion to decide whether to close.
	 */
	private boolean playbackError = false;
	private TextView doneButton = null;
	RelativeLayout navBar = null;
	
	@Override
    protected void onCreate(Bundle icicle)
	{
        super.onCreate(icicle);
        
        String options = null;
        
        // Without the extra, options stays null and the Done button is hidden.
        if (this.getIntent().hasExtra("options"))
			options = this.getIntent().getExtras().getString("options");

        this.initView(options, this, true, null, null);
      
        // Raises the nav bar above the video so that it remains visible.
        navBar.bringToFront();
        
        // Hide the nav bar shortly after playback starts
        Timer t = new Timer(false);
        // One-shot 4125 ms delay; the task runs on the timer's thread, so the visibility change is
        // posted to the UI thread.
        t.schedule(new TimerTask() 
        {
		    @Override
		    public void run() 
		    {
		    	runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						navBar.setVisibility(View.INVISIBLE);
					}
				});
		    }
		}, 4125);         
    }
	
	/**
	 * The video source is getIntent().getData(). local selects this activity's assets for the
	 * font, otherwise extActivity's assets are used.
	 */
	public void initView(final String options, Context context, boolean local, Activity extActivity, final Uri url)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		
        videoPlayerLayout = (FrameLayout)inflater.inflate(R.layout.video_player, null);
        
        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        
		this.setContentView(videoPlayerLayout);
		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        
        videoView = (VideoView)videoPlayerLayout.findViewById(R.id.video);
        videoView.setVideoURI(getIntent().getData());
        
        navBar = (RelativeLayout)videoPlayerLayout.findViewById(R.id.videoplayer_layout_navbar);
        navBar.setBackgroundColor(Color.BLACK);
        
        doneButton = (TextView)videoPlayerLayout.findViewById(R.id.videoplayer_done_textview);
        
        // Null, empty or the literal "null" in any case counts as no options, which leaves the
        // Done button invisible and disabled.
        if ((options == null) ||
        	(options.length() == 0) ||
        	(options.equalsIgnoreCase("null")))
        {
            doneButton.setVisibility(View.INVISIBLE);
            doneButton.setEnabled(false);
            doneButton.setTextColor(Color.BLACK);
            doneButton.setTextSize(18);
            doneButton.setText("Close");
        }
        else
        {
        	System.out.println("options: "+options);
        	try
            {
		        // options must parse to a JSON object; a JSONException skips the rest of the
		        // configuration and leaves the layout defaults.
		        JSONObject optionMap = (JSONObject) new JSONTokener(options).nextValue();
		    
		        // Only when this key is present does the button get a visibility and, if visible,
		        // a handler that finishes the activity.
		        if (optionMap.has("done_button_visible"))
		        {
		        	boolean vis = optionMap.getBoolean("done_button_visible");
		        	doneButton.setVisibility(vis ? TextView.VISIBLE : TextView.INVISIBLE);
		        	doneButton.setEnabled(vis);
		        	
		        	if (vis)
		        		doneButton.setOnClickListener(new View.OnClickListener()
		        		{						
							@Override
							public void onClick(View v) 
							{
								finish();							
							}
		        		});
		        }
		        
		        // Needs name, color, size and text. The font file is www/fonts/<name>.ttf, so name
		        // "Title" loads www/fonts/Title.ttf.
		        if (optionMap.has("done_button_font"))
		        {
		        	JSONObject dict = (JSONObject)optionMap.get("done_button_font");
		        	
		        	String fname = dict.getString("name");
					int fcolor = getColorInt(dict.getString("color"));
					Double fsize = dict.getDouble("size");
					String ftext = dict.getString("text");
					
					if ((fname != null) && (fsize != null) && (ftext != null))
					{
						Typeface face = Typeface.createFromAsset(local ? this.getAssets() :extActivity.getAssets(), "www/fonts/" + fname + ".ttf");
						doneButton.setTypeface(face);
						doneButton.setTextSize(fsize.floatValue());
						doneButton.setText(ftext);
						doneButton.setTextColor(fcolor);
					}
		        }
            }
           	catch (JSONException e) 
            {
            }
        }
        
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        
        videoController = new MediaController(this);
        videoController.setMediaPlayer(videoView);
        videoView.setMediaController(videoController);
        videoView.requestFocus();
        
        // Playback starts as soon as the view is built.
        videoView.start();
        
        // Returning false lets the VideoView and its controller still handle the same touch.
        videoView.setOnTouchListener(new View.OnTouchListener() 
        {			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean setTimerToFalse = false;
				Thread hideNavBarThread = null;
				
				Timer timer = new Timer(false);
				if (navBar.getVisibility() == View.VISIBLE)
				{
					navBar.setVisibility(View.INVISIBLE);
					if(setTimerToFalse)
					{
						hideNavBarThread.stop();
					}
				}
				else
				{
					navBar.setVisibility(View.VISIBLE);					
					
					// Hide the nav bar again after a few seconds
					hideNavBarThread = new Thread()
					{				    
						@Override
					    public void run() {
					          try {
					             Thread.sleep(3000);
					          } catch (InterruptedException e) { }
					        	runOnUiThread(new Runnable() 
								{
									@Override
									public void run() 
									{
										navBar.setVisibility(View.INVISIBLE);											
									}
								});
					    }
					 };
											
					 hideNavBarThread.start();
				}
								
				return false;
			}
		});
	}
	
	/**
	 * A value starting with "#" goes to Color.parseColor. Otherwise it must be exactly four
	 * comma-separated parts, and the first three become opaque red, green and blue, so "255,0,0,1"
	 * gives red. Other input, or numbers that fail to parse, give white.
	 */
	int getColorInt(String colorComps)
	{
		int colorInt = Color.WHITE;
		if (colorComps != null)
		{
			if (colorComps.startsWith("#"))
				colorInt = Color.parseColor(colorComps);
			else
			{
				String[] rgba = colorComps.split(",");
				if (rgba.length == 4)
				{
					try
		        	{
						colorInt =  Color.rgb(Integer.parseInt(rgba[0]), Integer.parseInt(rgba[1]), Integer.parseInt(rgba[2]));
		  		  	}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		return colorInt;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		this.playbackError = true;
		// Returning false makes MediaPlayer call onCompletion afterwards, which is where the
		// activity closes.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{	
		// After a normal end the activity stays open, and only an error run finishes it.
		if (playbackError)
			this.finish();        
	}
}
