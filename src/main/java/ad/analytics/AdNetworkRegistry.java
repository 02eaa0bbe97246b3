package ad.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import app.model.AdCallbackHolder;

/**
 *  Holds callback entries by key.
**/
public class AdNetworkRegistry {
	public static AdNetworkRegistry instance;

	public Map<String, AdCallbackHolder> callbacksByKey = new LinkedHashMap<>();

	public synchronized static AdNetworkRegistry getInstance() {
		if (instance == null) {
			instance = new AdNetworkRegistry();
		}

		return instance;
	}

	public AdCallbackHolder get(String key) {
		return callbacksByKey.get(key);
	}

	public void put(String key, AdCallbackHolder holder) {
		callbacksByKey.put(key, holder);
	}

}
