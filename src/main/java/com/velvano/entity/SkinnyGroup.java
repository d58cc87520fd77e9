package com.velvano.entity;

import java.util.List;

/**
 * The light form of a Group: the member ids instead of the members.
 */
public class SkinnyGroup extends SkinnyEntity {
	protected String name;
	protected List<Long> memberIds;
	protected Boolean closed;

	public String getName() {
		return name;
	}

	public List<Long> getMemberIds() {
		return memberIds;
	}

	public Boolean getClosed() {
		return closed;
	}
}
