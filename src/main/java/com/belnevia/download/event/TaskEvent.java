/*
 * Holds an event name and an untyped payload, both set once at construction; subscribers switch on
 * the name and cast the payload.
 */
package com.belnevia.download.event;

public class TaskEvent{
	private Object data;
	private String name;

	public TaskEvent(String name,Object data) {
		this.data = data;
		this.name=name;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}
}
