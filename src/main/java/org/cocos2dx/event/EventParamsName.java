/*
 * String keys for event parameters: level, item name, count and price.
 */
package org.cocos2dx.event;

public class EventParamsName {
	public static final String EPN_Level = "level";
	public static final String EPN_ItemName = "itemName";
	public static final String EPN_Count = "count";
	public static final String EPN_Price = "price";
}
