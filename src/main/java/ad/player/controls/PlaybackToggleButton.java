/*
 * Shows a play-mode icon whose state lives in the presenter's playMode rather than in the button.
 * setState writes the mode and picks the icon, and a click only reports the current mode to the
 * PlaybackListener. setPresenter must come before setState or any click, since both read the
 * presenter.
 */
package ad.player.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import ad.assets.IconBitmaps;
import ad.interstitial.VideoAdPresenter;

public class PlaybackToggleButton extends AppCompatImageView {


    public interface PlaybackListener{
        void onStateChanged(int newState);
    }

    public PlaybackListener playbackListener;
    public VideoAdPresenter presenter;


    public PlaybackToggleButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playbackListener!=null)
                    playbackListener.onStateChanged(presenter.playMode);
            }
        });
    }

    public void setState( int state){
        // The mode is stored even for values outside 1 to 3; those leave the current
        // image unchanged.
        presenter.playMode  = state;
        Bitmap bmp;
        switch(state){
            case 1:
                bmp = IconBitmaps.getIconEight();
                break;
            case 2:
                bmp = IconBitmaps.getIconSeven();
                break;
            case 3:
                bmp = IconBitmaps.getIconNine();
                break;
            default:
                return;
        }
        setImageBitmap(bmp);
    }

    public int getState(){
        return presenter.playMode;
    }

    public void setPlaybackControl(PlaybackListener listener){
        this.playbackListener = listener;
    }

    public void setPresenter(VideoAdPresenter presenter){
        this.presenter = presenter;
        // Syncs the icon with the mode the presenter already holds.
        setState(this.presenter.playMode);
    }
}
