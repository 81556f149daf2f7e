/*
 * String constants naming resource-loading begin, end and error events in two numbered sets; each
 * value equals its constant's name.
 */
package org.cocos2dx.event;

public class EventName {

	public static final String EN_LoadResBegin1 = "EN_LoadResBegin1";
	public static final String EN_LoadResEnd1 = "EN_LoadResEnd1";
	public static final String EN_LoadResError1 = "EN_LoadResError1";
	
	public static final String EN_LoadResBegin2 = "EN_LoadResBegin2";
	public static final String EN_LoadResEnd2 = "EN_LoadResEnd2";
	public static final String EN_LoadResError2 = "EN_LoadResError2";
	
}
