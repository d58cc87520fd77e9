package com.velvano.entity;

/**
 * Pairs a contact with flags that record which sources it was matched on.
 */
public class SkinnyConnection 
{
    private SkinnyUser contact;
    /**
     * Boxed flags start as false, so a getter returns null only after null is passed to its
     * setter.
     */
    private Boolean matchedOnAddressBook = false;//boolean false
    private  Boolean matchedOnFacebook= false;//boolean false
    private  Boolean matchedOnTwitter= false;//boolean false
    /**
     * @return the matchedOnAddressBook
     */
    public Boolean getMatchedOnAddressBook() {
        return matchedOnAddressBook;
    }
    /**
     * @param matchedOnAddressBook the matchedOnAddressBook to set
     */
    public void setMatchedOnAddressBook(Boolean matchedOnAddressBook) {
        this.matchedOnAddressBook = matchedOnAddressBook;
    }
    /**
     * @return the matchedOnFacebook
     */
    public Boolean getMatchedOnFacebook() {
        return matchedOnFacebook;
    }
    /**
     * @param matchedOnFacebook the matchedOnFacebook to set
     */
    public void setMatchedOnFacebook(Boolean matchedOnFacebook) {
        this.matchedOnFacebook = matchedOnFacebook;
    }
    /**
     * @return the matchedOnTwitter
     */
    public Boolean getMatchedOnTwitter() {
        return matchedOnTwitter;
    }
    /**
     * @param matchedOnTwitter the matchedOnTwitter to set
     */
    public void setMatchedOnTwitter(Boolean matchedOnTwitter) {
        this.matchedOnTwitter = matchedOnTwitter;
    }
    /**
     * @return the contact
     */
    public SkinnyUser getContact() {
        return contact;
    }
    /**
     * @param contact the contact to set
     */
    public void setContact(SkinnyUser contact) {
        this.contact = contact;
    }
    
}
