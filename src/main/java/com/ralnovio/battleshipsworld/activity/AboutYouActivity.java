/*
 * A logged-in player uses this screen to enter birth year, postal code, city and gender. onCreate
 * fills the form from the default SharedPreferences, and onStart closes the screen when the stored
 * email or password is empty. Save checks the fields in order and stops at the first failure with
 * a message. It then sends the values to ServerRequests.updateUserWithCallback. Only when the
 * server succeeds does it save the "AboutMe" achievement, reset DemographicsManager, store the
 * values locally, show a toast and finish. On a server error nothing happens and the screen stays
 * open.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.Calendar;

public class AboutYouActivity extends Activity {

    private BackButton backButton;
    
    private EditText birthYearField;
    private EditText postalCodeField;
    private EditText cityField;

    private RadioGroup genderGroup;

    private Button saveButton;

    private RelativeLayout rootLayout;

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setupViews();
	
	// An empty default stands for a missing key, so a field whose preference was never saved keeps
	// its layout text.
	String birthYear = PreferenceManager.getDefaultSharedPreferences(this).getString("birthYear", "");
	String postalCode = PreferenceManager.getDefaultSharedPreferences(this).getString("postalCode", "");
	String city = PreferenceManager.getDefaultSharedPreferences(this).getString("city", "");
	String gender = PreferenceManager.getDefaultSharedPreferences(this).getString("gender", "");
	
	if (!birthYear.equals("")) {
	    birthYearField.setText(birthYear);
	}
	
	if (!postalCode.equals("")) {
	    postalCodeField.setText(postalCode);
	}
	
	if (!city.equals("")) {
	    cityField.setText(city);
	}
	
	// Gender is stored as "M" or "F"; any other stored value leaves the radio group unchecked.
	if (!gender.equals("")) {
	    if (gender.equals("M")) {
	        genderGroup.check(R.id.genderMale);
	    } else if (gender.equals("F")) {
		genderGroup.check(R.id.genderFemale);
	    }
	}
    }

    /**
     * Unbinds the root layout's drawables and drops the view references so that the destroyed
     * activity's views can be released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        UiUtils.unbindDrawables(rootLayout);
        
        backButton = null;
        birthYearField = null;
        postalCodeField = null;
        cityField = null;
        saveButton = null;
        rootLayout = null;
    }
    
    @Override
    public void onStart() {
	super.onStart();
	
	// Skips the credential check while the activity is already closing, so finish is not requested
	// twice.
	if (!isFinishing()) {
	    checkLoginOrFinish();
	}
    }

    /**
     * Runs on every onStart, so if the credentials are cleared while the screen is in the
     * background, it closes when the user returns.
     */
    private void checkLoginOrFinish() {
	String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
	String password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
	if (email.equals("") || password.equals("")) {
	    finish();
	}
    }
    
    private void setupViews() {
	setContentView(R.layout.about_you);

	rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
	
	birthYearField = (EditText) findViewById(R.id.birthYear);
	postalCodeField = (EditText) findViewById(R.id.postalCode);
	cityField = (EditText) findViewById(R.id.city);

	genderGroup = (RadioGroup) findViewById(R.id.gender);

	saveButton = (Button) findViewById(R.id.save);
	saveButton.setOnClickListener(new SaveClickListener());
	
	backButton = (BackButton) findViewById(R.id.backButton);
	backButton.bindActivity(AboutYouActivity.this);
    }

    private class SaveClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	
	    final String birthYear = birthYearField.getText().toString();
	    if (birthYear.equals("")) {
		UiUtils.showMessage(AboutYouActivity.this, getString(R.string.illegal_birth_year), 
			getString(R.string.you_must_enter_a_valid_birth_year));
		return;
	    } else {
		// Requires exactly four characters before the range check below parses the value as a
		// number.
		if (birthYear.length() != 4) {
	    	    UiUtils.showMessage(AboutYouActivity.this, 
	    		    getString(R.string.illegal_birth_year), 
	    		    getString(R.string.you_have_entered_an_unrealistic_birth_year));
	    	    return;
		} else {
		    // The accepted range runs from 90 years before the current year to 4 years before it,
		    // both inclusive. A year 4 years back passes and one 3 years back fails; a year 90
		    // back passes and one 91 back fails.
		    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		    if ((Integer.parseInt(birthYear) < (currentYear - 90)) || 
			    (Integer.parseInt(birthYear) > (currentYear - 4))) {
			UiUtils.showMessage(AboutYouActivity.this, 
		    		    getString(R.string.unrealistic_birth_year), 
		    		    getString(R.string.you_have_entered_an_unrealistic_birth_year));
		    	    return;
		    }
		}
	    }

	    final String postalCode = postalCodeField.getText().toString();
	    if (postalCode.equals("")) {
		UiUtils.showMessage(AboutYouActivity.this, getString(R.string.illegal_postal_code), 
			getString(R.string.you_must_enter_a_valid_postal_code));
		return;
	    }
	    
	    final String city = cityField.getText().toString();
	    if (city.equals("")) {
		UiUtils.showMessage(AboutYouActivity.this, getString(R.string.illegal_city), 
			getString(R.string.you_must_enter_a_valid_city));
		return;
	    }
	    
	    // getCheckedRadioButtonId returns -1 when no button is checked, and findViewById(-1)
	    // returns null, so the null check below catches an empty selection.
	    int selectedId = genderGroup.getCheckedRadioButtonId();
	    RadioButton radioButton = (RadioButton) findViewById(selectedId);
	    if (radioButton == null) {
		UiUtils.showMessage(AboutYouActivity.this, getString(R.string.illegal_gender), 
			getString(R.string.you_must_enter_a_gender));
		return;
	    }
	    
	    // Any checked button other than genderMale maps to "F".
	    String gender = "F";
	    if (selectedId == R.id.genderMale) {
		gender = "M";
	    }
	    
	    // A final copy is needed because gender is reassigned above and the anonymous callback can
	    // only capture final or effectively final locals.
	    final String finalGender = gender;
	    
	    String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
	    String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
	    
	    // The field texts are read again here, while the callback stores the values that were
	    // validated above.
	    ServerRequests.updateUserWithCallback(AboutYouActivity.this, email, password, 
		    birthYearField.getText().toString(), postalCodeField.getText().toString(), 
		    cityField.getText().toString(), gender, 
		    new ServerRequests.ResultCallback() {

	        @Override
	        public void onResult(String message) {
	            
	            String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
	            String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
	    	    
	            // The achievement is reported only after the server accepts the update.
	            ServerRequests.saveAchievement(AboutYouActivity.this, email, password, "AboutMe");
	            
		    DemographicsManager.getInstance().reset();
		    
		    // Local preferences are written only after the server succeeds, so the next onCreate
		    // fills the form with values the server accepted. Setting aboutYouReminder to true is
		    // part of the same commit, which writes synchronously.
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AboutYouActivity.this);
		    SharedPreferences.Editor editor = prefs.edit();
	            editor.putString("birthYear", birthYear);
		    editor.putString("city", city);
		    editor.putString("postalCode", postalCode);
		    editor.putString("gender", finalGender);
		    editor.putBoolean("aboutYouReminder", true);
		    editor.commit();
		    
		    UiUtils.showToast(
			    getApplicationContext(), 
			    getString(R.string.information_was_saved));

		    // Closing the screen is the last step, after the save and the toast.
		    AboutYouActivity.this.finish();
	        }

	        // Errors are ignored: the form keeps its entries and no message is shown.
	        @Override
	        public void onError(ServerException ex) {
	        }		
	    });
	}
    }
}
