/*
 * Holds contact strings filled by one of two constructors. Each constructor sets its own subset of
 * fields and leaves the rest null. Callers must read only the getters that match the constructor
 * used. Only hasError can change after construction, through its setter.
 */
package com.evrelor;

public class ContactData {
	private String name; 
	private String secondaryContactNumber; 
	private String secondaryEmail;
	private String image;
	private String contactID; 
	private String contactNumber; 
	private String contactEmail;
	private String isInvitedOn;
	private String isOnPersonalNetwork;
	private String userContactId;
	private String isRecommendedContactName; 
	private String hasError;
	
	/**
	 * Fills the invite and network state strings and hasError. contactID, contactEmail and the
	 * secondary fields stay null.
	 */
	public ContactData(String name, String contactNumber, String isInvitedOn, String isOnPersonalNetwork, String userContactId, String isRecommendedContactName,String hasError){
		this.name = name;
		this.contactNumber = contactNumber;
		this.isInvitedOn = isInvitedOn;
		this.isOnPersonalNetwork = isOnPersonalNetwork;
		this.userContactId = userContactId;
		this.isRecommendedContactName = isRecommendedContactName;
		this.hasError = hasError;
	}
	/**
	 * Fills the identifier, primary and secondary number and email. The invite, network and error
	 * fields stay null.
	 */
	public ContactData(String name, String contactID, String contactNumber, String contactEmail, String secondaryContactNumber, String secondaryEmail){
		this.name = name;
		this.contactID = contactID;
		this.contactNumber = contactNumber;
		this.contactEmail = contactEmail;
		this.secondaryContactNumber = secondaryContactNumber;
		this.secondaryEmail= secondaryEmail;
		
	}
	
	public String getName(){
		return this.name;
	}
	public String getSecondaryContactNumber(){
		return this.secondaryContactNumber;
	}
	public String getSecondaryEmail(){
		return this.secondaryEmail;
	}
	/**
	 * image is not assigned by either constructor, so this returns null.
	 */
	public String getImage() {
		return this.image; 
	}

	public String getContactID(){
		return this.contactID;	
	}	 

	public String getContactNumber(){
		return this.contactNumber;
	}

	public String getContactEmail(){
		return this.contactEmail;
	}

	public String getIsInvitedOn() {
		return isInvitedOn;
	}
	public String getIsOnPersonalNetwork() {
		return isOnPersonalNetwork;
	}
	public String getUserContactId() {
		return userContactId;
	}
	public String getIsRecommendedContactName() {
		return isRecommendedContactName;
	}

	public String getHasError() {
		return hasError;
	}
	public void setHasError(String hasError) {
		this.hasError = hasError;
	}
	
}
