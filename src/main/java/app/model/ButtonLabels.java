package app.model;

/**
 * Text and links for a button or card. Every field starts as an empty string, so getters return ""
 * until set, though the setters accept null.
 */
public class ButtonLabels
{
    public String title;
    public String description;
    public String callToAction;
    public String iconUrl;
    /**
     * Unlike the other fields, this one is set through setClickUrl, whose parameter is named url.
     */
    public String clickUrl;

    public ButtonLabels()
    {
        title = "";
        description = "";
        callToAction = "";
        iconUrl = "";
        clickUrl = "";
    }

    /**
     * description the description to get
     *
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * description the description to set
     *
     * @param description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * callToAction the callToAction to get
     *
     */
    public String getCallToAction()
    {
        return callToAction;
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
     * iconUrl the iconUrl to get
     *
     */
    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * iconUrl the iconUrl to set
     *
     * @param iconUrl
     */
    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    /**
     * title the title to get
     *
     */
    public String getTitle()
    {
        return title;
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
     * url the url to get
     *
     */
    public String getClickUrl()
    {
        return clickUrl;
    }

    /**
     * url the url to set
     *
     * @param url
     */
    public void setClickUrl(String url)
    {
        this.clickUrl = url;
    }

}
