package ad.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import app.model.TrackerEndpoint;

/**
 *  Holds callback entries by key.
**/
public class AdNetworkRegistry {
	public static AdNetworkRegistry instance;

	/**
	 * LinkedHashMap keeps insertion order. Putting an existing key replaces its value without
	 * changing its place.
	 */
	public Map<String, TrackerEndpoint> callbacksByKey = new LinkedHashMap<>();

	public synchronized static AdNetworkRegistry getInstance() {
		if (instance == null) {
			instance = new AdNetworkRegistry();
		}

		return instance;
	}

	public TrackerEndpoint get(String key) {
		return callbacksByKey.get(key);
	}

	public void put(String key, TrackerEndpoint holder) {
		callbacksByKey.put(key, holder);
	}

}
