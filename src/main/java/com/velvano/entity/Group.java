package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A group conversation's group: name, owner, members and flags. notificationSetting is not in
 * the group JSON; the client fills it from account/group-notification-setting/, where null
 * means enabled.
 */
public class Group extends BaseEntity {
	protected String name;
	protected User owner;
	protected List<User> members = new ArrayList<User>();
	protected Boolean isPublic;
	protected Boolean closed;
	protected Integer memberCount;
	protected Boolean notificationSetting = true;

	public Group() {}

	/**
	 * Reads after the superclass state, in the order writeToParcel writes.
	 */
	public Group(Parcel in) {
		super(in);
		name = in.readString();
		members = in.createTypedArrayList(User.CREATOR);
		owner = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		isPublic = (Boolean) in.readValue(null);
		closed = (Boolean) in.readValue(null);
		memberCount = (Integer) in.readValue(null);
		notificationSetting = (Boolean) in.readValue(null);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(name);
		dest.writeTypedList(members);
		dest.writeParcelable(owner, flags);
		dest.writeValue(isPublic);
		dest.writeValue(closed);
		dest.writeValue(memberCount);
		dest.writeValue(notificationSetting);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<User> getMembers() {
		return members;
	}

	public User getOwner() {
		return owner;
	}

	public Boolean getIsPublic() {
		return isPublic;
	}

	public Boolean getClosed() {
		return closed;
	}

	public void setClosed(Boolean closed) {
		this.closed = closed;
	}

	public Integer getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(Integer memberCount) {
		this.memberCount = memberCount;
	}

	public Boolean getNotificationSetting() {
		return notificationSetting;
	}

	public void setNotificationSetting(Boolean notificationSetting) {
		this.notificationSetting = notificationSetting;
	}

	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		public Group createFromParcel(Parcel source) {
			return new Group(source);
		}

		public Group[] newArray(int size) {
			return new Group[size];
		}
	};
}
