/*
 * Turns a command URL into a map holding the command name under "command" plus its parameters, or
 * null when the command is not recognised or lacks the parameters it needs. parseCommandUrl takes
 * everything after the first '?' as the query and reads the text after its first '=' as one JSON
 * object, or keeps that text raw for createCalendarEvent. If that fails, it falls back to plain
 * name=value pairs. It then checks the name with isKnownCommand and the parameters with
 * hasRequiredParams.
 */
package app.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import logging.Logger;

/**
 * <p>Parses command URLs into a command name and its parameters.</p>
 */
public class CommandUrlParser {
	public final boolean isKnownCommand(String command) {
		// The match is exact and case-sensitive against these 17 names, and the list is rebuilt on
		// every call.
		List<String> knownCommands = Arrays.asList("close", "createCalendarEvent", "expand", "open", "playVideo", "playAudio", "openCamera", "resize", "setOrientationProperties", "setResizeProperties", "storePicture", "useCustomClose", "setShakeProperties", "setTiltProperties", "setHeadingProperties", "setLocationProperties", "unload");
		return knownCommands.contains(command);
	}

	/**
	 * Commands without a branch here, such as close or expand, pass with any parameters. Several
	 * branches also accept a single generic "params" key in place of the named one.
	 */
	public final boolean hasRequiredParams(String command, Map<String, String> params) {
		if ("createCalendarEvent".equals(command)) {
			if (params.containsKey("eventJSON") || params.containsKey("params")){
				return true;
			}
		}else if ("open".equals(command) || "playVideo".equals(command) || "playAudio".equals(command) || "storePicture".equals(command)) {
			if (params.containsKey("url") || params.containsKey("params")){
				return true;
			}
		}else if ("setOrientationProperties".equals(command)) {
			if (params.containsKey("allowOrientationChange") && params.containsKey("forceOrientation")){
				return true;
			}
		}else if ("setResizeProperties".equals(command)) {
			if (params.containsKey("width") && params.containsKey("height") && params.containsKey("offsetX") && params.containsKey("offsetY") && params.containsKey("customClosePosition") && params.containsKey("allowOffscreen")){
				return true;
			}
		}else if ("useCustomClose".equals(command)) {
			if (params.containsKey("useCustomClose") || params.containsKey("params")){
				return true;
			}
		}else if ("setShakeProperties".equals(command) || "setTiltProperties".equals(command) || "setHeadingProperties".equals(command) || "setLocationProperties".equals(command)) {
			if (params.containsKey("properties") || params.containsKey("interval") || params.containsKey("intensity")){
				return true;
			}
		}else {
			return true;
		}
		return false;
	}

	public Map<String, String> parseCommandUrl(String commandUrl) {
		Logger.debug("parseCommandUrl " + commandUrl);
		// The prefix is dropped by its length alone, so the scheme itself is never checked.
		String commandStr = commandUrl.substring("mraid://".length());
		String command = commandStr;
		Map<String, String> params = new HashMap<String, String>();

		int commandEndIndex = command.indexOf('?');
		if (commandEndIndex != -1) {
			command = commandStr.substring(0, commandEndIndex);
			String paramStr = commandStr.substring(commandEndIndex + 1);

			try {
				int jsonEqualIndex = paramStr.indexOf('=');
				// If the query has no '=', indexOf gives -1 and the payload is the whole query.
				String payload = paramStr.substring(jsonEqualIndex + 1);
				if ("createCalendarEvent".equals(command)) {
					params.put("eventJSON", payload);
				} else {
					// For "open?params={"url":"x"}" the payload {"url":"x"} gives url=x. Each
					// value is read with optString.
					JSONObject json = new JSONObject(payload);
					for (Iterator<?> iter = json.keys(); iter.hasNext();) {
						String key = (String)iter.next();
						params.put(key, json.optString(key));
					}
				}
			} catch (Throwable e) {
				Logger.error("There is no JSON object. Trying normal params finding if any");
				// This fallback reads a plain query: "a=1&b=2" gives a=1 and b=2. Values are not
				// URL-decoded, and a repeated name keeps its last value. A name without '=' gets an
				// empty value.
				String[] paramsArray = paramStr.split("&");
				for (String param : paramsArray) {
					int equalIndex = param.indexOf('=');
					String name = equalIndex == -1 ? param : param.substring(0, equalIndex);
					String value = equalIndex == -1 ? "" : param.substring(equalIndex + 1);
					params.put(name, value);
				}
			}
		}

		if (!isKnownCommand(command)) {
			Logger.error("command " + command + " is unknown");
			return null;
		}

		if (hasRequiredParams(command, params)) {
			Map<String, String> ret = new HashMap<String, String>();
			ret.put("command", command);
			// The parameters are added after the name, so a parameter called "command" replaces
			// it.
			ret.putAll(params);
			return ret;
		}

		Logger.error("command URL " + commandUrl + " is missing parameters");
		return null;
	}
}
