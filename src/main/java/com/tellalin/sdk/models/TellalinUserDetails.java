// Details about the app user that the app may hand to the SDK; sent along with ad requests.
package com.tellalin.sdk.models;

/**
 * Every value is optional; a value left null is sent as an empty string.
 */
public class TellalinUserDetails {

    /**
     * Values are stored as given and no format is checked, so the number and e-mail formats are
     * the app's to get right.
     */
    private String mobileNumber;
    private String emailAddress;
    private String maturityRating;
    private String name;
    /**
     * Age is text, for example "25"; a number must be turned into a string by the app.
     */
    private String age;
    private String sex;
    private String location;
    private String maritalStatus;
    /**
     * No date format is enforced for the birthday.
     */
    private String birthday;
    private String facebookId;
    private String twitterHandle;
    private String educationInformation;
    private String nationality;

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Setting null later clears a value, which is then sent empty like one never set.
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMaturityRating() {
        return maturityRating;
    }

    public void setMaturityRating(String maturityRating) {
        this.maturityRating = maturityRating;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public String getEducationInformation() {
        return educationInformation;
    }

    public void setEducationInformation(String educationInformation) {
        this.educationInformation = educationInformation;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }
}
