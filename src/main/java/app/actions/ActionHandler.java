/*
 * Turns action strings from ad content into Android intents and starts them: sharing text or
 * downloaded files, mail, SMS, dialing, browsing, deep links, media playback, calendar entries and
 * saving pictures. Most launches use startActivityForResult with request code 100 when the context
 * is a TellalinAdActivity, and otherwise startActivity with a new-task flag. The mail, chooser and
 * fixed-package parsers write the public fields to, subject, body, filePath and packageName, which
 * then feed share. When filePath passes HttpClient.isHttpUrl, DownloadFileTask fetches it first
 * and share runs from its callback. Picture saving runs on a background thread and writes through
 * MediaStore on Android Q and later, or otherwise to a file in getStorageDirectory followed by a
 * media scan.
 */
package app.actions;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tellalin.sdk.TellalinAdActivity;

import ad.analytics.AdManager;
import ad.util.CacheFiles;
import ad.util.CalendarEvents;
import ad.util.DeviceInfo;
import ad.util.AdUtils;
import ad.util.HttpClient;
import ad.util.ToastUtils;
import ad.util.Validator;

import app.model.CalendarEvent;
import app.task.DownloadFileTask;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ActionHandler
{

	public final Context context;
	/**
	 * Message parts shared between the parsers and share. After construction nothing resets them,
	 * so a later call without subject= or file= keeps the value an earlier call left.
	 */
	public String to, subject, body, filePath, packageName;


	/**
	 * Starts every message field as a non-null string before any parser runs.
	 */
	public ActionHandler(Context context)
	{
		super();
		this.context = context;
		to = "";
		subject = "";
		body = "";
		filePath = "";
		packageName = "";

	}//end of constructor

	/**
	 * Builds an ACTION_SEND intent. It gets the mail type plus an EMAIL extra when to passes
	 * Validator.isUsable, and plain text otherwise. Subject and body always go in as extras, and a
	 * usable packageName pins the intent to that app.
	 */
	public final Intent buildShareIntent(String to, String subject, String body, String packageName) {
		Intent i;
		String type = "text/plain";
		if(Validator.isUsable(to)) {
			type = "message/rfc822";
			// Only the text after the first colon is used as the address, so "mailto:x@y" yields
			// "x@y" and "mailto:" an empty one; a value without a colon still selects the mail
			// type but with an empty address.
			String email = to.contains(":") ? to.split(":", -1)[1] : "";
			(i = new Intent("android.intent.action.SEND")).putExtra("android.intent.extra.EMAIL", new String[]{email});
		} else {
			i = new Intent("android.intent.action.SEND");
		}
		i.setType(type);
		i.putExtra("android.intent.extra.SUBJECT", subject);
		i.putExtra("android.intent.extra.TEXT", body);
		if (Validator.isUsable(packageName)) {
			i.setPackage(packageName);
		}
		// setFlags overwrites all flags, and share later replaces these with
		// FLAG_ACTIVITY_NEW_TASK through another setFlags call.
		i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return i;
	}

	/**
	 * Picks where older-Android picture saves go, in three tiers: a public Pictures subfolder when
	 * write permission is held, then the app-specific external Pictures dir, then internal files.
	 * With permission but unmounted storage, or an uncreatable folder, it returns null.
	 */
	public final File getStorageDirectory() {
		File mediaStorageDir = null;
		final boolean hasWritePermission = DeviceInfo.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWritePermission) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// With write permission the picture goes to a shared "TellalinAd" folder under
				// Pictures; mkdirs returns false when the folder already exists, so only a missing
				// folder counts as failure.
				mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TellalinAd");
				if (!mediaStorageDir.mkdirs()) {
					if (!mediaStorageDir.exists()) {
						Logger.error("Failed to create camera directory");
						return null;
					}
				}
			} else {
				Logger.error("External storage is not mounted READ/WRITE.");
			}
		} else if (DeviceInfo.isSdCardMounted() && context.getExternalCacheDir() != null){
			mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "");
		} else {
			mediaStorageDir = new File(context.getFilesDir(), "");
		}
		return mediaStorageDir;
	}

	/**
	 * Only the non-activity path sets NEW_TASK, and that setFlags replaces any flags already on
	 * the intent. The ad-activity path keeps the intent's flags and gets its result under request
	 * code 100.
	 */
	public final void startIntent(Context context, Intent i) {
		if(context instanceof TellalinAdActivity){
			((TellalinAdActivity) context).startActivityForResult(i, 100);
		} else {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Errors are logged here and not rethrown,
	 * so the caller continues to its success message.
	 */
	public final void copyStream(InputStream is, OutputStream os) {
		try {
			final byte[] buffer = new byte[1024];
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, n);
			}
		} catch (Throwable e) {
			Logger.error("Error saving picture: ", e);
		}
	}

	/**
	 * With a usable filePath, the file is first passed to the media scanner to get a Uri, which is
	 * sent as EXTRA_STREAM through a chooser. Without one, the intent starts directly with no
	 * chooser.
	 */
	public final void share(final String to, final String subject, final String body, final String filePath, final String packageName) {
		final  Intent i = buildShareIntent(to, subject, body, packageName);
		if(Validator.isUsable(filePath)) {
			// Mail intents keep their rfc822 type when they carry an attachment. All other shares
			// switch to image/jpeg, whatever the file holds.
			if (!"message/rfc822".equals(i.getType())) {
				i.setType("image/jpeg");
			}
			final File imageFile = new File(filePath);

			MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()}, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, final Uri uri) {

							// runOnUiThread needs an Activity. With any other context, the share
							// ends silently once the scan completes.
							if (!(context instanceof Activity))
								return;

							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// The scanner passes a null uri when the scan fails, and
										// it is attached as given.
										i.putExtra(Intent.EXTRA_STREAM, uri);
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										if (context instanceof TellalinAdActivity) {
											((TellalinAdActivity) context).startActivityForResult(Intent.createChooser(i, "Choose app to share"), 100);
										} else {
											context.startActivity(Intent.createChooser(i, "Choose app to share"));
										}
									} catch (Throwable e) {
										// Any failure while starting the chooser shows this toast
										// instead of propagating.
										ToastUtils.show(context, "Share activity not found");
									}
								}
							});

						}
					});
		} else {
			// Here an exception from startActivity propagates to the caller, unlike the chooser
			// path, which turns it into a toast.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (this.context instanceof TellalinAdActivity) {
				((TellalinAdActivity) this.context).startActivityForResult(i, 100);
			} else {
				this.context.startActivity(i);
			}
		}
	}

	/**
	 * Opens the dialer with link as data, but only on devices whose phone type is not NONE. It
	 * returns false for an invalid link or a device without a telephony radio, and true once the
	 * activity is started.
	 */
	public final boolean startDialer(String link){

		if(!AdUtils.isValidString(link))
			return false;

		TelephonyManager telephonyManager = ((TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE));

		if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (context instanceof TellalinAdActivity) {
				((TellalinAdActivity) context).startActivityForResult(i, 100);
			} else{
				context.startActivity(i);
			}
			return true;
		}
		return false;
	}

	/**
	 * Parses action as an intent: URI and launches it. If parsing or starting throws, it falls
	 * back to opening fallbackUrl with ACTION_VIEW. It returns false when action is unusable, the
	 * intent cannot be resolved, or the fallback is unusable or fails to start.
	 */
	public boolean handleHtmlCardAction(String action, String fallbackUrl) {
		if(!Validator.isUsable(action)) {
			return false;
		}
		try {
			final Intent deepLinkIntent =  Intent.parseUri(action, Intent.URI_INTENT_SCHEME);
			if (deepLinkIntent != null) {
				// Adding BROWSABLE and clearing the component and selector limits the parsed URI
				// to activities that accept browsable intents, rather than any component it names.
				deepLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				deepLinkIntent.setComponent(null);
				deepLinkIntent.setSelector(null);
				// The URI-grant bits are masked out so the parsed intent cannot carry read, write,
				// persistable or prefix grants to the target.
				deepLinkIntent.setFlags(deepLinkIntent.getFlags()
						& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				// From API 30, package visibility rules can make resolveActivity return null for
				// installed apps, so the check is skipped there. A missing handler then shows up
				// as an exception from startIntent, which sends control to the fallback.
				if (Build.VERSION.SDK_INT >= 30 || deepLinkIntent.resolveActivity(context.getPackageManager()) != null) {
					startIntent(context, deepLinkIntent);
				} else {
					Logger.info("Invalid html card action!");
					return false;
				}
			} else {
				Logger.info("Invalid html card action intent!");
				return false;
			}
		} catch (Throwable th) {
			// Catches URI syntax errors and activity-not-found errors alike, so either one leads
			// to the fallback URL.
			Logger.debug(th);
			if(!Validator.isUsable(fallbackUrl)) {
				Logger.error("HTML card fallback URL is empty");
				return false;
			}
			Logger.info("HTML card fallback URL is: " + fallbackUrl);
			try {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(fallbackUrl));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startIntent(context, i);
			} catch (Throwable  e2) {
				Logger.info("html card Could not start Activity for " + fallbackUrl);
				return false;
			}
		}
		return true;
	}

	/**
	 * Simply starts the camera.
	 */
	public void openCamera() {
		// Errors such as a missing camera app are only logged. An ad activity receives the result
		// under request code 100.
		try {
			final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(context instanceof TellalinAdActivity){
				((TellalinAdActivity) context).startActivityForResult(i, 100);
			} else {
				context.startActivity(i);
			}
		} catch (Throwable th) {
			Logger.debug(th);
		}
	}

	/**
	 * Allows saving a calendar event, described by the given json, to the device.
	 */
	public void addCalendarEvent(String base64EventJson) {
		if(!AdUtils.isValidString(base64EventJson)) {
			return;
		}
		try {
			// Strips escaping so that a JSON object that arrived as a quoted string parses as a
			// plain object. For example, "{\"a\":1}" with its outer quotes becomes {"a":1}. Every
			// backslash inside values is removed as well.
			base64EventJson = base64EventJson.replace("\\", "");
			base64EventJson = base64EventJson.replace("\"{", "{");
			base64EventJson = base64EventJson.replace("}\"", "}");
			JSONObject eventJson = new JSONObject(base64EventJson);

			// The JSON description becomes the event title and summary becomes its description.
			// The defaults apply only when a key is missing.
			String description = eventJson.optString("description", "Untitled");
			String location = eventJson.optString("location", "unknown");
			String summary = eventJson.optString("summary");

			// With calendar write permission, the event opens in the calendar app's insert screen.
			// Without it, a hand-built CalendarEvent is passed to CalendarEvents.addCalendarEvent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && DeviceInfo.hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
				long startTimestamp = 0, endTimestamp = 0;
				String[] formats = {"yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ssZ"};

				// start is required, and getString throws when it is missing, which ends in the
				// failure toast. end is optional.
				String[] dateStrings = new String[] {eventJson.getString("start"), eventJson.optString("end")};
				for (int i = 0; i < dateStrings.length; i++) {
					if (!TextUtils.isEmpty(dateStrings[i])) {
						// The colon is removed from a trailing offset because SimpleDateFormat's Z
						// parses offsets such as +0530, so a value ending +05:30 comes to end
						// +0530.
						dateStrings[i] = dateStrings[i].replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
						// The minutes-only pattern is tried first and fails on a time with
						// seconds, so the second pattern catches those. If neither matches, the
						// timestamp stays 0.
						for (String dateFormat : formats) {
							try {
								long timestamp = new SimpleDateFormat(dateFormat).parse(dateStrings[i]).getTime();
								if (i == 0) {
									startTimestamp = timestamp;
								} else {
									endTimestamp = timestamp;
								}
								break;
							} catch (Throwable th) {
								Logger.debug(th);
							}
						}
					}
				}

				final Intent calendarIntent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
				calendarIntent.putExtra(CalendarContract.Events.TITLE, description);
				calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, summary);
				calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
				// A value of 0 means missing or unparsed, so that begin or end extra is left out.
				if (startTimestamp > 0) calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTimestamp);
				if (endTimestamp > 0) calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimestamp);
				if (context instanceof TellalinAdActivity) {
					((TellalinAdActivity)context).startActivityForResult(calendarIntent, 100);
				} else{
					context.startActivity(calendarIntent);
				}
			} else {
				// Without the permission, strings are split by hand. 'T' separates the date and
				// the time, and the time keeps only the part before the first + or -, so
				// 10:00+05:30 gives 10:00. A string lacking 'T', including an empty end, makes
				// index 1 throw and ends in the toast.
				String startDate = eventJson.optString("start", "").trim();
				String endDate = eventJson.optString("end", "").trim();

				String[] startDateArray = startDate.split("T");
				String[] endDateArray = endDate.split("T");

				String date1 = startDateArray[0];
				String date2 = endDateArray[0];
				String time1 = startDateArray[1].split("[-+]")[0];
				String time2 = endDateArray[1].split("[-+]")[0];

				// The device zone is used unless the start time carries a + or - offset. The end
				// time's offset is ignored, and a trailing Z is not matched.
				TimeZone timeZone = TimeZone.getDefault();

				Matcher m = Pattern.compile("[-+]").matcher(startDateArray[1]);
				if (m.find()) {
					// For example, +05:30 gives the custom ID GMT+05:30.
					String timezone = "GMT" + startDateArray[1].substring(m.start());
					timeZone = TimeZone.getTimeZone(timezone);
				}

				date1 = date1 + " " + time1;
				date2 = date2 + " " + time2;

				CalendarEvent calendarEvent = new CalendarEvent();
				calendarEvent.setTitle(description);
				calendarEvent.setDescription(summary);
				calendarEvent.setFrequencyCount("");
				calendarEvent.setFrequency("");
				calendarEvent.setStartTime(date1);
				calendarEvent.setEndTime(date2);

				calendarEvent.setLocation(location);
				calendarEvent.setTimeZone(timeZone);

				CalendarEvents.addCalendarEvent(context,calendarEvent);
			}
		} catch (Throwable th) {
			// Catches JSON errors, a missing start and split index errors alike, each ending in
			// this one toast.
			ToastUtils.show(context, "Failed to save event ! ");
		}
	}

	public boolean shareAppChooser(String actionUrl){
		if(!AdUtils.isValidString(actionUrl))
			return false;

		try {
			String arr[] = actionUrl.split(":");
			// split always yields at least one element, so this test always passes. Input with no
			// colon makes arr[1] throw, and the catch returns false.
			if (arr.length > 0) {
				actionUrl = arr[1].trim();
				if (Validator.isUsable(actionUrl)) {
					String[] params = actionUrl.split("&");
					if (params.length > 0) {
						for (String param : params) {
							// Values are URL-decoded, so + and %20 both become spaces.
							if (param.contains("body=")) {
								body = param.substring(param.indexOf("body=") + "body=".length());
								body = URLDecoder.decode(body, "UTF-8");
							}

							if (param.contains("file=")) {
								filePath = param.substring(param.indexOf("file=") + "file=".length());
								filePath = URLDecoder.decode(filePath, "UTF-8");
							}
						}
					}
				}
			}
			// Paths that are not http URLs, local ones included, are never attached: share gets a
			// null file and only the body text goes out.
			if (!Validator.isUsable(filePath) || !HttpClient.isHttpUrl(filePath)) {
				share("", "", body, null, null);
			} else {
				// The attachment is downloaded into the CacheFiles folder under a name built from
				// the URL. share then runs from the callback, with the local path on success or
				// with no file on failure.
				final String filename = CacheFiles.buildFileName(filePath, "TELLALIN");
				new DownloadFileTask(context,
						filePath,
						filename,
						CacheFiles.getPvFolder(), new DownloadFileTask.DownloadCallback(){

					@Override
					public void onProgress(double progress) {

					}

					@Override
					public void onFailure(String msg) {
						Logger.debug("Failed to download attachment"+msg);
						share("", "", body, null, null);
					}

					@Override
					public void onSuccess(String path) {
						share("", "", body, path, null);
					}
				}).runParallel();
			}

			// true means the share was started or the download queued, not that either finished.
			return true;
		} catch (Throwable th) {
			Logger.error("Share App Chooser Failed", th);
			return false;
		}
	}

	/**
	 * Opens url in a viewer. The API 30 visibility rule explained for deep links applies here too,
	 * so on newer devices a missing handler throws and returns false from the catch.
	 */
	public boolean openBrowser(String url) {
		if(!AdUtils.isValidString(url))
			return false;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || i.resolveActivity(context.getPackageManager()) != null) {
				if(context instanceof TellalinAdActivity){
					((TellalinAdActivity) context).startActivityForResult(i, 100);
				} else {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			} else {
				Logger.error("Could not start Browser with : " + url);
				return false;
			}
		} catch (Throwable th) {
			Logger.debug(th);
			return false;
		}
		return true;
	}

	/**
	 * Parses action the same way as shareAppChooser, but pins the share to a fixed package.
	 * Without a file, a missing app makes share throw, and this method returns false. With a file,
	 * the chooser path shows a toast instead.
	 */
	public boolean shareWhatsApp(String action){
		if(!AdUtils.isValidString(action))
			return false;

		try {
			packageName = "com.whatsapp";
			String arr[] = action.split(":");

			if (arr.length > 0) {
				action = arr[1].trim();
				if (Validator.isUsable(action)) {
					String[] params = action.split("&");
					if (params.length > 0) {
						for (String param : params) {

							if (param.contains("body=")) {
								body = param.substring(param.indexOf("body=") + "body=".length());
								body = URLDecoder.decode(body, "UTF-8");
							}
							if (param.contains("file=")) {
								filePath = param.substring(param.indexOf("file=") + "file=".length());
								filePath = URLDecoder.decode(filePath, "UTF-8");
							}
						}
					}
				}
			}
			if (!Validator.isUsable(filePath) || !HttpClient.isHttpUrl(filePath)) {
				share("", "", body, null, packageName);
			} else {
				final String filename = CacheFiles.buildFileName(filePath, "TELLALIN");
				new DownloadFileTask(context,
						filePath,
						filename,
						CacheFiles.getPvFolder(), new DownloadFileTask.DownloadCallback(){

					@Override
					public void onProgress(double progress) {

					}

					@Override
					public void onFailure(String msg) {
						Logger.debug("Failed to download attachment"+msg);
						share("", "", body, null, packageName);
					}

					@Override
					public void onSuccess(String path) {
						share("", "", body, path, packageName);
					}
				}).runParallel();
			}
		} catch (Throwable th) {
			Logger.error("WhatsApp open Failed", th);
			return false;
		}
		return true;
	}

	public void playAudio(String link) {
		if(!AdUtils.isValidString(link))
			return;

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// setDataAndType is needed because setData and setType each clear the other.
			i.setDataAndType(Uri.parse(link), "audio/*");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(context instanceof TellalinAdActivity){
				((TellalinAdActivity) context).startActivityForResult(i, 100);
			} else {
				context.startActivity(i);
			}
		} catch (Throwable th) {
			Logger.debug(th);
		}
	}

	public void playVideo(String link) {
		if(!AdUtils.isValidString(link))
			return;

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(link), "video/*");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(context instanceof TellalinAdActivity){
				((TellalinAdActivity) context).startActivityForResult(i, 100);
			} else {
				context.startActivity(i);
			}
		} catch (Throwable th) {
			Logger.debug(th);
		}
	}

	/**
	 * Parses mailto-style input, where everything before ? is the address. For example,
	 * mailto:x%40y?subject=Hi&body=Yo gives to = mailto:x@y, which buildShareIntent reduces to
	 * x@y.
	 */
	public boolean sendMail(String action) {
		if(!AdUtils.isValidString(action))
			return false;

		try {
			String arr[] = action.split("\\?");
			if (arr.length > 0) {
				to = arr[0].trim();
				to = URLDecoder.decode(to, "UTF-8");

				// Without a ?, only the address is set, and subject, body and filePath keep their
				// earlier values.
				if (arr.length > 1) {
					action = arr[1].trim();
					if (Validator.isUsable(action)) {
						String[] params = action.split("&");
						if (params.length > 0) {
							for (String param : params) {
								if (param.contains("subject=")) {
									subject = param.substring(param.indexOf("subject=") + "subject=".length());
									subject = URLDecoder.decode(subject, "UTF-8");
								}

								if (param.contains("body=")) {
									body = param.substring(param.indexOf("body=") + "body=".length());
									body = URLDecoder.decode(body, "UTF-8");
								}

								if (param.contains("file=")) {
									filePath = param.substring(param.indexOf("file=") + "file=".length());
									filePath = URLDecoder.decode(filePath, "UTF-8");
								}
							}
						}
					}
				}
			}
			// As in shareAppChooser, an http file is downloaded first, and share runs with or
			// without it depending on the result.
			if (!Validator.isUsable(filePath) || !HttpClient.isHttpUrl(filePath)) {
				share(to, subject, body, null, null);
			} else {

				final String filename = CacheFiles.buildFileName(filePath, "TELLALIN");

				new DownloadFileTask(context,
						filePath,
						filename,
						CacheFiles.getPvFolder(), new DownloadFileTask.DownloadCallback(){

					@Override
					public void onProgress(double progress) {

					}

					@Override
					public void onFailure(String msg) {
						Logger.debug("Failed to download attachment"+msg);
						share(to, subject, body, null, null);
					}

					@Override
					public void onSuccess(String path) {
						share(to, subject, body, path, null);
					}
				}).runParallel();
			}
		} catch (Throwable th) {
			Logger.error("Send Mail Failed", th);
			return false;
		}
		return true;

	}

	/**
	 * sms: and smsto: links are both sent as ACTION_SENDTO. Any scheme other than these two starts
	 * nothing yet still returns true.
	 */
	public boolean sendSms(String link) {
		if(!AdUtils.isValidString(link))
			return false;


		try {
			Uri smsUri = Uri.parse(link);
			Intent i;

			if("sms".equalsIgnoreCase(smsUri.getScheme())) {
				if (link.contains("//")) {
					smsUri = Uri.parse(link.replace("//", ""));
				}
				i = new Intent(Intent.ACTION_SENDTO, smsUri);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(context instanceof TellalinAdActivity){
					((TellalinAdActivity) context).startActivityForResult(i, 100);
				} else {
					context.startActivity(i);
				}
			} else if("smsto".equalsIgnoreCase(smsUri.getScheme())) {
				if (link.contains("//")) {
					smsUri = Uri.parse(link.replace("//", ""));
				}
				i = new Intent(Intent.ACTION_SENDTO, smsUri);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(context instanceof TellalinAdActivity){
					((TellalinAdActivity) context).startActivityForResult(i, 100);
				} else {
					context.startActivity(i);
				}
			} else {
				return true;
			}
		} catch (Throwable th) {
			Logger.debug(th);
			return false;
		}
		return true;
	}

	public void savePicture(final String link) {

		if(!AdUtils.isValidString(link))
			return;

		// The download runs on a new thread because URL.openStream does network I/O, which Android
		// does not allow on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					saveImageToFile(link);
				} catch (Throwable th) {
					Logger.error("Could not save picture", th);
				}
			}
		}).start();
	}

	public final void saveImageToFile(String link) {
			// From Android Q, the image is inserted through MediaStore, which needs no storage
			// permission for the app's own inserts. Older versions write a file path instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				saveImageToMediaStore(link);
			} else {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
				// The name has second resolution and always ends in .png. Two saves within the
				// same second share a path, so the later FileOutputStream replaces the earlier
				// file.
				String destinationPath = getStorageDirectory() + "/" + "img" + format.format(new Date()) + ".png";
				Logger.debug("Saving image into: " + destinationPath);
				try {
					final File imageFile = new File(destinationPath);
					URL url = new URL(link);
					// try-with-resources closes both streams before the scan, so the scanner sees
					// the finished file.
					try (InputStream is = url.openStream(); OutputStream os = new FileOutputStream(imageFile)) {
						copyStream(is, os);
					}
					// The scan makes the file visible to gallery apps, and the success toast is
					// shown only from its callback.
					MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()}, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									Logger.debug("File saves successfully to " + path + ":" + uri);
									ToastUtils.show(context, "Picture Saved !");
								}
							});
					Logger.debug("Saved image successfully");
				} catch (Throwable th) {
					ToastUtils.show(context, "Failed to save picture ! " + th.getMessage());
					Logger.error("Not able to save image due to invalid URL: ", th);
				}
			}
	}

	public final void saveImageToMediaStore(String link) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
			String imageName = format.format(new Date()) + ".png";
			// The resolver comes from AdManager's context rather than this.context. Only the
			// display name is set on the new row.
			ContentResolver contentResolver = AdManager.getInstance().getContext().getContentResolver();
			Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			ContentValues fileDetails = new ContentValues();
			fileDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
			Uri imageUri = contentResolver.insert(contentUri, fileDetails);
			// A null Uri means the insert failed. This is logged only, with no toast.
			if (imageUri == null) {
				Logger.error("Not able to insert image");
			} else {
				Logger.debug("Saving image into: " + imageUri.getPath());
				URL url = new URL(link);
				try (InputStream is = url.openStream(); OutputStream os = contentResolver.openOutputStream(imageUri)) {
					copyStream(is, os);
				}
				Logger.debug("File saves successfully to :" + imageUri);
				ToastUtils.show(context, "Picture Saved !");
			}
		} catch (Throwable th) {
			ToastUtils.show(context, "Failed to save picture ! " + th.getMessage());
			Logger.error("Not able to save image due to invalid URL: ", th);
		}
	}
}
