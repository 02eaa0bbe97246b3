package app.model;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Serializable snapshot of device and network details. Every string starts empty rather than null,
 * and the time zone starts as the default one when the object is built.
 */
public class DeviceProfile implements Serializable
{
	public String osVersion;
	public String countryCode;
	public String carrier;
	public String language;
	public String networkType;
	public String brand;
	/**
	 * The time zone is serialized with the profile, so reading one back gives the zone stored at
	 * save time, not the current one.
	 */
	public TimeZone timeZone;
	public String connection;

	public DeviceProfile()
	{
		timeZone = TimeZone.getDefault();
		osVersion = "";
		countryCode = "";
		carrier = "";
		language = "";
		networkType = "";
		brand = "";
		connection = "";
	}

	public void setOsVersion(String osVer)
	{
		osVersion = osVer;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	/**
	 * timeZone the timeZone to set
	 *
	 * @param timeZone
	 */
	public void setTimeZone(TimeZone timeZone)
	{
		this.timeZone = timeZone;
	}

	/**
	 * brand the brand to get
	 *
	 */
	public String getBrand()
	{
		return brand;
	}

	/**
	 * brand the brand to set
	 *
	 * @param brand
	 */
	public void setBrand(String brand)
	{
		this.brand = brand;
	}

	/**
	 * carrier the carrier to get
	 *
	 */
	public String getCarrier()
	{
		return carrier;
	}

	/**
	 * carrier the carrier to set
	 *
	 * @param carrier
	 */
	public void setCarrier(String carrier)
	{
		this.carrier = carrier;
	}

	/**
	 * language the language to get
	 *
	 */
	public String getLanguage()
	{
		return language;
	}

	/**
	 * language the language to set
	 *
	 * @param language
	 */
	public void setLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * connection the connection to get
	 *
	 */
	public String getConnection()
	{
		return connection;
	}

	/**
	 * connection the connection to set
	 *
	 * @param connection
	 */
	public void setConnection(String connection)
	{
		this.connection = connection;
	}

	/**
	 * networkType the networkType to get
	 *
	 */
	public String getNetworkType()
	{
		return networkType;
	}

	/**
	 * networkType the networkType to set
	 *
	 * @param networkType
	 */
	public void setNetworkType(String networkType)
	{
		this.networkType = networkType;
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
