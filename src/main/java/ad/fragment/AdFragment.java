/*
 * Hosts a video ad in a fragment. onCreate reads the campaign, ad config and network info from the
 * arguments Bundle, starts the ad session through AdSessionManager and builds a VideoAdPresenter,
 * which later supplies the view and the player. onViewCreated binds the video and registers this
 * fragment as the presenter's PlayerCallback. It then fades in the player layout and wires a
 * GestureManager as the presenter's progress listener before the playback controls and the card
 * are set up. Player events come back through the callbacks and are passed on only when the host
 * activity is a TellalinAdActivity. Most callbacks use adPresenter without a null check, so they
 * assume onCreate has already run.
 */
package ad.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import ad.config.AdNetworkInfo;
import ad.interstitial.PlayerCallback;
import ad.interstitial.VideoAdPresenter;
import ad.model.AdCampaign;
import app.moat.AdSessionManager;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdFormat;

import ad.types.AdType;
import ad.progress.GestureManager;
import logging.Logger;

/**
 * AD fragment which holds the video ad
 */
public class AdFragment extends Fragment implements
		PlayerCallback, GestureManager.GestureListener{

	public VideoAdPresenter adPresenter;
	public AdConfig adConfig;
	public AdCampaign campaign;
	public AdNetworkInfo networkInfo;
	public Animation slideInAnimation;
	public Animation slideOutAnimation;

	/**
	 * Requires arguments to be set on the fragment. A missing key leaves the matching field null
	 * rather than failing here.
	 */
	public final void loadArguments(){
		campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
		adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
		networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the player view is checked here; adPresenter itself is expected to exist from
		// onCreate.
		if (adPresenter.playerView != null)
			adPresenter.playerView.applyOrientation( newConfig.orientation,false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)	{
		    getActivity().getTheme().applyStyle(android.R.style.Theme_DeviceDefault, true);
		}
		// Arguments load first because the session calls and the presenter constructor all read
		// campaign, networkInfo and adConfig.
		loadArguments();
		AdSessionManager.getInstance().startSession(campaign);
		AdSessionManager.getInstance().prepareVideo(campaign);
		adPresenter = new VideoAdPresenter(getActivity(), campaign, networkInfo, adConfig);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = adPresenter.createView();
		// The view comes from the presenter rather than from an inflated layout, and fullscreen is
		// set on the host window.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return view;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(adPresenter != null){
			adPresenter.releasePlayer();
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		if(adPresenter != null){
			adPresenter.onAdPaused();
		}
	}

	@Override
	public void onViewCreated(View fragmentView, Bundle savedInstanceState){
		super.onViewCreated(fragmentView, savedInstanceState);
		adPresenter.bindVideoView();
		// Attaching makes this fragment the presenter's PlayerCallback, so from here on onAdShown,
		// onPlaybackState and onPlaybackFailed reach it.
		adPresenter.attach(this);
		
		// Slides vertically from one full own height below its place up to it in 300 ms, with no
		// horizontal movement. slideOutAnimation runs the same path in reverse.
		slideInAnimation = new TranslateAnimation(
			TranslateAnimation.ABSOLUTE, 0.0f,
			TranslateAnimation.ABSOLUTE, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		slideInAnimation.setDuration(300);
		
		slideOutAnimation = new TranslateAnimation(
			TranslateAnimation.ABSOLUTE, 0.0f,
			TranslateAnimation.ABSOLUTE, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		slideOutAnimation.setDuration(300);
		
		
		// resize the player
		adPresenter.playerView.fadeInView( adPresenter.playerView.getScreenLayout(), 500);
		adPresenter.updateBrandingVisibility();

		// add a gesture listener
		GestureManager gestureManager = new GestureManager();
		// The detector sits on the player's screen layout and reports to this fragment. It becomes
		// the presenter's progressListener before setupPlaybackControls and showCard run.
		gestureManager.setParentView(adPresenter.playerView.getScreenLayout());
		gestureManager.setListener(this);
		gestureManager.init(getActivity(), campaign.getLandingUrl(), campaign.getBannerUrl());
		adPresenter.progressListener = gestureManager;
		adPresenter.setupPlaybackControls();
		adPresenter.showCard();
	}
	
	@Override
	public void onReady(){

	}

	@Override
	public void onAdShown() {
		// Native-format ads stay in place, and so does a fragment that is already detached; only a
		// TellalinAdActivity host is told the ad is ready.
		if (null != adConfig && AdFormat.NATIVE == adConfig.adFormat) {
			return;
		}
		if (getActivity() == null)
			return;

		if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
			((TellalinAdActivity) getActivity()).onShown(AdType.AD_TYPE_TELLALIN);
	}

	@Override
	public void onPlaybackState(boolean gratifyUser, boolean endCardShown) {
		// Native ads rewind to the start and stay. Other formats release the overlay, suspend the
		// video and report the end with both flags. Any Throwable, such as one from a null
		// adConfig or video view, is logged instead of thrown.
		try {
			if (AdFormat.NATIVE == adConfig.adFormat) {
				if (null != adPresenter.playerView.getTellalinVideoView())
					adPresenter.playerView.getTellalinVideoView().seekTo(0);
			} else {
				adPresenter.playerView.releaseOverlay();
				adPresenter.playerView.getTellalinVideoView().suspend();
				if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
					((TellalinAdActivity) getActivity()).onEnded(AdType.AD_TYPE_TELLALIN, gratifyUser, endCardShown);
				}
			}
		}catch (Throwable e){
			Logger.logException(e);
		}
	}

	@Override
	public void onCorrect(String url) {

	}

	@Override
	public void onWrong(String url) {

	}

	@Override
	public void onError(String error) {

	}

	@Override
	public void onListening() {
		// Gesture listening pauses playback; onReset resumes it by passing true.
		adPresenter.pausePlayback();
	}

	@Override
	public void onPlaybackFailed() {
		if (getActivity() != null && getActivity() instanceof TellalinAdActivity)
			((TellalinAdActivity) getActivity()).onFailed(AdType.AD_TYPE_TELLALIN);
	}

	@Override
	public void onReset() {
		adPresenter.resumePlayback(true);
	}

	/**
	 * Release the presenter
	 */
	public void releasePresenter(){
		// Does nothing if onCreate never built a presenter.
		if(adPresenter !=null)
			adPresenter.onCardClose();
	}

}
