/*
 * Holds a user's birth year, postal code, city, gender and age for ad targeting, and joins them
 * with commas for its text form.
 */
package com.ralnovio.battleshipsworld.ads;

/**
 * This is a simple user demographics class to help with targeted ads
 */
public class DemographicsData {

    private int birthYearValue;
    private String birthYear;
    private String postalCode;
    private String city;
    private String gender;
    private int age;


    public String getBirthYear() {
        return birthYear;
    }


    public void setAge(int age) {
        this.age = age;
    }

    public void setBirthYear(String birthYear) {
        // Null or empty input is stored as an empty string, so after this setter runs getBirthYear
        // never returns null.
        if (birthYear!= null && !birthYear.equals("") ) {
            this.birthYear = birthYear;
        }else{
            this.birthYear = "";
        }
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode( String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public int parseBirthYear() {
        // check to see if we've got a birth year
        if (birthYear != null && birthYear.equals("") == false) {
            birthYearValue = Integer.valueOf(birthYear);
            return birthYearValue;
        }
        return 0;
    }

    @Override
    public String toString() {
        // Fields that were never set print as "null", and age prints 0 by default.
        return  getBirthYear() + "," +
                getCity() + ","+
                getGender() + "," +
                getPostalCode() + "," +
                getAge();
    }
}
