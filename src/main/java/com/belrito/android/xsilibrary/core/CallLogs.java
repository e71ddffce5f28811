/*
 * Collects call log records into per-kind lists plus one list holding every record. Records are
 * filed when they are added, and only the full list is returned and sorted, newest first.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CallLogs {
	private ArrayList<CallLogRecord> receivedCalls;
	private ArrayList<CallLogRecord> placedCalls;
	private ArrayList<CallLogRecord> missedCalls;
	private ArrayList<CallLogRecord> otherCalls;
	private ArrayList<CallLogRecord> allCalls;
	
	public CallLogs() {
		receivedCalls = new ArrayList<CallLogRecord>();
		placedCalls = new ArrayList<CallLogRecord>();
		missedCalls = new ArrayList<CallLogRecord>();
		otherCalls = new ArrayList<CallLogRecord>();
		allCalls = new ArrayList<CallLogRecord>();
	}
	
	/**
	 * Checks received, then placed, then missed, so each record lands in at most one kind list. A
	 * placed call whose redirecting reason is "hunt-group", and any other type, goes only into the
	 * full list.
	 */
	public void addCallLog(CallLogRecord callLog) {
		if(callLog.isReceivedCall()) {
			receivedCalls.add(callLog);
		} else if(callLog.isPlacedCall() && !callLog.isHuntGroup()) {
			placedCalls.add(callLog);
		} else if(callLog.isMissedCall()) {
			missedCalls.add(callLog);
		}
		
		allCalls.add(callLog);
	}
	
	public ArrayList<CallLogRecord> getCallLogs() {
		return allCalls;
	}
	
	public void sortCallLogs() {
		// Delegates to CallLogRecord.compareTo, so the record with the most recent time ends up
		// first.
		Collections.sort(allCalls, new Comparator<CallLogRecord>() {
			@Override
			public int compare(CallLogRecord lhs, CallLogRecord rhs) {
				return lhs.compareTo(rhs);
			}
		});
	}
}
