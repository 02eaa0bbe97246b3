/*
 * Builds a transparent RelativeLayout that holds the controls overlay for a video ad: a bottom
 * progress bar, a mute toggle, skip and incentive messages with a skip button, a replay image, a
 * buffering spinner, an idle-pause message, a play toggle, a 360 icon, a branding image, a
 * click-through label and an extra-actions row. The constructor runs initViews, which calls one
 * builder per control in a fixed order, because later builders read the ids of views made by
 * earlier ones to set RelativeLayout anchors. Each builder stores its view in a public field, adds
 * it to this layout or to overlayContainer, and records it in subViews with a friendly-obstruction
 * purpose. Most controls start GONE or INVISIBLE, so they appear only when code holding the fields
 * or getters changes their visibility.
 */
package ad.player.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;
import com.tellalin.sdk.TellalinAdActivity;

import ad.assets.IconBitmaps;
import ad.util.AdUtils;
import ad.util.Labels;

import java.util.HashMap;

/**
 * Every view is reachable both through a public field and through a getter, and both return the
 * same instance; the constructor assigns every view field, because initViews calls each builder.
 */
public class PlayerControlsLayout extends RelativeLayout {
    /**
     * Maps each registered view to its friendly-obstruction purpose; putting the same view twice
     * replaces its purpose, and overlayContainer itself is never added, only its children.
     */
    public HashMap<View, FriendlyObstructionPurpose> subViews = new HashMap<>();
    public ImageView imgViewReplay;
    /**
     * Final and assigned before initViews runs, because every builder creates its views and
     * converts dp and sp sizes with this context.
     */
    public final Context context;
    public ProgressBar tellalinVideoBufferProgress;
    public TextView tellalinClickThroughView;
    public TextView tellalinIncentText;
    public TextView tellalinIdleText;
    public FeedbackOverlay feedbackOverlay;
    public ImageView tellalinBrandingButton;
    public TextView tellalinSkipText;
    public CheckBox tellalinAudioStateButton;
    public ImageView imgIcon360;
    public ProgressBar tellalinVideoProgressBar;
    public LinearLayout tellalinVideoAction;
    /**
     * Inner RelativeLayout at the top right that groups the skip text, the incentive text and the
     * skip button, so their positions follow the container rather than the root layout.
     */
    public RelativeLayout overlayContainer;
    public PlaybackToggleButton osPlayButton;
    public ImageView tellalinSkipButton;

    public PlayerControlsLayout(Context context) {
        super(context);
        this.context = context;

        // A transparent root keeps the video under the overlay visible wherever no control is
        // drawn.
        this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        initViews();
    }

    /**
     * Returns a drawable that shows on while the view is checked and off in every other state.
     */
    public final StateListDrawable createToggleDrawable(Drawable on, Drawable off) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose state set matches, so the checked entry has
        // to come before the catch-all entry.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, on);
        // An empty state set matches any state; if this entry came first, the off drawable would
        // be shown even while the view is checked.
        stateListDrawable.addState(new int[]{}, off);
        return stateListDrawable;
    }

    /**
     * The 360 icon is a 30dp square at the top, placed right of the feedback info button with a
     * 5dp top margin.
     */
    public final void addImgIcon360() {
        imgIcon360 = new ImageView(context);
        // The id is set so that the mute button can anchor to this view with RIGHT_OF.
        imgIcon360.setId(1005);
        // GONE takes up no space; when a RIGHT_OF anchor is GONE, RelativeLayout follows that
        // anchor's own horizontal anchor, so the mute button then sits right of the info button.
        imgIcon360.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 30),
                AdUtils.dpToPx(context, 30));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.RIGHT_OF, feedbackOverlay.infoButton.getId());
        params.setMargins(0, AdUtils.dpToPx(context, 5), 0, 0);

        imgIcon360.setImageBitmap(IconBitmaps.getIcon360());
        imgIcon360.setLayoutParams(params);

        addView(imgIcon360);
    }

    /**
     * Builds the mute toggle as a CheckBox whose checked state picks the mute-checked icon and
     * whose unchecked state picks the mute-unchecked icon.
     */
    public final void addMuteButton() {
        tellalinAudioStateButton = new CheckBox(context);
        tellalinAudioStateButton.setTag("tellalin_tag_mute_button");
        tellalinAudioStateButton.setContentDescription(Labels.muteButtonDescription);
        tellalinAudioStateButton.setId(1003);
        tellalinAudioStateButton.setVisibility(View.GONE);

        StateListDrawable dr = createToggleDrawable(
                new BitmapDrawable(context.getResources(), IconBitmaps.getMuteCheckedIcon()),
                new BitmapDrawable(context.getResources(), IconBitmaps.getMuteUncheckedIcon())
        );

        // Removing the button drawable hides the default check mark, so only the state-list
        // background is drawn inside the 30dp square.
        tellalinAudioStateButton.setButtonDrawable(null);

        // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the older
        // setBackgroundDrawable; the same split appears in every builder that sets a background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tellalinAudioStateButton.setBackground(dr);
        } else {
            tellalinAudioStateButton.setBackgroundDrawable(dr);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 30),
                AdUtils.dpToPx(context, 30));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // This reads imgIcon360's id, so addImgIcon360 must run before this method;
        // addSkipControls and addReplayImage then anchor to this button's id 1003.
        params.addRule(RelativeLayout.RIGHT_OF, imgIcon360.getId());
        params.setMargins(0, AdUtils.dpToPx(context, 5), 0, 0);

        tellalinAudioStateButton.setLayoutParams(params);

        addView(tellalinAudioStateButton);
        // Registered as a video control, unlike most of the other overlay views, which are
        // registered as OTHER.
        subViews.put(tellalinAudioStateButton, FriendlyObstructionPurpose.VIDEO_CONTROLS);
    }

    /**
     * Builds a 50dp branding image at the bottom left with a 5dp left margin; its id 1002 is read
     * later by addExtraActions.
     */
    public final void addBrandingButton() {
        tellalinBrandingButton = new ImageView(context);
        tellalinBrandingButton.setTag("tellalin_tag_branding_button");
        tellalinBrandingButton.setId(1002);
        tellalinBrandingButton.setImageBitmap(IconBitmaps.getBrandingIcon());
        // INVISIBLE rather than GONE, so the image keeps its 50dp width and the extra-actions row
        // anchored right of it keeps the same horizontal bounds.
        tellalinBrandingButton.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 50),
                AdUtils.dpToPx(context, 50));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // ALIGN_PARENT_BOTTOM and ABOVE both bind the bottom edge. With a fixed 50dp height the
        // view cannot satisfy both, so the final position depends on how RelativeLayout resolves
        // the conflict. tellalinVideoProgressBar must exist before this runs.
        params.addRule(RelativeLayout.ABOVE, tellalinVideoProgressBar.getId());
        params.setMargins(AdUtils.dpToPx(context, 5), 0, 0, 0);
        tellalinBrandingButton.setLayoutParams(params);

        addView(tellalinBrandingButton);
        subViews.put(tellalinBrandingButton, FriendlyObstructionPurpose.OTHER);
    }

    /**
     * Builds a white, rounded-background label at the right, just above the progress bar; its id
     * 1007 is the right-hand bound of the extra-actions row.
     */
    public final void addClickThroughView() {
        tellalinClickThroughView = new TextView(context);
        tellalinClickThroughView.setTag("tellalin_tag_clickthrough_button");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tellalinClickThroughView.setBackground(IconBitmaps.createRoundedOverlay());
        } else {
            tellalinClickThroughView.setBackgroundDrawable(IconBitmaps.createRoundedOverlay());
        }
        tellalinClickThroughView.setId(1007);
        // INVISIBLE keeps the label's measured width, so the LEFT_OF bound of the extra-actions
        // row does not move when the label is hidden.
        tellalinClickThroughView.setVisibility(View.INVISIBLE);
        tellalinClickThroughView.setGravity(Gravity.CENTER);

        tellalinClickThroughView.setContentDescription(Labels.clickThroughDescription);
        tellalinClickThroughView.setTextColor(Color.parseColor("#ffffff"));
        // spToPx returns pixels, so the size is given in pixels; 8sp at density 2 is drawn as 16px.
        tellalinClickThroughView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AdUtils.spToPx(context, 8));
        tellalinClickThroughView.setPadding(AdUtils.dpToPx(context, 5), 0,
                AdUtils.dpToPx(context, 5), 0);

        // WRAP_CONTENT width lets the label grow with its text, plus 5dp padding on each side; the
        // height is fixed at 30dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                AdUtils.dpToPx(context, 30));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // tellalinVideoProgressBar must already exist, since its id anchors this view above the bar.
        params.addRule(RelativeLayout.ABOVE, tellalinVideoProgressBar.getId());
        params.setMargins(0, 0, AdUtils.dpToPx(context, 5), 0);
        tellalinClickThroughView.setLayoutParams(params);

        addView(tellalinClickThroughView);
        subViews.put(tellalinClickThroughView, FriendlyObstructionPurpose.OTHER);
    }

    /**
     * Builds the play toggle as a 30dp square pinned to the top right.
     */
    public final void addOsPlayButton() {
        osPlayButton = new PlaybackToggleButton(context);
        osPlayButton.setId(1010);
        osPlayButton.setTag("tellalin_tag_os_play_image");
        osPlayButton.setContentDescription(Labels.playButtonDescription);
        // Starts GONE, so it takes no space until it is shown; it is added after overlayContainer,
        // which also sits at the top right, so if both are visible it is drawn above the
        // container.
        osPlayButton.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 30),
                AdUtils.dpToPx(context, 30));
        // Inside TellalinAdActivity, a 30dp top margin is used only when both activity flags are set.
        // With any other flag combination the params keep no margins at all. Any other context
        // gets a 5dp top and right margin.
        if(context instanceof TellalinAdActivity) {
            TellalinAdActivity activity = (TellalinAdActivity) context;
            if (activity.isHybridWall && activity.showPlayImage) {
                params.setMargins(0, AdUtils.dpToPx(context, 30),
                        AdUtils.dpToPx(context, 5), 0);
            }
        } else {
            params.setMargins(0, AdUtils.dpToPx(context, 5),
                    AdUtils.dpToPx(context, 5), 0);
        }
        // The alignment rules are added in every branch above, so even the branch that sets no
        // margins still places the button at the top right.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        osPlayButton.setLayoutParams(params);

        addView(osPlayButton);
        subViews.put(osPlayButton, FriendlyObstructionPurpose.VIDEO_CONTROLS);

    }

    /**
     * Builds a centred, single-line message with a rounded background, shown when playback is
     * paused because the viewer is not watching; it has no id, because no other view anchors to
     * it.
     */
    public final void addIdleText() {
        tellalinIdleText = new TextView(context);
        tellalinIdleText.setTag("tellalin_tag_device_idle");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tellalinIdleText.setBackground(IconBitmaps.createRoundedOverlay());
        } else {
            tellalinIdleText.setBackgroundDrawable(IconBitmaps.createRoundedOverlay());
        }
        tellalinIdleText.setVisibility(View.INVISIBLE);
        tellalinIdleText.setGravity(Gravity.CENTER);
        tellalinIdleText.setText("Video is paused as you are not watching it");
        tellalinIdleText.setTextColor(Color.parseColor("#ffffff"));
        // With a single line and END ellipsizing, a message wider than the available width is cut
        // with an ellipsis rather than wrapped.
        tellalinIdleText.setEllipsize(TextUtils.TruncateAt.END);
        tellalinIdleText.setSelected(true);
        tellalinIdleText.setTextColor(Color.parseColor("#ffffff"));
        tellalinIdleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AdUtils.spToPx(context, 8));
        tellalinIdleText.setPadding(AdUtils.dpToPx(context, 5), 0,
                AdUtils.dpToPx(context, 5), 0);
        tellalinIdleText.setSingleLine();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                AdUtils.dpToPx(context, 30));
        // Centred in the whole layout, while its height stays fixed at 30dp.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        tellalinIdleText.setLayoutParams(params);

        addView(tellalinIdleText);
        subViews.put(tellalinIdleText, FriendlyObstructionPurpose.OTHER);
    }

    /**
     * Builds the incentive message inside overlayContainer, so addSkipControls must create the
     * container before this runs.
     */
    public final void addIncentText() {
        tellalinIncentText = new TextView(context);
        tellalinIncentText.setTag("tellalin_tag_incent_text");
        tellalinIncentText.setId(1009);

        tellalinIncentText.setText("Incent Message");
        tellalinIncentText.setGravity(Gravity.CENTER);
        tellalinIncentText.setTextColor(Color.parseColor("#ffffffff"));
        tellalinIncentText.setVisibility(View.GONE);
        tellalinIncentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AdUtils.spToPx(context, 8));
        tellalinIncentText.setSingleLine();
        tellalinIncentText.setEllipsize(TextUtils.TruncateAt.END);
        // The 32dp right padding is wider than the 30dp skip button, which is also right-aligned
        // in the same container, so the text ends just left of where the button sits.
        tellalinIncentText.setPadding(AdUtils.dpToPx(context, 5), 0,
                AdUtils.dpToPx(context, 32), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tellalinIncentText.setBackground(IconBitmaps.createRoundedOverlay());
        } else {
            tellalinIncentText.setBackgroundDrawable(IconBitmaps.createRoundedOverlay());
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                AdUtils.dpToPx(context, 30));
        // CENTER_VERTICAL here is relative to the 30dp container, not to the whole player.
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tellalinIncentText.setLayoutParams(params);

        // Added to overlayContainer rather than to this layout, yet still recorded in the same
        // subViews map.
        overlayContainer.addView(tellalinIncentText);
        subViews.put(tellalinIncentText, FriendlyObstructionPurpose.OTHER);
    }

    /**
     * Each getter below returns the current field value and does no work.
     */
    public ImageView getImgIcon360() {
        return imgIcon360;
    }

    public ImageView getImgViewReplay() {
        return imgViewReplay;
    }

    public PlaybackToggleButton getOSPlayButton() {
        return osPlayButton;
    }

    public CheckBox getTellalinAudioStateButton() {
        return tellalinAudioStateButton;
    }

    public ImageView getTellalinBrandingButton() {
        return tellalinBrandingButton;
    }

    public TextView getTellalinClickThroughView() {
        return tellalinClickThroughView;
    }

    public TextView getTellalinIdleText() {
        return tellalinIdleText;
    }

    public TextView getTellalinIncentText() {
        return tellalinIncentText;
    }

    public ImageView getTellalinSkipButton() {
        return tellalinSkipButton;
    }

    public TextView getTellalinSkipText() {
        return tellalinSkipText;
    }

    public LinearLayout getTellalinVideoAction() {
        return tellalinVideoAction;
    }

    public ProgressBar getTellalinVideoBufferProgress() {
        return tellalinVideoBufferProgress;
    }

    public ProgressBar getTellalinVideoProgressBar() {
        return tellalinVideoProgressBar;
    }

    /**
     * Returns the map object itself, so any change made by a caller also changes the map this
     * layout and FeedbackOverlay share.
     */
    public HashMap<View, FriendlyObstructionPurpose> getSubViews() {
        return subViews;
    }

    /**
     * subViews is handed to FeedbackOverlay so the overlay can register its own views in the same
     * map. This must run before addImgIcon360, which anchors to feedbackOverlay.infoButton.
     */
    public final void initFeedbackOverlay() {
        feedbackOverlay = new FeedbackOverlay(context, subViews);
        feedbackOverlay.addInfoButton(this, context, 3);
    }

    /**
     * Builds the buffering spinner, centred in the layout with its own wrapped size; it has no id
     * and no view anchors to it.
     */
    public final void addBufferProgress() {
        tellalinVideoBufferProgress = new ProgressBar(context);
        tellalinVideoBufferProgress.setTag("tellalin_tag_buffer_progress_bar");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Starts GONE, so nothing spins until code outside these builders shows it.
        tellalinVideoBufferProgress.setVisibility(View.GONE);
        tellalinVideoBufferProgress.setLayoutParams(params);

        addView(tellalinVideoBufferProgress);
        subViews.put(tellalinVideoBufferProgress, FriendlyObstructionPurpose.OTHER);
    }

    /**
     * Builds the replay image as a 30dp square at the top with 5dp top and left margins; it starts
     * GONE.
     */
    public final void addReplayImage() {
        imgViewReplay = new ImageView(context);
        imgViewReplay.setImageBitmap(IconBitmaps.getReplayIcon());
        imgViewReplay.setTag("tellalin_tag_replay_img_view");
        imgViewReplay.setContentDescription(Labels.replayButtonDescription);
        imgViewReplay.setId(1015);
        imgViewReplay.setImageBitmap(IconBitmaps.getReplayIcon());
        imgViewReplay.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 30),
                AdUtils.dpToPx(context, 30));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Reads the mute button's id, so addMuteButton must have run before this method.
        params.addRule(RelativeLayout.RIGHT_OF, tellalinAudioStateButton.getId());
        params.setMargins(AdUtils.dpToPx(context, 5), AdUtils.dpToPx(context, 5), 0, 0);
        imgViewReplay.setLayoutParams(params);

        addView(imgViewReplay);
        subViews.put(imgViewReplay, FriendlyObstructionPurpose.OTHER);
    }


    /**
     * Builds the skip message inside overlayContainer, vertically centred and right-aligned, in
     * the same position as the incentive text.
     */
    public final void addSkipText() {
        tellalinSkipText = new TextView(context);
        tellalinSkipText.setText("Video Skip Message");
        tellalinSkipText.setTag("tellalin_tag_skip_text");
        tellalinSkipText.setId(1017);
        tellalinSkipText.setEllipsize(TextUtils.TruncateAt.END);
        tellalinSkipText.setSelected(true);
        tellalinSkipText.setSingleLine(true);
        tellalinSkipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AdUtils.spToPx(context, 8));
        tellalinSkipText.setGravity(Gravity.CENTER);
        tellalinSkipText.setVisibility(View.GONE);
        tellalinSkipText.setTextColor(Color.parseColor("#ffffff"));
        tellalinSkipText.setPadding(AdUtils.dpToPx(context, 5), 0,
                AdUtils.dpToPx(context, 5), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tellalinSkipText.setBackground(IconBitmaps.createRoundedOverlay());
        } else {
            tellalinSkipText.setBackgroundDrawable(IconBitmaps.createRoundedOverlay());
        }

        // WRAP_CONTENT width with a fixed 30dp height, matching the container's height, so
        // CENTER_VERTICAL leaves no gap above or below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                AdUtils.dpToPx(context, 30));

        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tellalinSkipText.setLayoutParams(params);

        // The container is created in addSkipControls just before this call, which is the only
        // reason this method can use it.
        overlayContainer.addView(tellalinSkipText);

        subViews.put(tellalinSkipText, FriendlyObstructionPurpose.OTHER);
    }

    /**
     * Creates overlayContainer, then fills it in a fixed order: skip text, then incentive text,
     * then skip button.
     */
    public final void addSkipControls() {
        // Must be built before addSkipText and addIncentText are called, because both add their
        // views to it.
        overlayContainer = new RelativeLayout(context);
        overlayContainer.setId(1001);
        overlayContainer.setVisibility(View.VISIBLE);

        // The container wraps its children's width, is 30dp high and has 5dp top and right
        // margins, so it sits at the top right.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                AdUtils.dpToPx(context, 30));
        params.setMargins(0, AdUtils.dpToPx(context, 5),
                AdUtils.dpToPx(context, 5), 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        overlayContainer.setLayoutParams(params);

        // These rules change params after it was handed to setLayoutParams. They still apply
        // because the same object is held by the container and read again at the next layout pass.
        // RIGHT_OF needs tellalinAudioStateButton, so addMuteButton must run first.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.RIGHT_OF, tellalinAudioStateButton.getId());

        // The container itself is not put in subViews; only the views inside it are registered.
        addView(overlayContainer);

        addSkipText();

        addIncentText();

        // The skip button is added to the container last, so it is drawn above any text that
        // overlaps the right-hand 30dp.
        tellalinSkipButton = new ImageView(context);
        tellalinSkipButton.setTag("tellalin_tag_skip_button");
        tellalinSkipButton.setId(1008);
        tellalinSkipButton.setContentDescription(Labels.skipButtonDescription);
        tellalinSkipButton
                .setImageBitmap(IconBitmaps.getSkipIcon());
        // INVISIBLE keeps the button in the container's measured width even while it is hidden.
        tellalinSkipButton.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 30),
                AdUtils.dpToPx(context, 30));
        skipParams.addRule(RelativeLayout.CENTER_VERTICAL);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tellalinSkipButton.setLayoutParams(skipParams);

        overlayContainer.addView(tellalinSkipButton);
        // The only view registered with the CLOSE_AD purpose.
        subViews.put(tellalinSkipButton, FriendlyObstructionPurpose.CLOSE_AD);
    }

    /**
     * Builds an empty horizontal row, transparent and 30dp high, whose children are centred
     * horizontally inside it.
     */
    public final void addExtraActions() {
        tellalinVideoAction = new LinearLayout(context);
        tellalinVideoAction.setTag("tellalin_tag_extra_actions");
        tellalinVideoAction
                .setBackgroundColor(getResources().getColor(android.R.color.transparent));
        tellalinVideoAction.setGravity(Gravity.CENTER_HORIZONTAL);
        tellalinVideoAction.setOrientation(LinearLayout.HORIZONTAL);

        // WRAP_CONTENT width inside the bounds set by RIGHT_OF and LEFT_OF below, so the row can
        // be no wider than the gap between the branding image and the click-through label.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                AdUtils.dpToPx(context, 30));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // END_OF is added with anchor 0, so it has no effect on placement. Only the ABOVE,
        // RIGHT_OF and LEFT_OF rules below decide where the row sits, between the branding button
        // and the click-through view.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            params.addRule(RelativeLayout.END_OF, 0);
        }
        params.addRule(RelativeLayout.ABOVE, tellalinVideoProgressBar.getId());
        params.addRule(RelativeLayout.RIGHT_OF, tellalinBrandingButton.getId());
        // Reads the ids of the progress bar, the branding image and the click-through label, so
        // all three builders must run first, as initViews does.
        params.addRule(RelativeLayout.LEFT_OF, tellalinClickThroughView.getId());
        tellalinVideoAction.setLayoutParams(params);

        addView(tellalinVideoAction);

        subViews.put(tellalinVideoAction, FriendlyObstructionPurpose.OTHER);
    }

    /**
     * Builds the horizontal playback progress bar along the bottom edge; its id 1004 is the anchor
     * used by the branding, click-through and extra-actions views.
     */
    public final void addVideoProgressBar() {

        tellalinVideoProgressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        tellalinVideoProgressBar.setId(1004);

        tellalinVideoProgressBar
                .setTag("tellalin_tag_video_progress_bar");

        // SRC_IN keeps each pixel's alpha but replaces its colour with white, so the progress
        // drawable keeps its shape and is drawn white.
        PorterDuffColorFilter progressFilter = new PorterDuffColorFilter(Color.WHITE,
                PorterDuff.Mode.SRC_IN);

        tellalinVideoProgressBar.getProgressDrawable().setColorFilter(
                progressFilter);

        // The height is 10 raw pixels, not converted from dp like the other sizes, so it looks
        // thinner on denser screens; at density 3 it is about 3.3dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                10);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tellalinVideoProgressBar
                .setLayoutParams(params);

        // Added before the views that anchor to it, while they hold only its id; the ABOVE rules
        // are resolved at layout time.
        addView(tellalinVideoProgressBar);

        subViews.put(tellalinVideoProgressBar, FriendlyObstructionPurpose.VIDEO_CONTROLS);
    }

    /**
     * Order matters: infoButton from initFeedbackOverlay anchors imgIcon360, imgIcon360 anchors the
     * mute button, the mute button anchors the replay image, and the progress bar anchors
     * branding, click-through and extra actions. Moving a call ahead of its anchor throws
     * NullPointerException when the anchor's getId() is read.
     */
    public final void initViews() {
        // The feedback overlay comes first so that its info button exists when addImgIcon360 reads
        // its id.
        initFeedbackOverlay();
        addImgIcon360();
        addMuteButton();
        // Needs the mute button from addMuteButton for its RIGHT_OF rule, and builds
        // overlayContainer for the skip and incentive texts.
        addSkipControls();
        addReplayImage();
        addBufferProgress();
        // Views are drawn in the order they are added, so later calls such as the play toggle and
        // the progress bar are drawn above earlier views wherever they overlap.
        addIdleText();
        addOsPlayButton();
        addVideoProgressBar();
        addBrandingButton();
        addClickThroughView();
        addExtraActions();
    }
}
