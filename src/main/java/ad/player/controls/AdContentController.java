/*
 * Builds an HTML ad card on an MraidController and listens to its events. When the card is shown,
 * the hosting player layout re-lays out its overlay.
 */
package ad.player.controls;

import android.content.Context;
import android.view.View;

import ad.html.AdEventListener;
import ad.interstitial.AbstractAdView;
import ad.interstitial.MraidController;

/**
 * Ad controller which holds the HTML ad/advertise card
 */
public class AdContentController implements AdEventListener{

    public MraidController adView;
    public BasePlayerLayout host;


    /**
     * The adView parameter only supplies the ad model and is passed on to startAd; the field gets
     * a new, transparent MraidController. host must be set here before onCardShown can run.
     */
    public View createView(BasePlayerLayout vidView, Context context, String html,String baseUrl, AbstractAdView adView){
        host = vidView;
        this.adView = new MraidController(adView.getAdModel(),context, false, 4);
        this.adView.setEventListener(this);
        View adContainer = this.adView.getView();
        this.adView.setViewBackground(android.R.color.transparent);
        this.adView.startAd(html, baseUrl, adView);
        return adContainer;
    }

    public void destroyView(){
        this.adView.pauseAd();
        this.adView.unregisterSensors();
    }

    @Override
    public void onCardShown(){
        host.layoutOverlay();
    }
    @Override
    public void onCardClosed(){
    }
    @Override
    public void onCardClicked(){
    }
}
