/*
 * Holds one contact's fields behind a getter and setter pair each, with no checks or defaults, so
 * any field not set reads as null.
 */
package com.evrelor.database;

/**
 * One row read back by DatabaseHelper. For CONTACT_MD5 rows secEmail holds the fingerprint.
 */
public class Contact {
    /**
     * Kept as text, not a number, like every other field.
     */
    private String id;
    private String name;
    private String image;
    private String phoneNumber;
    private String secNumber;
    private String email;
    private String secEmail;

    /**
     * Fields are filled one by one through the setters after construction.
     */
    public Contact() {
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSecNumber() {
        return secNumber;
    }

    public void setSecNumber(String secNumber) {
        this.secNumber = secNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSecEmail() {
        return secEmail;
    }

    public void setSecEmail(String secEmail) {
        this.secEmail = secEmail;
    }
}
