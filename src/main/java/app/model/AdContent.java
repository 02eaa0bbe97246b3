package app.model;

import ad.tracking.Tracker;
import ad.webview.BaseWebView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable ad content. Apart from packageName, the text fields start empty and the ratings
 * start at 0.0.
 */
public class AdContent implements Serializable
{

    /**
     * The lists are final and returned directly by their getters. Callers change them in place;
     * they are never replaced.
     */
    public final List<Tracker> labels = new ArrayList<>();
    public final List<Tracker> banners = new ArrayList<>();
    /**
     * Changing this breaks reading back any instance serialized with the current value.
     */
    private static final long serialVersionUID = 6L;
    public String packageName;
    public String title = "";
    public String subtitle = "";
    public String summary = "";
    public String footer = "";
    public String previewUrl = "";
    public String callToAction = "";
    public String landingUrl = "";
    /**
     * The ratings are boxed Doubles, so their setters can store null and unboxing that would
     * throw.
     */
    public Double rating = 0.0;
    public Double averageRating = 0.0;
    public String text = "";
    /**
     * Serializing this object also tries to serialize this web view unless it is null.
     */
    public BaseWebView policy;

    public AdContent()
    {
        policy = null;

    }

    /**
     * the text to get
     */
    public String getText()
    {
        return text;
    }

    /**
     * policy the policy to set
     *
     * @param policy
     */
    public void setPolicy(BaseWebView policy)
    {
        this.policy = policy;
    }

    /**
     * rating the rating to set
     *
     * @param rating
     */
    public void setRating(Double rating)
    {
        this.rating = rating;
    }

    /**
     * text the text to set
     *
     * @param text
     */
    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * rating the rating to get
     */
    public Double getRating()
    {
        return rating;
    }

    /**
     * averageRating the averageRating to set
     *
     * @param averageRating
     */
    public void setAverageRating(Double averageRating)
    {
        this.averageRating = averageRating;
    }

    /**
     * previewUrl the previewUrl to set
     *
     * @param previewUrl
     */
    public void setPreviewUrl(String previewUrl)
    {
        this.previewUrl = previewUrl;
    }

    /**
     * previewUrl the previewUrl to get
     */
    public String getPreviewUrl()
    {
        return previewUrl;
    }

    /**
     * subtitle the subtitle to set
     *
     * @param subtitle
     */
    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    /**
     * subtitle the subtitle to get
     */
    public String getSubtitle()
    {
        return subtitle;
    }

    /**
     * title the title to set
     *
     * @param title
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * labels the labels to get
     */
    public List<Tracker> getLabels()
    {
        return labels;
    }

    /**
     * packageName the packageName to set
     *
     * @param packageName
     */
    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    /**
     * title the title to get
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * summary the summary to set
     *
     * @param summary
     */
    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    /**
     * banners the banners to get
     */
    public List<Tracker> getBanners()
    {
        return banners;
    }

    /**
     * footer the footer to set
     *
     * @param footer
     */
    public void setFooter(String footer)
    {
        this.footer = footer;
    }

    /**
     * packageName the packageName to get
     */
    public String getPackageName()
    {
        return packageName;
    }

    /**
     * callToAction the callToAction to set
     *
     * @param callToAction
     */
    public void setCallToAction(String callToAction)
    {
        this.callToAction = callToAction;
    }

    /**
     * averageRating the averageRating to get
     */
    public Double getAverageRating()
    {
        return averageRating;
    }

    /**
     * landingUrl the landingUrl to set
     *
     * @param landingUrl
     */
    public void setLandingUrl(String landingUrl)
    {
        this.landingUrl = landingUrl;
    }

    /**
     * policy the policy to get
     */
    public BaseWebView getPolicy()
    {
        return policy;
    }

    /**
     * summary the summary to get
     */
    public String getSummary()
    {
        return summary;
    }

    /**
     * footer the footer to get
     */
    public String getFooter()
    {
        return footer;
    }

    /**
     * callToAction the callToAction to get
     */
    public String getCallToAction()
    {
        return callToAction;
    }

    /**
     * landingUrl the landingUrl to get
     */
    public String getLandingUrl()
    {
        return landingUrl;
    }

}
