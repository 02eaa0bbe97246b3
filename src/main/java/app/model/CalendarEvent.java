package app.model;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Serializable calendar event from an ad: title, description, repeat frequency and count, start
 * and end date-times, time zone and location. Every string starts empty rather than null, and the
 * time zone starts as the default one when the object is built.
 */
public class CalendarEvent implements Serializable
{
	/**
	 * The fields are public and the setters accept null, so a string can be null despite starting
	 * as "".
	 */
	public String title;
	public String description;
	public String frequency;
	public String frequencyCount;
	public String startTime;
	public String endTime;
	/**
	 * The time zone is serialized with the event, so reading one back gives the zone stored at
	 * save time, not the current one.
	 */
	public TimeZone timeZone;
	public String location;

	public CalendarEvent()
	{
		// The default zone is captured at construction. A later change to the default does not
		// affect this event.
		timeZone = TimeZone.getDefault();
		title = "";
		description = "";
		frequency = "";
		frequencyCount = "";
		startTime = "";
		endTime = "";
		location = "";
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * timeZone the timeZone to set
	 *
	 * @param timeZone
	 */
	public void setTimeZone(TimeZone timeZone)
	{
		// This accepts null, which replaces the zone set at construction.
		this.timeZone = timeZone;
	}

	/**
	 * endTime the endTime to get
	 *
	 */
	public String getEndTime()
	{
		return endTime;
	}

	/**
	 * endTime the endTime to set
	 *
	 * @param endTime
	 */
	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	/**
	 * frequency the frequency to get
	 *
	 */
	public String getFrequency()
	{
		return frequency;
	}

	/**
	 * frequency the frequency to set
	 *
	 * @param frequency
	 */
	public void setFrequency(String frequency)
	{
		this.frequency = frequency;
	}

	/**
	 * frequencyCount the frequencyCount to get
	 *
	 */
	public String getFrequencyCount()
	{
		return frequencyCount;
	}

	/**
	 * frequencyCount the frequencyCount to set
	 *
	 * @param frequencyCount
	 */
	public void setFrequencyCount(String frequencyCount)
	{
		this.frequencyCount = frequencyCount;
	}

	/**
	 * location the location to get
	 *
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * location the location to set
	 *
	 * @param location
	 */
	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * startTime the startTime to get
	 *
	 */
	public String getStartTime()
	{
		return startTime;
	}

	/**
	 * startTime the startTime to set
	 *
	 * @param startTime
	 */
	public void setStartTime(String startTime)
	{
		// The value is stored as given. No date-time format is checked here.
		this.startTime = startTime;
	}

	/**
	 * timeZone the timeZone to get
	 *
	 */
	public TimeZone getTimeZone()
	{
		return timeZone;
	}
}
