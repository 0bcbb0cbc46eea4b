/*
 * Value type for a daily silent period, built by PushManager.setSlientTime or setNoDisturbMode
 * from two time strings and sent as toJson output. The isSlientTime overloads convert times
 * through TimeUtil and handle periods that run over midnight; the no-argument form checks the
 * current time of day. fromJson rebuilds an instance from the same keys.
 */
package com.iflytek.pushclient;

import com.iflytek.pushclient.util.TimeUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SlientTimeSet {
	private String startTime, endTime;
	
	public SlientTimeSet(String startTime, String endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public String getStartTime() {
		return startTime;
	}
	
	public long getStartTimeLong(){
		return TimeUtil.timeToLong(startTime);
	}
	
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public String getEndTime() {
		return endTime;
	}
	
	public long getEndTimeLong(){
		return TimeUtil.timeToLong(endTime);
	}
	
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public boolean isValid() {
		// Only each time's format is checked; any order of start and end is accepted, since an
		// overnight period is legitimate here.
		return TimeUtil.isValidTime(startTime) && TimeUtil.isValidTime(endTime);
	}
	
	public boolean isSlientTime(String time){
		long startLong = TimeUtil.timeToLong(startTime);
		long endLong = TimeUtil.timeToLong(endTime);
		// With start "22:00" and end "07:00", start is after end, so "23:30" matches through the
		// first test and "06:00" through the second, while "12:00" matches neither. When start
		// equals end, only that exact time matches.
		long timeLong = TimeUtil.timeToLong(time);
		
		// A period whose start is after its end runs over midnight.
		return startLong <= endLong ? (startLong <= timeLong) && (timeLong <= endLong)
				: (startLong <= timeLong) || (timeLong <= endLong);
	}
	
	public boolean isSlientTime(long time){
		long startLong = TimeUtil.timeToLong(startTime);
		long endLong = TimeUtil.timeToLong(endTime);
		
		return startLong <= endLong ? (startLong <= time) && (time <= endLong)
				: (startLong <= time) || (time <= endLong);
	}
	
	public boolean isSlientTime() {
		// Uses the current time of day from the default Calendar and applies the same overnight
		// rule as the long overload.
		return isSlientTime(TimeUtil.getTimeOfDayMillis(Calendar.getInstance()));
	}
	
	public static SlientTimeSet fromJson(JSONObject json){
		// Returns null for a null object or one without "startTime", and also when "endTime" is
		// missing, because the caught exception leaves the result null.
		if(null != json && json.has("startTime")){
			SlientTimeSet slientTimeSet  = null;
			try {
				String startTime = json.getString("startTime");
				String endTime = json.getString("endTime");
				slientTimeSet = new SlientTimeSet(startTime, endTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return slientTimeSet;
		}
		return null;
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.putOpt("startTime", startTime);
			json.putOpt("endTime", endTime);
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached only if putOpt throws; PushManager.setSlientTime calls toString on this result
		// without a null check.
		return null;
	}
}
