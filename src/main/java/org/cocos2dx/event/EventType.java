/*
 * String constants for event categories, each value equal to its constant's name; the trailing
 * comments give each category's meaning.
 */
package org.cocos2dx.event;

public class EventType {

	public static final String ET_Level = "ET_Level";					//等级监测
	public static final String ET_Recharge = "ET_Recharge";				//充值以及相关的标记监测
	public static final String ET_RechargeCount = "ET_RechargeCount";	//充值累计
	public static final String ET_LoadRes = "ET_LoadRes";				//资源加载使用时间
	public static final String ET_Other = "ET_Other";					//其他打点
}
