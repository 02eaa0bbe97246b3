package app.model;

/**
 * A user's feedback on an offer: gender, age, offer id, reason and watch time. Every field starts as
 * an empty string, so getters return "" until set, though the setters accept null.
 */
public class OfferFeedback
{
    /**
     * The fields are public, so they can be set around the setters, including to null.
     */
    public String gender;
    /**
     * Age and watch time are kept as strings. Nothing here parses or validates them.
     */
    public String age;
    public String offerId;
    public String reason;
    public String watchTime;

    /**
     * All fields start as "" so an unset field reads as empty rather than null.
     */
    public OfferFeedback()
    {
        gender = "";
        age = "";
        offerId = "";
        reason = "";
        watchTime = "";
    }

    /**
     * age the age to get
     *
     */
    public String getAge()
    {
        return age;
    }

    /**
     * age the age to set
     *
     * @param age
     */
    public void setAge(String age)
    {
        this.age = age;
    }

    /**
     * offerId the offerId to get
     *
     */
    public String getOfferId()
    {
        return offerId;
    }

    /**
     * offerId the offerId to set
     *
     * @param offerId
     */
    public void setOfferId(String offerId)
    {
        this.offerId = offerId;
    }

    /**
     * reason the reason to get
     *
     */
    public String getReason()
    {
        return reason;
    }

    /**
     * reason the reason to set
     *
     * @param reason
     */
    public void setReason(String reason)
    {
        this.reason = reason;
    }

    /**
     * gender the gender to get
     *
     */
    public String getGender()
    {
        return gender;
    }

    /**
     * gender the gender to set
     *
     * @param gender
     */
    public void setGender(String gender)
    {
        this.gender = gender;
    }

    /**
     * watchTime the watchTime to get
     *
     */
    public String getWatchTime()
    {
        return watchTime;
    }

    /**
     * watchTime the watchTime to set
     *
     * @param watchTime
     */
    public void setWatchTime(String watchTime)
    {
        this.watchTime = watchTime;
    }

}
