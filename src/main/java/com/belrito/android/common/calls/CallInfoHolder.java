/*
 * Keeps calls both in a map keyed by call id, for lookup, and in a list in the order added;
 * addCall and removeCall change both together.
 */
package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;

public class CallInfoHolder {
	private HashMap<Integer, Call> callsMap;
	private ArrayList<Call> callsList;
	
	public CallInfoHolder() {
		callsMap = new HashMap<Integer, Call>();
		callsList = new ArrayList<Call>();
	}
	
	public void addCall(Call call) {
		int id = call.getId();
		// A repeated id replaces the map entry, but the list then holds both calls.
		callsMap.put(id, call);
		callsList.add(call);
	}
	
	public Call getCall(int aCallId) {
		return callsMap.get(aCallId);
	}
	
	public ArrayList<Call> getCallsList() {
		return callsList;
	}
	
	public HashMap<Integer, Call> getCallsMap() {
		return callsMap;
	}
	
	public void removeCall(int id) {
		Call call = callsMap.get(id);
		callsMap.remove(id);
		callsList.remove(call);
	}
}
