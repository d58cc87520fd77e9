package com.velvano.entity;

/**
 * The light form of a User: id, names and the registered flag.
 */
public class SkinnyUser extends SkinnyEntity {
	protected String firstName;
	protected String lastName;
	protected Boolean registered;

	public SkinnyUser() {}

	public SkinnyUser(Long id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Boolean getRegistered() {
		return registered;
	}

	/**
	 * A full User with the fields this one holds.
	 */
	public User fatten() {
		return new User(this);
	}
}
