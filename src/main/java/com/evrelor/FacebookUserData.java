/*
 * Read-only holder for one friend or contact entry: a name, image, contact ID and primary and
 * secondary phone numbers and emails, all set once in the constructor and then only read through
 * getters.
 */
package com.evrelor;

public class FacebookUserData {

	private String name, image,contactID,contactNumber,contactEmail,secondaryContactNumber, secondaryEmail;

	/**
	 * Arguments are stored as given, without null checks; the last two are the secondary number
	 * and email.
	 */
	public FacebookUserData(String name,String image,String contactID,String contactNumber,
			String contactEmail,String secondaryContactNumber, String secondaryEmail) {

		this.name = name;
		this.image = image;
		this.contactID = contactID;
		this.contactNumber = contactNumber;
		this.contactEmail = contactEmail;
		this.secondaryContactNumber = secondaryContactNumber;
		this.secondaryEmail=secondaryEmail;
	}

	public String getName() {
		return name;
	}

	public String getSecondaryContactNumber() {
		return secondaryContactNumber;
	}
	
	public String getSecondaryEmail() {
		return secondaryEmail;
	}

	public String getImage() {
		return image;
	}
	
	public String getContactID() {	
		return contactID;
	}
	
	public String getContactNumber() {
		return contactNumber;
	}
	
	public String getContactEmail() {
		return contactEmail;
	}
}
