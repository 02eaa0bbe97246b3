package app.model;

/**
 * A score paired with a label. They start as 0 and an empty string.
 */
public class ScoreRecord
{
    public double score;
    public String label;
    public ScoreRecord()
    {
        score = 0;
        label = "";
    }

    /**
     * label the label to get
     *
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * label the label to set
     *
     * @param label
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    public double getScore()
    {
        return this.score;
    }

}
