/*
 * Holds one user of the app as a Parcelable entity and builds it from several sources: a blank
 * placeholder, a reduced SkinnyUser, a numeric id string, an address-book Contact, a twitter4j
 * user with its OAuth pair, or a FacebookUser. The Parcel constructor and writeToParcel form one
 * protocol. After BaseEntity's own part, both must handle the same fields in the same order.
 * Identity for equals and checkValid rests on getId(), with -1 marking a user that has no id yet,
 * and the Twitter and Facebook ids use their own -1 markers. getDisplayedName feeds toString, and
 * toJSON copies a few fields into a JSONObject.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvano.Location;
import com.velvano.android.TapVoxApplication;
import com.velvano.annotations.APIPath;
import com.velvano.facebook.FacebookUser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

@APIPath("/user")
public class User extends BaseEntity implements Parcelable {
    
    /**
     * Lets Android rebuild a User, or an array for them, from a parcel by handing the parcel to
     * the protected Parcel constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }
        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    
    /**
     * Markers of -1 for an id that is not known. getTwitterId and getFacebookId return the
     * matching marker in place of null, and checkValid tests the id against InvalidHalloId.
     */
    public static final Long InvalidHalloId = -1L;
    public static final Long InvalidFacebookId = -1L;
    public static final Long InvalidTwitterId = -1L;
    
    private String firstName, middleName, lastName, userName, biography, facebookAccessToken, twitterOAuthToken, twitterOAuthTokenSecret, twitterScreenName;
    private Date dateOfBirth;
    private Location location;

    private Long twitterId, facebookId;
    private PhoneNumber phoneNumber;
    private EmailAddress email;
    private UserStats statistics;
    private SubscriptionStatus subscriptionStatus;
    private ConnectionRequestMode connectionRequestMode;
    private ConnectionStatus connectionStatus;
    /**
     * Only completedOnboarding starts as false; the other flags stay null until set. The Parcel
     * constructor can still put null into completedOnboarding if null was written.
     */
    private Boolean completedOnboarding = false, facebookSharingEnabled, twitterSharingEnabled, registered, verified;
    
    /**
     * addNotificationSetting keeps at most one setting per type here; the set stays null until the
     * first add or set.
     */
    private Set<UserNotificationSetting> notificationSettings;
    
    
    // Picture file URLs
    private URL pictureFileUrl, pictureCDNUrl;
    
    /**
     * A blank user: all three ids start at their -1 markers, so checkValid returns false until a
     * real id is set.
     */
    public User() {
        super();
        twitterId = InvalidTwitterId;
        facebookId = InvalidFacebookId;
        setId(InvalidHalloId);
    }
    
    /**
     * Copies only the id, first and last name, and the registered flag. The social ids stay null,
     * which the getters report as -1.
     */
    public User(SkinnyUser sku) {
        super();
        this.setId(sku.getId());
        this.setFirstName(sku.getFirstName());
        this.setLastName(sku.getLastName());
        this.setRegistered(sku.getRegistered());
    }
    
    /**
     * uid must be a decimal long. Long.parseLong throws NumberFormatException for anything else,
     * including null.
     */
    public User(String uid) {
        super();
        setId(Long.parseLong(uid));
    }
    
    /**
     * Trims the contact name and splits it on single spaces. The first token becomes firstName,
     * the last token becomes lastName, and any tokens in between are dropped. For example "Ann
     * Marie Lee" gives Ann and Lee, while "Cher" gives Cher and an empty last name.
     */
    public User(Contact contact) {
        super();
        String[] names = contact.getName().trim().split(" ");
        this.firstName = names[0];
        this.lastName = names.length > 1 ? names[names.length-1] : "";
        this.phoneNumber = contact.getPhoneNumber();
        this.email = contact.getEmail();
    }
    
    /**
     * Create a new User instance from a Twitter User
     * @param twit The Twitter User
     * @param twitToken The Twitter OAuth Token
     * @param twitTokenSecret The Twitter OAuth Token Secret
     */
    public User(twitter4j.User twit, String twitToken, String twitTokenSecret) {
        super();
        // Uses the same name split as the Contact constructor; the screen name fills both userName
        // and twitterScreenName.
        String[] names = twit.getName().trim().split(" ");
        this.firstName = names[0];
        this.lastName = names.length > 1 ? names[names.length-1] : "";
        this.userName = twit.getScreenName();
        this.twitterOAuthToken = twitToken;
        this.twitterOAuthTokenSecret = twitTokenSecret;
        this.twitterId = twit.getId();
        this.twitterScreenName = twit.getScreenName();
    }
    
    public User(FacebookUser fb) {
    	super();
    	this.firstName = fb.getFirstName();
    	this.lastName = fb.getLastName();
    	// Wraps the Facebook email even when it is null, so email is never null for users built
    	// here.
    	this.email = new EmailAddress(fb.getEmail());
    	this.facebookId = fb.getId();
    	this.userName = fb.getUserName();
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one method needs
     * the same change in the other, or every later field is read from the wrong position.
     */
    protected User(Parcel in) {
        super(in);
        firstName = in.readString();
        middleName = in.readString();
        lastName = in.readString();
        userName = in.readString();
        // The birth date travels as epoch milliseconds inside a nullable Long, so a missing date
        // reads back as null rather than as a Date.
        Long dateSinceEpoch = (Long) in.readValue(TapVoxApplication.getInstance().getClassLoader());
        if (dateSinceEpoch != null)
        {
            dateOfBirth = new Date(dateSinceEpoch);
        }
        location = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
        
        // URLs travel as strings. A string that does not parse as a URL ends the read with an
        // InternalError rather than leaving the field null.
        String pictureFileUrlString = (String) in.readValue(TapVoxApplication.getInstance().getClassLoader());
        if (pictureFileUrlString != null)
        {
            try {
                pictureFileUrl = new URL(pictureFileUrlString);
            } catch (MalformedURLException e) {
                throw new InternalError();
            }
        }

        twitterOAuthToken = in.readString();
        twitterOAuthTokenSecret = in.readString();
        
        twitterScreenName = in.readString();
        
        twitterId = (Long) in.readValue(TapVoxApplication.getInstance().getClassLoader());
        facebookId = (Long) in.readValue(TapVoxApplication.getInstance().getClassLoader());
        
        facebookAccessToken = in.readString();
        biography = in.readString();
        
        String pictureCDNUrlString = (String) in.readValue(TapVoxApplication.getInstance().getClassLoader());
        if (pictureCDNUrlString != null)
        {
            try {
                pictureCDNUrl = new URL(pictureCDNUrlString);
            } catch (MalformedURLException e) {
                throw new InternalError();
            }
        }
        
        email = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
        phoneNumber = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
        statistics = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
        subscriptionStatus = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
        connectionRequestMode = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
        connectionStatus = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
        // notificationSettings and the two sharing flags are not part of the parcel, so a rebuilt
        // User has them null.
        completedOnboarding = (Boolean) in.readValue(null);
        registered = (Boolean) in.readValue(TapVoxApplication.getInstance().getClassLoader());
        verified = (Boolean) in.readValue(TapVoxApplication.getInstance().getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base entity's fields go first, matching super(in) at the start of the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(lastName);
        dest.writeString(userName);
        // writeValue keeps null distinct from a real value, which writeLong cannot do; the reader
        // relies on that to restore a null date.
        if (dateOfBirth != null)
        {
            dest.writeValue(dateOfBirth.getTime());
        }
        else
        {
            dest.writeValue(null);
        }
        dest.writeParcelable(location, flags);
        if (pictureFileUrl != null)
        {
            dest.writeValue(pictureFileUrl.toString());
        }
        else
        {
            dest.writeValue(null);
        }
        dest.writeString(twitterOAuthToken);
        dest.writeString(twitterOAuthTokenSecret);
        
        dest.writeString(twitterScreenName);
        
        // Both ids are written as stored, so a null field stays null after the round trip, and the
        // getters still report -1 for it.
        dest.writeValue(twitterId);
        dest.writeValue(facebookId);
        
        dest.writeString(facebookAccessToken);
        dest.writeString(biography);
        
        if (pictureCDNUrl != null)
        {
            dest.writeValue(pictureCDNUrl.toString());
        }
        else
        {
            dest.writeValue(null);
        }
        
        dest.writeParcelable(email, flags);
        dest.writeParcelable(phoneNumber, flags);
        dest.writeParcelable(statistics, flags);
        dest.writeParcelable(subscriptionStatus, flags);
        dest.writeParcelable(connectionRequestMode, flags);
        dest.writeParcelable(connectionStatus, flags);
        
        dest.writeValue(completedOnboarding);
        dest.writeValue(registered);
        dest.writeValue(verified);
    }
    
    public Boolean getCompletedOnboarding() {
        return completedOnboarding;
    }
    
    public void setCompletedOnboarding(Boolean completedOnboarding) {
        this.completedOnboarding = completedOnboarding;
    }
    
    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }
    
    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
    
    public ConnectionRequestMode getConnectionRequestMode() {
        return connectionRequestMode;
    }
    
    public SubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }
    
    public void setConnectionRequestMode(ConnectionRequestMode connectionRequestMode) {
        this.connectionRequestMode = connectionRequestMode;
    }
    
    public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }
    
    public UserStats getStatistics() {
        return statistics;
    }
    
    public void setStatistics(UserStats statistics) {
        this.statistics = statistics;
    }
    
    public String getFirstName() {
        return firstName;
    }
    
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    
    public String getMiddleName() {
        return middleName;
    }
    
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }
    
    public String getLastName() {
        return lastName;
    }
    
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public Date getDateOfBirth() {
        return dateOfBirth;
    }
    
    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }
    
    public String getBiography() {
        return biography;
    }
    
    public void setBiography(String biography) {
        this.biography = biography;
    }
    
    public void setLocation(Location location) {
        this.location = location;
    }
    
    public Location getLocation() {
        return this.location;
    }

    public URL getPictureFileUrl() {
        return pictureFileUrl;
    }

    public void setPictureFileUrl(URL pictureFileUrl) {
        this.pictureFileUrl = pictureFileUrl;
    }
    
    public void setTwitterId(Long twitterId) {
        this.twitterId = twitterId;
    }
    
    public void setTwitterOAuthToken(String twitterOAuthToken) {
        this.twitterOAuthToken = twitterOAuthToken;
    }
    
    /**
     * Maps a null id to InvalidTwitterId, so callers see -1 whether the id was never set or was
     * set to null.
     */
    public Long getTwitterId() {
        return twitterId == null ? InvalidTwitterId : twitterId;
    }
    
    public String getTwitterOAuthToken() {
        return twitterOAuthToken;
    }
    
    public Long getFacebookId() {
        return facebookId == null ? InvalidFacebookId : facebookId;
    }

    public void setFacebookId(Long facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterOAuthTokenSecret() {
        return twitterOAuthTokenSecret;
    }
    
    public String getTwitterScreenName() {
        return twitterScreenName;
    }
    
    public void setTwitterOAuthTokenSecret(String twitterOAuthTokenSecret) {
        this.twitterOAuthTokenSecret = twitterOAuthTokenSecret;
    }
    
    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof User)
        {
            if (this == o)
            {
                return true;
            }
            else
            {
                User u = (User) o;
                // Two users are equal when their ids are equal, so two distinct users that both
                // still hold InvalidHalloId compare equal.
                if (this.getId().equals(u.getId()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    @Override
    public String toString()
    {
        // For first name Ann, last name Lee and id 42 this yields {Ann Lee, 42}.
        return "{" + getDisplayedName() + ", " + this.getId() + "}";
    }
    
    /**
     * Replaces the single stored number, the same as setPhoneNumber; no list of numbers is kept.
     */
    public void addPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    public EmailAddress getEmail() {
        return email;
    }
    
    public void setEmail(EmailAddress email) {
        this.email = email;
    }
    
    /**
     * Replaces the single stored address, the same as setEmail.
     */
    public void addEmailAddress(EmailAddress emailAddress) {
        this.email = emailAddress;
    }
    
    public String getDisplayedName() {
        // Joins the first, middle and last names with one space and skips null or empty parts. For
        // example Ann, null, Lee gives "Ann Lee", and all three empty gives an empty string.
        List<String> names = new ArrayList<String>(3);
        if (!TextUtils.isEmpty(firstName)) {
            names.add(firstName);
        }
        if (!TextUtils.isEmpty(middleName)) {
            names.add(middleName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            names.add(lastName);
        }
        return TextUtils.join(" ", names);
    }
    
    /**
     * Puts the id, first and last name, unformatted phone number and email address into a
     * JSONObject, each only when present. The middle name, username and social fields are not
     * included.
     */
    public JSONObject toJSON() {
        JSONObject user;
        try {
            user = new JSONObject();
            if (this.getId() != InvalidHalloId)
                user.put("id", this.getId());
            if (this.getFirstName() != null)
                user.put("firstName", this.getFirstName());
            if (this.getLastName() != null)
                user.put("lastName", this.getLastName());
            if (this.getPhoneNumber() != null)
                user.put("phoneNumber", this.getPhoneNumber().getUnformatted());
            if (this.getEmail() != null)
                user.put("email", this.getEmail().getAddress());
        } catch (Exception e) {
            // Any exception while building throws away the partial object and the method returns
            // null, so callers must check for null.
            user = null;
        }
        return user;
    }
    
    public URL getPictureCDNUrl() {
        return pictureCDNUrl;
    }

    public void setPictureCDNUrl(URL pictureCDNUrl) {
        this.pictureCDNUrl = pictureCDNUrl;
    }
    
    public Boolean getFacebookSharingEnabled() {
        return facebookSharingEnabled;
    }
    public void setFacebookSharingEnabled(Boolean facebookSharingEnabled) {
        this.facebookSharingEnabled = facebookSharingEnabled;
    }
    public Boolean getTwitterSharingEnabled() {
        return twitterSharingEnabled;
    }
    public void setTwitterSharingEnabled(Boolean twitterSharingEnabled) {
        this.twitterSharingEnabled = twitterSharingEnabled;
    }
    public Set<UserNotificationSetting> getNotificationSettings() {
        return notificationSettings;
    }
    
    public void setNotificationSettings(Set<UserNotificationSetting> notificationSettings) {
        this.notificationSettings = notificationSettings;
    }
    
    /**
     * Ignores null and creates the set on first use. Settings count as duplicates when their types
     * match. So adding (NEW_LIKES, false) after (NEW_LIKES, true) keeps the first one and its
     * enabled value.
     */
    public void addNotificationSetting(UserNotificationSetting notificationSetting) {
        if (notificationSetting == null)
            return;
        
        if (this.notificationSettings == null)
            this.notificationSettings = new HashSet<UserNotificationSetting>();
        
        boolean contains = false;
        for (UserNotificationSetting setting : this.notificationSettings){
            if (notificationSetting.equals(setting)){
                contains = true;
                break;
            }
        }
        
        if (contains == false){
            this.notificationSettings.add(notificationSetting);
        }
    }
    public Boolean getVerified() {
        return verified;
    }
    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

	public Boolean getRegistered() {
		return registered;
	}

	public void setRegistered(Boolean registered) {
		this.registered = registered;
	}

	/**
	 * True for any id other than -1. It compares with equals, so another Long instance holding -1
	 * is still treated as invalid.
	 */
	public boolean checkValid() {
		return !getId().equals(InvalidHalloId);
	}

}
