/*
 * Chooses a call-screen activity from the OS major version and the device brand, passes the
 * first_use flag on to it, and closes itself without showing anything.
 */
package xxi.wosp.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ReCog extends Activity 
{
	   boolean sens;
	   
	   @Override
		public void onCreate(Bundle savedInstanceCosTam) {
			super.onCreate(savedInstanceCosTam);
			recognizePhone();		
		
		    
		}
		/**
		 * The first matching check wins. The brand checks come before the version-4 check, so a
		 * version-4 device whose brand contains "htc" still gets AndroidHTC. Two brand checks also
		 * need version 2, and anything unmatched, including version 0 or above 4, goes to
		 * Android2x.
		 */
		void recognizePhone() 
		{
			
			int AndroidVersion;
			String release=Build.VERSION.RELEASE;
			String Brand=Build.BRAND;
			// The flag defaults to true when the extra is absent and is passed on unchanged.
			boolean firstuse=getIntent().getBooleanExtra("first_use", true);

			Intent call;
			// The digits before the first non-digit are read, so "4.0.3" gives 4 and "15" gives 15;
			// a release with none (a preview's code name) gives 0.
			String major = release.split("\\D", 2)[0];
			AndroidVersion = major.length() == 0 ? 0 : Integer.parseInt(major);
			
			if (AndroidVersion==2&&Brand.toLowerCase().contains("moto"))
			{
		    call=new Intent(this.getApplicationContext(),AndroidMotorola.class);
			}
			else if(Brand.toLowerCase().contains("htc"))
			{
			call=new Intent(this.getApplicationContext(),AndroidHTC.class);
			}
			else if(Brand.toLowerCase().contains("semc"))
			{
			call=new Intent(this.getApplicationContext(),AndroidSony.class);
			}
			else if(AndroidVersion==2&&Brand.toLowerCase().contains("samsung"))
			{
			call=new Intent(this.getApplicationContext(),AndroidSamsung2x.class);
			}
			else if(AndroidVersion==4)
			{
				call=new Intent(this.getApplicationContext(),Android4x.class);
			}			
			else
			{
			call=new Intent(this.getApplicationContext(),Android2x.class);
			}
			call.putExtra("first_use", firstuse);
			startActivity(call);
			// Finishing here means back from the call screen does not return to this blank
			// activity.
			finish();
			
		}


}
