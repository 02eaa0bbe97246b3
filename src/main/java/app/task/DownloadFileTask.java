/*
 * Downloads one URL into a file in a cache folder and reports the local path, progress or an error
 * code to a single DownloadCallback. doInBackground runs downloadFile, which follows redirects and
 * reuses an existing file whose size matches the server's length. Otherwise it streams the body to
 * disk in 4096-byte chunks while publishing progress. Every failure path returns the marker string
 * "fileDownloadFailed" and leaves the reason in errorCode. onPostExecute checks for that marker,
 * deletes any leftover file and calls onFailure or onSuccess.
 */
package app.task;

import android.content.Context;

import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.HttpClient;
import logging.Logger;
import constants.ErrorCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * this is used to download file from common url
 * 
 */
public final class DownloadFileTask extends AsyncRequestTask<String>
{

	public final DownloadCallback callback;
	public String errorCode = "";

	public final String filePath;

	public final String url;
	/**
	 * Counts down once per chunk for the whole download; progress is published only on chunks
	 * where it equals 20.
	 */
	public int progressCountdown = 20;

	public DownloadFileTask(Context context, String url, String filename, String folder, DownloadCallback callback)
	{
		super(context);
		this.url = url;
		// The path depends only on folder and filename, so repeating a download with the same name
		// targets the same file, which the size check in downloadFile relies on.
		filePath = CacheFiles.getOrCreateFolder(context, folder) + "/" + filename;
		this.callback = callback;
	}

	public static interface DownloadCallback extends ResultListener<String, String>
	{
		void onProgress(double progress);
	}

	public final String downloadFile(final String url)
	{
		int count;
		HttpURLConnection conn = null;
		InputStream input = null;
		OutputStream output = null;
		try
		{
			URL tempUrl = new URL(url);
			conn = (HttpURLConnection) tempUrl.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.connect();
			// On a redirect code the method calls itself with the first Location value, so the
			// result and errorCode come from that nested call, while this connection is still
			// closed in finally.
			if (HttpClient.isRedirectCode(conn.getResponseCode()))
			{
				Map<String, List<String>> headers = conn.getHeaderFields();
				List<String> tempLocationHeader = headers.get("Location");
				Logger.info("Test Redirect header : " + tempLocationHeader);
				return downloadFile(tempLocationHeader.get(0));
			}
			else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Logger.error("failed to download file: " + this.url + ", response code is: " + conn.getResponseCode() + ", message: "
						+ conn.getResponseMessage());
				errorCode = ErrorCode.ERROR_SERVER.toString();
				return "fileDownloadFailed";
			}
			// getContentLength gives -1 when the length is unknown; then no progress is published,
			// and an existing file can never match, so it is deleted and fetched again.
			int lengthOfFile = conn.getContentLength();
			input = conn.getInputStream();
			File file = new File(filePath);
			// An existing file with exactly the server's length is treated as complete and
			// returned without reading the body; any other length means a partial or stale file,
			// which is deleted first.
			if (file.exists())
				if (file.length() != lengthOfFile)
				{
					if (!file.delete())
						Logger.debug("failed to delete file!");
				}
				else
				{
					Logger.debug("already downloaded: " + file.getAbsolutePath());
					return file.getAbsolutePath();
				}
			// If the file cannot be created, the method skips the download and reaches the final
			// failure return with ERROR_CREATE_FILE set.
			if (!file.createNewFile())
			{
				Logger.debug("failed to create file to download!");
				errorCode = ErrorCode.ERROR_CREATE_FILE.toString();
			}
			else
			{
				output = new FileOutputStream(filePath);
				byte data[] = new byte[4096];
				long total = 0;
				while ((count = input.read(data)) != -1)
				{
					// Cancellation is checked once per chunk read; the partly written file is then
					// removed by onPostExecute because the failure marker is returned.
					if (isCancelled())
					{
						input.close();
						Logger.debug("download cancelled!");
						errorCode = ErrorCode.ERROR_DOWNLOAD_CANCELLED.toString();
						return "fileDownloadFailed";
					}
					total += count;
					if (lengthOfFile > 0)
					{
						// Starting at 20, chunk 1 publishes and leaves 19, chunks 2 to 20 bring it
						// to 0 where it resets, so chunks 1, 21, 41 and so on publish; with full
						// 4096-byte reads of a 409600-byte file, chunk 21 reports 86016/409600 =
						// 0.21.
						double fraction = (double) total / lengthOfFile;
						// progress is published only once every 20 chunks
						if (progressCountdown == 20)
							publishProgress(fraction);
						if (--progressCountdown == 0)
							progressCountdown = 20;
					}
					output.write(data, 0, count);
				}
				Logger.debug("downloaded: " + file.getAbsolutePath());
				return file.getAbsolutePath();
			}
		}
		catch (MalformedURLException e)
		{
			Logger.error("MalformedURLException : failed to download file: " + this.url, e);
			errorCode = ErrorCode.ERROR_INVALID_URL.toString();
		}
		catch (FileNotFoundException e)
		{
			Logger.error("FileNotFoundException : failed to download file: " + this.url, e);
			errorCode = ErrorCode.ERROR_DOWNLOAD_INVALID_FILE.toString();
		}
		catch (IOException e)
		{
			Logger.error("IOException: failed to download file: " + this.url, e);
			errorCode = ErrorCode.ERROR_CONNECTION.toString();
		}
		catch (Exception e)
		{
			errorCode = ErrorCode.ERROR_UNKNOWN.toString();
			Logger.error("failed to download file: " + this.url, e);
		}
		finally
		{
			// Both streams are closed before disconnecting, and a close error is swallowed so
			// disconnect still runs.
			try
			{
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			}
			catch (IOException ex)
			{}

			if (conn != null)
				conn.disconnect();
		}
		return "fileDownloadFailed";
	}

	@Override
	public HttpRequest getRequest()
	{
		return new HttpRequest();
	}

	@Override
	public String getBaseUrl()
	{
		return url;
	}

	@Override
	public String getUrlPath()
	{
		return "";
	}

	@Override
	public String parseResponse(String response)
	{
		return response;
	}

	@Override
	public String doInBackground(Void... params)
	{
		return downloadFile(url);
	}

	@Override
	public void onPostExecute(String result)
	{
		Logger.debug("file: " + url + ("fileDownloadFailed".equals(result) ? " failed to download!" : " successfully downloaded!"));
		if (callback == null)
		{
			Logger.debug("resultDelegate for DownloadFileTask not present, cannot notify result!");
			return;
		}
		// Only the exact marker string counts as failure; any other result is the absolute path of
		// the downloaded file.
		if ("fileDownloadFailed".equals(result))
		{
			try
			{
				// Any partial or stale file is removed before onFailure, and delete errors are
				// only logged so the callback is always told.
				if (AdUtils.isValidString(filePath))
				{
					File file = new File(filePath);
					if (file.exists())
						if (!file.delete())
							Logger.debug("failed to delete file!");
				}
			}
			catch (Throwable e)
			{
				Logger.error("failed to delete file !", e);
			}
			callback.onFailure(errorCode);
		}
		else
			callback.onSuccess(result);
	}

	@Override
	public void onProgressUpdate(Double... progress)
	{
		// Only the first value is read, since downloadFile publishes a single fraction per call.
		double progressValue = progress[0];
		if (callback != null)
			callback.onProgress(progressValue);
	}
}
