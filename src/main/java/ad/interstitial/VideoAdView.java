/*
 * Plays a 360-degree video ad: a MediaPlayer renders into the GL surface of an MDVRLibrary, and
 * each campaign hotspot image becomes a clickable plugin in the scene. Calls must follow an order:
 * createView builds the GL layout that later methods read, and attach stores the callback and
 * creates the volume observer. initialize then builds the renderer and, for a new player, wires
 * listeners through setupPlaybackControls before showCard loads the source. The prepared listener
 * sets prepared and calls attachVrPlayer, whose prepareUi starts playback through
 * showBufferingProgress and resumePlayback. Activity pause and resume, ad clicks and the volume
 * observer share the player, position, mute and volume fields, and completion or error releases
 * the player.
 */
package ad.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk360ext.md360director.vrlib.MD360Director;
import com.tellalin.sdk360ext.md360director.vrlib.MD360DirectorFactory;
import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDPosition;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

import ad.model.AdCampaign;
import ad.config.AdNetworkInfo;
import ad.player.controls.GlPlayerLayout;
import ad.util.AdUtils;
import ad.util.OfferStore;
import ad.util.ToastUtils;
import app.model.Hotspot;
import app.model.ImageTile;
import app.shake.AudioVolumeObserver;
import app.task.ImageTask;
import logging.Logger;
import ad.event.VideoEvent;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoAdView extends VideoAdPresenter{

	
	/**
	 * Set by initialize or by the prepared callback, and set to null on completion, on error or by
	 * releasePlayer, so methods that can run after release check it for null.
	 */
	public MediaPlayer vrPlayer;
	/**
	 * Mute state shown by the audio icon; prepareUi turns it into player volume 0 or 1.
	 */
	public boolean muted = false;
	/**
	 * Last STREAM_MUSIC level read from AudioManager, written back to the device on unmute and on
	 * close.
	 */
	public int savedVolume;
	/**
	 * Position in ms saved at pause so resumePlayback can seek back to it.
	 */
	public int savedPosition;
	public AudioVolumeObserver volumeObserver;
    /**
     * Set only by the prepared listener and cleared by releasePlayer; it gates resume, duration
     * and touch forwarding.
     */
    public boolean prepared=false;
    /**
     * Set on playback completion and reported by isEndCardShown; attachVrPlayer clears it for a
     * new player.
     */
    public boolean completed=false;
    public MDVRLibrary vrLibrary;
    public AudioManager audioManager;



	public VideoAdView(Context context, AdCampaign model, AdNetworkInfo tracker, AdConfig config) {
		super(context, model, tracker, config);
	}



	/**
	 * Builds the renderer in normal display mode with motion-plus-touch interaction and binds it
	 * to the 360 view from playerView, so createView must have run first and that view must be a
	 * GLSurfaceView for the cast.
	 */
	public final MDVRLibrary createVrLibrary(final Activity activity){
        return MDVRLibrary.with(activity)
                .displayMode(MDVRLibrary.DISPLAY_MODE_NORMAL)
                .interactiveMode(MDVRLibrary.INTERACTIVE_MODE_MOTION_WITH_TOUCH)
                .asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady(Surface surface) {
                        // Called by the VR library once its GL surface exists; vrPlayer must
                        // already be set by then, which initialize does by creating the player
                        // when it is null.
                        vrPlayer.setSurface(surface);
                    }
                })
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        // Motion mode gets a fixed tip; any other mode has its number appended to
                        // the text.
                        String tip = mode == MDVRLibrary.INTERACTIVE_MODE_MOTION
                                ? "onNotSupport:MOTION" : "onNotSupport:" + mode;
                        ToastUtils.show(activity,tip);
                    }
                }).directorFactory(new MD360DirectorFactory() {
            @Override
            public MD360Director createDirector(final int index) {
                // Each director index gets a default-built director.
                return MD360Director.builder().build();
            }
        }).build((GLSurfaceView) playerView.get360TellalinVideoView());
    }


	/**
	 * Load click hotspots for the 360 video ad
	 * */
	public final void loadHotspots()
    {
        // Each hotspot starts its own image download, and a tile reaches the scene only when its
        // bitmap arrives; a failed download is only logged, so that hotspot never appears.
        List<Hotspot> hotspots = adModel.getMediaFiles();

        // One offset pair, read from the campaign's bid price and bid floor, is copied to every
        // tile and later passed to calculateLookAt.
        final double offsetY = adModel.getBidPrice();
        final double offsetX = adModel.getBidFloor();

        for (final Hotspot hotspot : hotspots)
        {
            String url = hotspot.getIconUrl();
            ImageTask.BitmapResultListener listener = new ImageTask.BitmapResultListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    ImageTile tile=new ImageTile();
                    tile.setClickUrl(hotspot.getClickUrl());
                    tile.setPixelX(hotspot.getPixelX());
                    tile.setPixelY(hotspot.getPixelY());
                    tile.setBitmap(bitmap);
                    tile.setOffsetY(offsetY);
                    tile.setOffsetX(offsetX);
                    addHotspot(tile);
                }

                @Override
                public void onFailure(String error) {
                    Logger.error("HotSpot Error = "+error);
                }
            };
            // A new task per hotspot; each listener closes over its own loop hotspot, so click URL
            // and pixel position stay matched to the bitmap.
            new ImageTask(context.getApplicationContext(),url,listener).runSerial();
        }

    }





    /**
	 * Load the hotspots and prepare the MediaPlayer with the given video Uri
	 * @param contentUri The Uri of a video that can be played by a MediaPlayer
	 */
	public final void setVideoUri(Uri contentUri) throws IOException {
        // Without a player nothing loads, hotspots included.
        if(vrPlayer == null){
            return;
        }

        // Hotspots are requested before the data source is set; setDataSource may throw
        // IOException, which showCard turns into a playback error.
        loadHotspots();
        vrPlayer.setDataSource(context, contentUri);
        // Preparation is asynchronous; playback continues in the prepared listener from
        // setupPlaybackControls.
        vrPlayer.prepareAsync();
	}
	
	/**
	 * Stores the callback, resets the state and creates the observer that follows the device volume
	 */
	@Override
	public void attach(PlayerCallback adStateListener) {
        this.adCallback = adStateListener;
        prepareAdState();
        // Created here but registered only in onResumeActivity and unregistered in
        // onPauseActivity; its callbacks run on the main thread and call syncVolume.
        volumeObserver = new AudioVolumeObserver(new Handler(Looper.getMainLooper()), new AudioVolumeObserver.VolumeChangeListener() {
            @Override
            public void onVolumeChanged() {
                syncVolume();
            }
        });

	}

    /**
     * Turns a downloaded tile into a 4 by 4 hotspot plugin at the tile's pixel position and adds
     * it to vrLibrary, so initialize must have built the library before any download finishes.
     */
    public final void addHotspot(ImageTile tile)
    {
        double pixelX = tile.getPixelX();
        double pixelY = tile.getPixelY();
        double offsetX = tile.getOffsetX();
        double offsetY = tile.getOffsetY();
        // The click URL is captured as title and opened when the hotspot is hit.
        final String title = tile.getClickUrl();
        final Bitmap bitmap = tile.getBitmap();

        MDPosition position = MDPosition.newInstance();
        // The tile's pixel position is set, then the look-at point is computed from the shared
        // offsets.
        position.setPixelX(pixelX).setPixelY(pixelY)
                .calculateLookAt(offsetX, offsetY);

        MDHotspotBuilder builder = MDHotspotBuilder.create()
                .size(4F, 4F)
                .provider(new MDVRLibrary.IBitmapProvider() {
                              @Override
                              public void onProvideBitmap(MD360BitmapTexture.Callback callback) {
                                  // The texture always comes from the tile's captured bitmap.
                                  callback.texture(bitmap);
                              }
                          }

                )
                .position(position)
                .listenClick(new MDVRLibrary.ITouchPickListener() {

                    @Override
                    public void onHotspotHit(IMDHotspot hotspot, MDRay ray) {
                        // The click URL is trimmed and opened, and openClickUrl ignores it
                        // unless the video is playing.
                        openClickUrl(title.trim());
                    }
                });
        MDHotspotPlugin plugin = new MDHotspotPlugin(builder);
        vrLibrary.addPlugin(plugin);
    }

    /**
     * Does nothing before initialize has built the renderer.
     */
    public void handleOrientationChange(Activity activity){
        if(vrLibrary != null) {
            vrLibrary.onOrientationChanged(activity);
        }
    }

	/**
	 * MediaPlayer volumes are scalars from 0 to 1, so callers pass only 0 for silence or 1 for
	 * full; with no player the call is dropped.
	 */
	public final void setVolume(int left, int right)
	{
		if(vrPlayer == null){
			return;
		}

		vrPlayer.setVolume(left, right);
	}

    /**
     * Pauses and saves the position, blocks resume until onResumeActivity allows it again, stops
     * following device volume and pauses the renderer.
     */
    public void onPauseActivity(Activity activity){
        pauseVrPlayback();
        setPlaybackAllowed(false);
        context.getContentResolver().unregisterContentObserver(volumeObserver);
        if(vrLibrary != null) {
            vrLibrary.onPause(activity);
        }
    }


    /**
     * Runs from the prepared listener: clears completed, adopts the player and sets the view's
     * aspect ratio from the video size, e.g. 1920 by 1080 gives about 1.78; a height of 0 yields
     * an infinite or NaN float instead of an exception. prepareUi then starts playback.
     */
    public final void attachVrPlayer(MediaPlayer player)
    {
        completed = false;
        vrPlayer = player;

        playerView.setScale((float)vrPlayer.getVideoWidth() / (float)vrPlayer.getVideoHeight(), false);

        prepareUi();
        if(vrLibrary != null) {
            // Lets the renderer pick up the new player instance.
            vrLibrary.notifyPlayerChanged();
        }
    }
	
	/**
	 * Toggles mute on the player; unmuting also restores the device stream volume
	 */
	@Override
	public void onMuteToggled(View view) {
		// Mute only silences the player and leaves the device stream as it is. Unmute restores the
		// stream from savedVolume, lifted to at least 3, so a saved 1 becomes 3 and a saved 7
		// stays 7.
		try{
			if(muted) {
					Logger.info("UnMute The Player");
					fireTrackingEvent(VideoEvent.VIDEO_EVENT_UNMUTE);
					setVolume(1,1);
					if(savedVolume < 3)
					{
						savedVolume = 3; //Raise a low volume so that the listener would not think we muted it.
					}

					// audioManager is set in updateButtonVisibility; if it is still null, the call
					// throws and the catch logs it while muted stays true.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
					muted = false;
					setAudioIconState(false);
			}else {
					Logger.info("Mute The Player");
					fireTrackingEvent(VideoEvent.VIDEO_EVENT_MUTE);
					setVolume(0,0);
					muted = true;
					setAudioIconState(true);
			}
		}catch (Throwable e){
			Logger.error("Mute Failed");
		}
	}
	
	/**
	 * Closes the ad and returns the stream volume to the saved value
	 */
	@Override
	public void closeAndReport(boolean trackClick, boolean skipClose) {
		// The stream volume is restored only when closeAd returns true; the close is logged either
		// way.
		if(closeAd(trackClick,skipClose)){
			if(audioManager != null) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			}
		}
		Logger.info("Video Closed");
	}

	/**
	 * Undoes onPauseActivity: allows playback, shows the 360 icon, resumes the renderer, tries to
	 * resume playback through showBufferingProgress and starts following settings changes again.
	 */
	public void onResumeActivity(Activity activity){
		setPlaybackAllowed(true);
        playerView.getScreenLayout().getImgIcon360().setVisibility(View.VISIBLE);
        if(vrLibrary != null) {
            vrLibrary.onResume(activity);
        }
        showBufferingProgress();
        // Any change under Settings.System, descendants included, triggers syncVolume, which
        // rereads STREAM_MUSIC whichever setting changed.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        playerView.getTellalinSurfaceholder().setFormat(PixelFormat.OPAQUE);
	}

    /**
     * Receives buffering percentages from the listener used below Android 4.2.
     */
    public final void onBufferingPercent(int percent){
        onBuffering(percent);
    }

	/**
	 * Readies the 360 layout before initialize. It has no VideoPlayerView, so only the play button
	 * gets the presenter; the branding is set as for the flat player.
	 */
	public void prepareLayout() {
		playerView.getScreenLayout().getOSPlayButton().setPresenter(this);
		updateBrandingVisibility();
	}

	/**
	 * Builds a renderer on every call but a player only when none exists, so listeners are wired
	 * and the source loaded once per player; the size listener keeps the renderer's texture
	 * matched to the video size.
	 */
	public void initialize(Activity activity) {
        vrLibrary = createVrLibrary(activity);
        if(vrPlayer == null){
            vrPlayer = new MediaPlayer();
            setupPlaybackControls();
            // showCard needs the listeners set above, since the result of prepareAsync arrives
            // through onPrepared.
            showCard();
        }

        if (vrLibrary != null)
        {
            vrPlayer.setOnVideoSizeChangedListener(
                    new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                            vrLibrary.onTextureResize(width, height);
                        }
                    });
        }

	}

	/**
	 * Loads the video source for playback, from the cached file or from the network
	 */
	@Override
	public void showCard() {
		// The play-button event fires only before playback has started.
		if(!started){
			fireTrackingEvent(VideoEvent.VIDEO_EVENT_PLAY_BUTTON_CLICK);
		}

		try {
			// With no campaign there is nothing to play, so this counts as a playback error, not a
			// close.
			if(adModel == null){
				onPlaybackError();
				return;
			}
			updateButtonVisibility();
			String videoUrl;
			// Streaming plays from the base URL; otherwise buildAdMarkup supplies a local file
			// path that must exist.
			if(!useCachedFile){
				videoUrl = adModel.getBaseUrl();
				setVideoUri(Uri.parse(videoUrl));
			}else{
				videoUrl = adModel.buildAdMarkup(context.getApplicationContext(),tracker.getName());
				Logger.info("videoUrl: " + videoUrl);
				File f = new File(videoUrl);

				// A missing cached file is reported as a file error and closes the ad with both
				// flags false.
				if(!f.exists())
				{
					Logger.info("Video File does not exist");
					fireTrackingEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
					closeAndReport(false, false);
				}else
				{
					setVideoUri(Uri.parse(videoUrl));
				}
			}
			// For video-type trackers the offer's use date is updated off the calling thread.
			if(tracker.isVideoType()){
				AdUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						OfferStore.updateUseDate(context,adModel);
					}
				});
			}
		}catch (IOException ex){
			// IO failures from setDataSource become a playback error, while any other failure
			// counts as a file error and closes the ad.
			Logger.error("Video Player Initialization Failed !" ,ex);
			Logger.info("Cannot play this Ad");
			onPlaybackError();
		}
		catch (Throwable ex){
			Logger.error("getVideoURL Failed !",ex);
			fireTrackingEvent(VideoEvent.VIDEO_EVENT_FILE_ERROR);
			closeAndReport(false, false);
		}
	}

	
	public final boolean isVrPlaying(){
		return vrPlayer != null && vrPlayer.isPlaying();
	}

	/**
	 * Request video player to pause playback
	 */
	@Override
	public void pausePlayback() {
		// Only a real pause fires the pause event, so repeated calls report it once.
		if(isVrPlaying()){
			pauseVrPlayback();
			fireTrackingEvent(VideoEvent.VIDEO_EVENT_PAUSE);
		}
	}
	
	/**
	 * Pauses without tracking; the timer stops and the position is saved even when the player was
	 * already paused, so activity pause and ad clicks can use it too.
	 */
	public void pauseVrPlayback(){
		if(vrPlayer != null){
			if(vrPlayer.isPlaying()) {
			    vrPlayer.pause();
            }
			stopTimer();
			// getCurrentTime returns the larger of the old saved value and the live position, so
			// this never moves savedPosition backwards.
			savedPosition = getCurrentTime();
		}
	}


    /**
     * Nothing happens when the timer ends; the end of the video is handled by the completion
     * listener.
     */
    @Override
    public void onTimerFinished() {
    }
	
	
	/**
	 * Creates the GL player layout used to render the 360 video.
	 */
	@Override
	public View createView() {
		// The layout is stored in playerView before it is returned; later methods read it without
		// null checks, so this must run first.
		return this.playerView = new GlPlayerLayout(this.context);
	}
	
		
	/**
	 * Starts only when a player exists, playback is allowed and preparation is done. The timer
	 * gets the remaining ms, e.g. a 30000 ms video paused at 12000 ms gives 18000, and any saved
	 * position above zero is sought before start.
	 */
	public final void resumePlayback() {

        if(vrPlayer != null && isPlaybackAllowed() && prepared) {
			startTimer(getVideoDuration()-getCurrentTime(),3);
			attachPlayer(vrPlayer);
			if(savedPosition > 0) {
				vrPlayer.seekTo(savedPosition);
			}
			vrPlayer.start();
		}
	}
	
	
	/**
	 * Helper method to fetch the current position of the player
	 */
	@Override
	public int getCurrentTime() {
		// The larger of savedPosition and the live position, so saved 12000 with live 0 gives
		// 12000; with no player it is 0.
		if(vrPlayer != null){
			return ((savedPosition > vrPlayer.getCurrentPosition())?savedPosition:vrPlayer.getCurrentPosition());
		}
		return 0;
	}

    @Override
    public long getRemainingTime() {
        // Also stored in remainingTime; before preparation the duration is 0, so the result is 0
        // or negative.
        remainingTime = getVideoDuration()- getCurrentTime();
        return remainingTime;
    }

    /**
	 * Helper method to return the Duration of the Current Media.
	 * @return	The Duration of the Current Media
	 */
	@Override
	public int getVideoDuration()
	{
		// Duration is only asked of a prepared player; otherwise 0.
		if(vrPlayer != null && prepared) {
			return vrPlayer.getDuration();
		}
		return 0;
	}

	
	/**
	 * Reports the playback progress on each timer tick while the video is playing
	 */
	@Override
	public void onTimerTick(long l)
	{
		// Ticks while paused or buffering report no progress.
		if(isVrPlaying()){
			onProgressUpdate(getCurrentTime(), getVideoDuration());
		}
	}
	
	public void onPlaybackStart(){
		
	}
	
	@Override
	public boolean isEndCardShown() {
		return completed;
	}



	/**
	 * Invalid URLs are dropped, as are hits while the video is not playing; a valid hit opens the
	 * URL, then fires the click event, and any failure is logged.
	 */
	public final void openClickUrl(String url){
        if(AdUtils.isValidString(url))
		{
			try
			{
				if(vrPlayer == null || !vrPlayer.isPlaying())
				{
					Logger.info("media is not playing.return");
					return;
				}else
				{
					Logger.info("url found, opening it...");
					handleClickUrl(url);
					fireTrackingEvent(VideoEvent.VIDEO_EVENT_VIEW_CLICK);
				}
			}catch (Throwable e){
                Logger.error(e.getMessage(),e);
			}
		}
	}
	
	
	/**
	 * The audio button is checked when sound is on, so mute leaves it unchecked.
	 */
	public final void setAudioIconState(boolean mute){
		if (mute) {
			playerView.getScreenLayout().getTellalinAudioStateButton().setChecked(false);
		}
		else{
			playerView.getScreenLayout().getTellalinAudioStateButton().setChecked(true);
		}
	}





	@Override
	public void updateButtonVisibility(){
		super.updateButtonVisibility();

		// The device stream volume is read only on the first call, and a level of 0 means muted;
		// this sets only the icon and flag until prepareUi or setVolume applies it to the player.
		if(audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			if (audioManager != null) {
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

				if (savedVolume == 0) {
					muted = true;
					setAudioIconState(true);
				} else {
					muted = false;
					setAudioIconState(false);
				}
			}
		}

		// Disabled audio in the view config forces mute on every call, whatever the device volume.
		if(!viewConfig.isAudioEnabled()) {
			muted = true;
			setAudioIconState(true);
		}
	}

    /**
     * A click pauses the video and blocks resume until onResumeActivity allows playback again.
     */
    @Override
    public void onAdClicked() {
        setPlaybackAllowed(false);
        pauseVrPlayback();
    }

    /**
     * Receives info codes from the listener used on Android 4.2 and later.
     */
    public final void onInfoEvent(int what){
        onPlayerInfo(what);
    }

    /**
     * Skips resuming while the feedback layout or skip dialog is showing, so playback stays paused
     * behind them.
     */
    public void showBufferingProgress() {
        if(playerView.getTellalinFeedbackLayout() != null && playerView.getTellalinFeedbackLayout().isFeedbackVisible()){
            return;
        }

        if((skipDialog != null && skipDialog.isShowing())){
            return;
        }

        resumePlayback();
               //Once a streamed video is playing, hide the buffering progress
				 if(!useCachedFile) { 
					if(isVrPlaying())
						{
						setViewVisibility("tellalin_tag_buffer_progress_bar", View.GONE);			
						}
				 }
      }


     /**
      * Wires every player listener, so it must run on a new player before prepareAsync. Below
      * Android 4.2 progress comes from buffering percentages and from 4.2 on from info events;
      * only one of the two listeners is set.
      */
     @Override
     public void setupPlaybackControls()
	{
		// Pre 4.2 support
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
            vrPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    onBufferingPercent(percent);
                }
            });

		}else {
			vrPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					onInfoEvent(what);
					return true;
				}
			});
		}

		// prepared is set before attachVrPlayer so the resume and duration checks inside prepareUi
		// pass.
		vrPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                prepared=true;
                attachVrPlayer(player);
            }
        });
		
		vrPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // completed is set before the null check, so isEndCardShown reports true even
                // then.
                completed=true;
				if ( player == null) return;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
					player.setOnBufferingUpdateListener(null);
				}
				// The finished player is stopped, released and cleared, then stopAndRelease
				// rewards the user and shows the end card.
				player.stop();
				player.release();
				vrPlayer = null;
				stopTimer();
				stopAndRelease();
            }
        });
        
		// Every touch is consumed; until preparation ends it is dropped, after that it goes to the
		// renderer's touch handling.
		playerView.getTellalinPlayerContainer().setOnTouchListener(new View.OnTouchListener() {
			 @Override
	         public boolean onTouch(View v, MotionEvent event) {
			     if(!prepared) return  true;
                 vrLibrary.forceTouchEvent(event);
                 return true;
	          }

	    });

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        vrPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error("Media Player Error. what : " + what + " extra : " + extra);
                Logger.error("error playing video media, try again later!");
                if ( mp != null) {
                    mp.stop();
                    mp.release();
                    vrPlayer = null;
                }
                stopTimer();
                onPlaybackError();
                return true;
            }
        });

        bindClickListeners();
	}

    /**
     * Releases only the renderer; the player is released by releasePlayer or the listeners.
     */
    public void destroyVr(){
        if (vrLibrary != null){
            vrLibrary.onDestroy();
        }
    }

	    /**
	     * Rewards the user, then shows the end card; it is called after the completion listener
	     * has already released the player.
	     */
	    public final void stopAndRelease(){
	    	gratifyUser();
	         showEndCard();
	    }

	    /**
	     * Every playback failure path ends in handleError.
	     */
	    public final void onPlaybackError() {
			handleError();
	    }
	    
	    
	    /**
	     * Runs once per prepared player: tries to start playback, signals readiness, applies the
	     * mute flag as volume 0 or 1 and sets the progress bar maximum to the duration in ms.
	     */
	    public final void prepareUi(){
	    	showBufferingProgress();
			onVideoReady();
		    int volume = muted ? 0 : 1;
	    	setVolume(volume,volume);
	    	playerView.getScreenLayout().getTellalinVideoProgressBar().setMax(getVideoDuration());
	    }
	    
	    
	    /**
	     * Lets the device volume drive mute: any positive STREAM_MUSIC level unmutes the player at
	     * full volume and 0 mutes it. It runs on every observed settings change, so a device
	     * volume change undoes a mute made with the button.
	     */
	    public final void syncVolume(){
	    	try{
	    		if(audioManager != null) {
	    			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    			Logger.debug("Audio Current value "+savedVolume);
	    			if(savedVolume > 0){
	    				Logger.info("UnMute The Player");
	    			 	setVolume(1, 1);
				    	muted = false;
				    	setAudioIconState(false);
	    			}else if(savedVolume == 0){
	    				Logger.info("Mute The Player");
	    				setVolume(0,0);
				    	muted = true;
				    	setAudioIconState(true);
	    			}
	    		}
	    	}catch(Exception ex){
	    		Logger.error("Setting observer failed", ex);
	    	}
	    }

	/**
	 * Stops the player if it is playing, releases it and clears both the player and prepared;
	 * savedPosition is set to 0 in every case, so a later player starts from the beginning.
	 */
	public void releasePlayer() {
		if ( vrPlayer != null) {
			if (vrPlayer.isPlaying()) vrPlayer.stop();
            savedPosition = getCurrentTime();
			vrPlayer.release();
			prepared=false;
			vrPlayer = null;
		}
        savedPosition = 0;
	}

}
