/*
 * Value type for one day's push window, passed as a list to PushManager.setPushTime, which checks
 * each entry with isValid, keeps the first per day and sends toJson output. Times are strings
 * turned into comparable longs through TimeUtil, and fromJson rebuilds an instance from the same
 * JSON keys.
 */
package com.iflytek.pushclient;

import com.iflytek.pushclient.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTimeSet {
	/** day: 0,1,2,3,4,5,6 */
	private int day;
	private String startTime, endTime;
	
	public PushTimeSet(int day, String startTime, String endTime) {
		this.day = day;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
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
	
	public boolean isValid(){
		// Day must be 0 to 6 inclusive and both times must pass TimeUtil.isValidTime; the order of
		// start and end is not checked.
		return (0 <= day) && (day <= 6) 
				&& TimeUtil.isValidTime(startTime) && TimeUtil.isValidTime(endTime) ;
	}
	
	public boolean isPushTime(String curTime){
		long startLong = TimeUtil.timeToLong(startTime);
		long endLong = TimeUtil.timeToLong(endTime);
		long curLong = TimeUtil.timeToLong(curTime);
		// Both ends are inclusive and there is no wrap over midnight, so a window with start after
		// end, such as "22:00" to "06:00", never matches.
		return (startLong <= curLong) && (curLong <= endLong);
	}
	
	public boolean isPushTime(long curTime){
		long startLong = TimeUtil.timeToLong(startTime);
		long endLong = TimeUtil.timeToLong(endTime);
		return (startLong <= curTime) && (curTime <= endLong);
	}
	
	public static PushTimeSet fromJson(JSONObject json){
		// Returns null for a null object or one without "day", and also when a field is missing or
		// has the wrong type, because the caught exception leaves pushTimeSet null.
		if(null != json && json.has("day")){
			PushTimeSet pushTimeSet  = null;
			try {
				int day = json.getInt("day");
				String startTime = json.getString("startTime");
				String endTime = json.getString("endTime");
				pushTimeSet = new PushTimeSet(day, startTime, endTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return pushTimeSet;
		}
		return null;
	}
	
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.putOpt("day", day);
			json.putOpt("startTime", startTime);
			json.putOpt("endTime", endTime);
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only if putOpt throws, so callers such as PushManager.setPushTime can get null
		// here.
		return null;
	}
}
