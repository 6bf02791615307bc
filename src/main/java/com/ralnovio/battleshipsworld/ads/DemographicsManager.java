/*
 * Builds a DemographicsData from the default shared preferences and caches it in the single shared
 * instance while the "use_dem" preference is "1". Turning that preference off, or calling reset,
 * drops the cache, so the next enabled call builds it again.
 */
package com.ralnovio.battleshipsworld.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ralnovio.battleshipsworld.utils.DateHandler;

/**
 * This is a simple class to help manage the variables for DemographicsData
 */

public class DemographicsManager {

    private DemographicsData demographics;

    private final static String defaultMinAge = "18";
    private final static String defaultMaxAge = "65";

    private final static String enabledValue = "1";

    private static final DemographicsManager INSTANCE = new DemographicsManager();

    private DemographicsManager() {
    }

    public static DemographicsManager getInstance(){
        return INSTANCE;
    }


    public DemographicsData getDemographics(Context context){
        // get the demographics enabled flag
        String userDemographicsEnabled = PreferenceManager.getDefaultSharedPreferences(context).getString("use_dem","");

        // Any other value, including a missing key (read as an empty string), counts as disabled
        // and makes the method return null.
        if (  userDemographicsEnabled.equals(enabledValue) ) {
            // user demographics are enabled, so build them once from the stored values
            if(demographics == null) {
                // Built only once; later preference changes are not picked up until the cache is
                // dropped.
                demographics = new DemographicsData();

                String min_age = PreferenceManager.getDefaultSharedPreferences(context).getString("min_age", defaultMinAge);
                String max_age = PreferenceManager.getDefaultSharedPreferences(context).getString("max_age", defaultMaxAge);
                String u_birthYear = PreferenceManager.getDefaultSharedPreferences(context).getString("birthYear", "");
                String u_postalCode = PreferenceManager.getDefaultSharedPreferences(context).getString("postalCode", "");
                String u_city = PreferenceManager.getDefaultSharedPreferences(context).getString("city", "");
                String u_gender = PreferenceManager.getDefaultSharedPreferences(context).getString("gender", "");

                //if we have a value for age, calculate it...
                if (u_birthYear.equals("") == false) {
                    // A non-numeric birth year or age bound throws inside this block and is
                    // ignored. Age then stays at its default of 0, while the raw birth year is
                    // still stored below.
                    try {
                        int birthYear = Integer.parseInt(u_birthYear);
                        // If DateHandler.currentYear() returns Y, age is Y minus the birth year;
                        // with the default bounds of 18 and 65, a result of 17 or 66 becomes 0.
                        int age = DateHandler.currentYear() - birthYear;
                        if (age < Integer.valueOf(min_age) || age > Integer.valueOf(max_age)) {
                            age = 0;
                        }
                        demographics.setAge(age);
                    } catch (Exception e) {
                    }
                }
                demographics.setBirthYear(u_birthYear);
                demographics.setCity(u_city);
                demographics.setPostalCode(u_postalCode);
                demographics.setGender(u_gender);
            }
        }else{
            //user demographics are disabled, drop any cached data
            demographics = null;
        }

        return this.demographics;
    }


    public void reset(){
        this.demographics = null;
    }
}
