package com.velvano.entity;

/**
 * Answer of the internal test routes: a name and a result.
 */
public class TestEntity {
	protected String name;
	protected String result;

	public String getName() {
		return name;
	}

	public String getResult() {
		return result;
	}
}
