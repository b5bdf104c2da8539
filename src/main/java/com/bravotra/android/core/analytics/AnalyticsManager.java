/*
 * Records analytics for the host app through a single shared instance and sends stored crash data
 * to a server later. startSession must run first: it fills the per-session metadata, inserts a
 * session row into LogDatabase and keeps that row's id. logEvent and reportCrash check the
 * settings read at session start, then hand the database write to an AsyncTask so it runs off the
 * calling thread. A Handler-posted flush runs about 4 seconds after it is scheduled and posts at
 * most one earlier session per pass. Each database access shown is bracketed by JsEngine.begin and
 * JsEngine.end.
 */
package com.bravotra.android.core.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravotra.android.core.AdvertisingIdHelper;
import com.bravotra.android.core.Logger;
import com.bravotra.android.core.javascriptengine.JsEngine;
import com.bravotra.android.core.network.HttpRequest;
import com.bravotra.android.core.network.ResponseCallback;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {
	private static AnalyticsManager instance = null;
	
	private Context context = null;
	/**
	 * Id of the current session's database row, used as the key for event and crash writes; it
	 * stays -1 if the insert in startSession fails.
	 */
	private long sessionRowId = -1;
	/**
	 * Non-null once a session has started; this is what logEvent and reportCrash check, and
	 * sendQueuedLogs uses it to skip the live session's row.
	 */
	private String sessionId = null;
	private String sessionStart = null;
	/**
	 * Whole hours from UTC, truncated by integer division: an offset of 19800000 ms (UTC+5:30)
	 * divided by 3600000 gives 5.
	 */
	private long timeZoneOffset = 0;
	private String packageName = null;
	private String appName = null;
	private String appVersion = null;
	private String sdkVersion = null;
	private String userAgent = null;
	private String platform = null;
	/**
	 * Holds the value passed to startSession under its key; buildEventRecord looks it up by event
	 * group and adds it as "InvH".
	 */
	private JSONObject customData = null;
	/**
	 * Snapshot of the stored report groups taken at session start; null means logEvent does no
	 * filtering. Later applyRemoteConfig calls do not refresh it.
	 */
	private Set<String> enabledAnalytics = null;
	private boolean crashReportEnabled = false;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the instance, so
	 * getInstance must first be called on a thread that has one.
	 */
	private Handler handler = new Handler();
	/**
	 * 0 means no flush is pending; any other value means flushTask is already posted, so
	 * scheduleFlush does not post it twice.
	 */
	private long flushDueTime = 0;
	private long lastFlushTime = 0;
	
	/**
	 * Runs on the Handler's thread. It clears flushDueTime before sending, so sendQueuedLogs can
	 * call scheduleFlush again and have it take effect.
	 */
	private Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			if (flushDueTime != 0) {
				handler.removeCallbacks(flushTask);
				flushDueTime = 0;
				sendQueuedLogs();
			}
		}
	};
	
	
	/**
	 * Scheduling here makes rows queued in an earlier run get sent about 4 seconds after the first
	 * getInstance call.
	 */
	private AnalyticsManager() {
		instance = this;
		scheduleFlush();
	}
	
	/**
	 * Every call stores value under key in customData. Only the first call sets up the session, so
	 * later calls cannot change the metadata.
	 */
	public void startSession(Context context, String value, String key) {
		if (context == null) {
			return;
		}
		this.context = context;
		Logger.logVerbose("SdkAnalytics", "dbg: ### start logging session ###");
		
		
		if (sessionId != null) {
			if (customData == null) {
				customData = new JSONObject();
			}
			
			try {
				customData.put(key, value);
			} catch (JSONException e) { }
		}
		
		if (sessionId == null) {
			Date time = new Date();
			SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
			String startTime = fmt.format(time);
			int offset = TimeZone.getDefault().getOffset(time.getTime()) / 3600000;
			
			String packageName = context.getPackageName();
			String appVersion = "";
			String appName = "";
			
			// If the package cannot be found, appVersion and appName both stay "".
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
				appVersion = pinfo.versionName;
				ApplicationInfo applicationInfo = context.getApplicationInfo();
				if (applicationInfo != null) {
					// Name order: string resource, then non-localized label, then
					// ApplicationInfo.name, else "".
					int stringId = applicationInfo.labelRes;
					if (stringId == 0) {
						if (applicationInfo.nonLocalizedLabel != null) {
							appName = applicationInfo.nonLocalizedLabel.toString();
						} else if (applicationInfo.name != null) {
							appName = applicationInfo.name;
						}
					} else {
						appName = context.getString(stringId);
					}
				}
			} catch (PackageManager.NameNotFoundException e) { }
			
			String userAgent = ActivityInitializer.getUserAgent(context);
			
			this.sessionId = UUID.randomUUID().toString();
			this.sessionStart = startTime;
			this.timeZoneOffset = offset;
			this.packageName = packageName;
			this.appName = appName;
			this.appVersion = appVersion;
			this.sdkVersion = "Core_4.0.8";
			this.userAgent = userAgent;
			this.platform = "Android";
			this.customData = new JSONObject();
			try {
				customData.put(key, value);
			} catch (JSONException e) { }
			this.enabledAnalytics = AdvertisingIdHelper.getInstance(context).getReportEventGroups(context);
			this.crashReportEnabled = AdvertisingIdHelper.getInstance(context).isReportCrashEvents(context);
			
			
			// The session row is written at start, so events and crashes later attach to it
			// through sessionRowId.
			JsEngine.begin();
				LogDatabase db = new LogDatabase(context);
				SessionData logData = buildSessionData(context);
				logData.normalize();
				
				try {
					db.open();
					this.sessionRowId = db.insertSession(logData);
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			JsEngine.end();
		}
	}
	
	private void deleteLogRow(long rowId) {
		JsEngine.begin();
			LogDatabase db = new LogDatabase(context);
			try {
				db.open();
				db.deleteEntry(rowId);
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		JsEngine.end();
	}
	
	
	/**
	 * Persists remote settings; the current session keeps its own snapshot. Example:
	 * {"analytics":{"ads":"YES","video":"NO"}} with stored groups {video} gives {ads}, which is
	 * saved because something changed. If the JSON is malformed, nothing is applied, but a failure
	 * after the analytics block leaves the saved groups in place.
	 */
	public void applyRemoteConfig(Context context, String remoteConfig) {
		if (context == null) {
			return;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(remoteConfig);
			
			if (jsonObject.has("analytics")) {
				JSONObject analytics = jsonObject.getJSONObject("analytics");
				
				if (analytics != null) {
					Logger.logVerbose("SdkAnalytics", "dbg: ### analytics: " + analytics.toString());
					Set<String> eventGroups = AdvertisingIdHelper.getInstance(context).getReportEventGroups(context);
					boolean updated = false;
					
					Iterator<String> keys = analytics.keys();
					String key = null;
					String val = null;
					
					while (keys.hasNext()) {
						key = keys.next();
						
						try {
							val = analytics.getString(key);
							
							if (val != null) {
								// "YES" (any case) enables a group; every other string disables
								// it. Keys already in the wanted state do not set updated.
								if (val.equalsIgnoreCase("YES")) {
									if (eventGroups.contains(key)) {
										continue; // next key
									}
									
									eventGroups.add(key);
									updated = true;
								} else {
									if (eventGroups.contains(key) == false) {
										continue; // next key
									}
									
									eventGroups.remove(key);
									updated = true;
								}
							}
						} catch (JSONException e) { }
					}
					
					if (updated) {
						AdvertisingIdHelper.getInstance(context).setReportEventGroups(context, eventGroups);
					}
				}
			}
			
			if (jsonObject.has("crashReport")) {
				String val = jsonObject.getString("crashReport");
				if (val != null) {
					Logger.logVerbose("SdkAnalytics", "dbg: ### crashReport: " + val);
					
					// Any value other than "YES" turns crash reporting off.
					boolean crashReport = val.equalsIgnoreCase("YES");
					AdvertisingIdHelper.getInstance(context).setReportCrashEvents(context, crashReport);
				}
			}
			
			// DMP defaults to on and only "NO" turns it off. The setting is written on every call,
			// so a config without the key turns it back on.
			boolean dmpReportEnabled = true;
			if (jsonObject.has("DMP")) {
				String val = jsonObject.getString("DMP");
				if (val != null) {
					Logger.logVerbose("SdkAnalytics", "dbg: ### DMP: " + val);
					
					dmpReportEnabled = !(val.equalsIgnoreCase("NO"));
				}
			}
			AdvertisingIdHelper.getInstance(context).setReportDmpEvents(context, dmpReportEnabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * location is expected in the form returned by getCallerLocation. The timestamp is taken here,
	 * on the calling thread, so it reflects call time rather than when the task runs.
	 */
	public void logEvent(String event, String group, String location) {
		if (sessionId == null) {
			Logger.logVerbose("SdkAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
			return;
		}
		
		if (context == null) {
			return;
		}
		
		if (enabledAnalytics != null && enabledAnalytics.contains(group) == false) {
			Logger.logVerbose("SdkAnalytics", "dbg: ### analytics '" + group + "' is OFF ###");
			return;
		}
		
		Date eventTime = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
		String eventTimeString = fmt.format(eventTime);
		
		EventReportTask task = new EventReportTask();
		task.eventName = event;
		task.eventGroup = group;
		task.callerLocation = location;
		task.eventTime = eventTimeString;
		
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
		// is used to run them in parallel.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
		} else {
			task.execute(event);
		}
	}

	/**
	 * Takes the fourth frame of the current thread's stack and wraps it as " at <frame> ", the
	 * shape buildEventRecord parses.
	 */
	public static String getCallerLocation() {
		StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
		
		return " at " + caller + " ";
	}
	
	public void reportCrash(JSONObject crashReport) {
		if (sessionId == null) {
			Logger.logVerbose("SdkAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
			return;
		}
		
		if (context == null) {
			return;
		}
		
		// Uses the crash setting read at session start, not the value applyRemoteConfig may have
		// saved since.
		if (crashReportEnabled == false) {
			Logger.logVerbose("SdkAnalytics", "dbg: ### analytics 'report crash' is OFF ###");
			return;
		}
		
		Date eventTime = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
		String eventTimeString = fmt.format(eventTime);
		
		CrashReportTask task = new CrashReportTask();
		task.crashData = crashReport;
		task.crashTime = eventTimeString;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, crashReport);
		} else {
			task.execute(crashReport);
		}
	}
	
	private SessionData buildSessionData(Context context) {
		SessionData data = new SessionData();
		
		data.sessionId = sessionId;
		data.sessionStart = sessionStart;
		data.timeZoneOffset = timeZoneOffset;
		data.packageName = packageName;
		data.appName = appName;
		data.appVersion = appVersion;
		data.sdkVersion = sdkVersion;
		data.userAgent = userAgent;
		data.platform = platform;
		
		return data;
	}

	
	/**
	 * The first call creates the instance, which also schedules the first flush.
	 */
	public static AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		
		return instance;
	}
	
	
	/**
	 * The caller fills the public fields before execute; the event name passed as a parameter is
	 * not read by buildEventRecord.
	 */
	private class EventReportTask extends AsyncTask<String, Void, JSONObject> {
		public String eventName = null;
		public String eventGroup = null;
		public String callerLocation = null;
		public String eventTime = null;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			return buildEventRecord(params);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			onEventRecorded(result);
		}
		
		protected void onEventRecorded(JSONObject result) {}
		
		/**
		 * Splits a frame string. Example: " at com.x.Foo.bar(Foo.java:42) " gives Module
		 * "com.x.Foo.bar", File "Foo.java", Line "42". Without a colon, as in "(Native Method)",
		 * File stays null and Line is the whole text in the parentheses.
		 */
		protected JSONObject buildEventRecord(String... params) {
			String fileName = null;
			String className = null;
			String lineNumber = null;
			
			int pos1 = callerLocation.indexOf("(");
			int pos2 = callerLocation.indexOf(")");
			
			if (pos1 != -1 && pos2 != -1 && pos2 > pos1) {
				if (callerLocation.startsWith(" at ")) {
					className = callerLocation.substring(4, pos1);
				} else {
					className = callerLocation.substring(0, pos1);
				}
				String location = callerLocation.substring(pos1 + 1, pos2);
				lineNumber = location;
				int pos3 = location.indexOf(":");
				if (pos3 != -1) {
					fileName = location.substring(0, pos3);
					lineNumber = location.substring(pos3 + 1);
				}
			}
			
			try {
				JSONObject data = new JSONObject();
				data.put("Time", this.eventTime);
				// org.json's put with a null value removes the key, so File, Module and Line are
				// absent when the location did not parse.
				data.put("File", fileName);
				data.put("Module", className);
				data.put("Line", lineNumber);
				data.put("Event", this.eventName);
				data.put("group", this.eventGroup);
				
				if (customData != null) {
					String custData = null;
					
					try {
						// A group with no custom data throws JSONException, which is caught, so
						// the record simply has no "InvH".
						custData = customData.getString(this.eventGroup);
						if (custData != null) {
							data.put("InvH", custData);
						}
					} catch (JSONException e) { }
				}
				Logger.logVerbose("SdkAnalytics", "dbg: ### addEvent: " + data.toString());
				
				
				JsEngine.begin();
					LogDatabase db = new LogDatabase(context);
					
					try {
						db.open();
						db.insertEvent(sessionRowId, data);
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				JsEngine.end();
				
				return data;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * The caller sets crashData and crashTime before execute; the parameters passed to execute are
	 * not read.
	 */
	private class CrashReportTask extends AsyncTask<JSONObject, Void, JSONObject> {
		public JSONObject crashData = null;
		public String crashTime = null;
		
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			return buildCrashReport(params);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			onCrashReported(result);
		}
		
		protected void onCrashReported(JSONObject result) {}
		
		protected JSONObject buildCrashReport(JSONObject... params) {
			try {
				// cause, error_message and stack must all be present; if any is missing the
				// JSONException returns null and nothing is stored. error_message is read only to
				// require it.
				String cause = crashData.getString("cause");
				crashData.getString("error_message");
				JSONArray stack = crashData.getJSONArray("stack");
				
				JSONObject object = new JSONObject();
				object.put("Time", this.crashTime);
				object.put("Reason", cause);
				object.put("Stack", stack.toString());
				
				
				JsEngine.begin();
					LogDatabase db = new LogDatabase(context);
					
					try {
						db.open();
						// The crash is attached to the live session's row. That row is sent only
						// in a later run, once it is no longer the current session.
						db.updateCrash(sessionRowId, object);
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				JsEngine.end();
				
				return object;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	
	
	/**
	 * Scans pending rows, skips the current session and handles the first other one. It deletes
	 * that row if it has no crashes; otherwise it posts the session metadata and crashes. The logs
	 * column is read but not put in the payload.
	 */
	private void sendQueuedLogs() {
		Logger.logVerbose("SdkAnalytics", "dbg: ### send queued data to server... ###");
		
		final long rowId;
		long tempId = -1;
		JSONObject jsonObject = null;
		
		
		
		JsEngine.begin();
			LogDatabase db = new LogDatabase(context);
			Cursor cursor = null;
			
			try {
				db.open();
				cursor = db.queryPending();
			} catch (Exception e) {
				e.printStackTrace();
				cursor = null;
			}
			
			if (cursor != null) {
				// getCount is checked first, so an empty result never reaches the loop.
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					boolean stop = false;
					
					do {
						SessionData logData = readSessionData(cursor);
						
						if (logData != null) {
							// only sessions other than the current one are handled
							if (sessionId == null || logData.sessionId.equalsIgnoreCase(sessionId) == false) {
								// Only one finished session is handled per pass. The rescheduled
								// flush picks up the next one about 4 seconds later, after the
								// server has answered when a session is posted.
								stop = true;
								// The comparison is on the stored text, so only an exact "[]"
								// counts as having no crashes.
								if (logData.crashes.equalsIgnoreCase("[]")) {
									Logger.logVerbose("SdkAnalytics", "dbg: ###");
									Logger.logVerbose("SdkAnalytics", "dbg: ### Report queue was empty, so not sent to server... ###");
									Logger.logVerbose("SdkAnalytics", "dbg: ###");
									db.deleteEntry(logData.rowId);
								} else {
									tempId = logData.rowId;
									jsonObject = new JSONObject();
									JSONObject errors = new JSONObject();
									
									try {
										errors.put("AppVer", logData.appVersion);
										errors.put("UA", logData.userAgent);
										errors.put("UTC", logData.timeZoneOffset);
										errors.put("SdkVersion", logData.sdkVersion);
										errors.put("AppID", logData.packageName);
										errors.put("AppName", logData.appName);
										errors.put("GUID", logData.sessionId);
										errors.put("Platform", logData.platform);
										errors.put("Crash", logData.crashes);
										
										jsonObject.put("error", errors);
										
										Logger.logVerbose("SdkAnalytics", "dbg: ###");
										Logger.logVerbose("SdkAnalytics", "dbg: ### Send: " + jsonObject.toString());
									} catch (JSONException e) {
										cursor.close();
										cursor = null;
									} catch (Exception e) {
										cursor.close();
										cursor = null;
									}
								}
							}
						}
					} while (stop == false && cursor.moveToNext());
					
					
					// After an empty row is deleted, this reschedules to look at the next row. If
					// only the current session is queued, stop stays false and no further flush is
					// scheduled.
					if (stop && jsonObject == null) {
						scheduleFlush();
					}
				}
				
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// Closed even when open or the query failed, before the network request starts.
			db.close();
		JsEngine.end();
		
		
		
		if (jsonObject != null) {
			
			HttpRequest req = new HttpRequest("https://sdk.example/api/logs/errors/native");
			
			// The length counts UTF-8 bytes, not characters: "é" adds 2.
			req.addHeader("Content-Length", String.valueOf(jsonObject.toString().getBytes(Charset.forName("UTF-8")).length));
			req.addHeader("Content-Type", "application/json");
			
			req.setJsonBody(jsonObject);
			
			// A final copy is needed because the anonymous callback can only capture final locals.
			rowId = tempId;
			req.post(new ResponseCallback() {
				@Override
				public void onResponse(int responseCode, Object content, Map<String, List<String>> headerFields) {
				    Logger.logVerbose("SdkAnalytics", "dbg: ### Log sent to server... " + responseCode);
				    Logger.logVerbose("SdkAnalytics", "dbg: ###");
					// The row is removed after any server response, whatever the status code. On a
					// network error it stays queued and is picked up again by the next start.
					deleteLogRow(rowId);
					scheduleFlush();
				}
				
				@Override
				public void onError(Exception exception) {
				    Logger.logVerbose("SdkAnalytics", "dbg: ### Error sending log to server: " + exception.getMessage());
				    Logger.logVerbose("SdkAnalytics", "dbg: ###");
				}
			});
		}
	}
	
	/**
	 * Maps one cursor row, including its _id, into a SessionData. It is normalized the same way as
	 * the session data startSession writes.
	 */
	private SessionData readSessionData(Cursor cursor) {
		SessionData logData = new SessionData();
		
		logData.sessionId = cursor.getString(cursor.getColumnIndex("report_session_GUID"));
		logData.sessionStart = cursor.getString(cursor.getColumnIndex("report_session_START_TIME"));
		logData.timeZoneOffset = cursor.getLong(cursor.getColumnIndex("report_session_UTC"));
		logData.packageName = cursor.getString(cursor.getColumnIndex("report_session_APP_ID"));
		logData.appName = cursor.getString(cursor.getColumnIndex("report_session_APP_NAME"));
		logData.appVersion = cursor.getString(cursor.getColumnIndex("report_session_APP_VER"));
		logData.sdkVersion = cursor.getString(cursor.getColumnIndex("report_session_SDK_VER"));
		logData.userAgent = cursor.getString(cursor.getColumnIndex("report_session_UA"));
		logData.platform = cursor.getString(cursor.getColumnIndex("report_session_PLATFORM"));
		logData.logs = cursor.getString(cursor.getColumnIndex("logs_array"));
		logData.crashes = cursor.getString(cursor.getColumnIndex("crashes_array"));
		
		logData.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		
		logData.normalize();
		
		return logData;
	}
	
	/**
	 * Example: a call at time t posts the task for t+4s. A second call at t+1s is ignored because
	 * flushDueTime is nonzero, and the task clears it when it runs.
	 */
	private void scheduleFlush() {
		if (this.flushDueTime == 0) {
			this.flushDueTime = System.currentTimeMillis();
			handler.removeCallbacks(flushTask);
			handler.postDelayed(flushTask, 4000L);
		}
	}
}
