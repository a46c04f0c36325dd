/*
 * Shows the device identifier, builds the configuration URL from it and hands both to MainService.
 * onCreate derives deviceId and URLdtfull, then a background thread fetches that URL and, if the
 * reply's status is OK, adds the returned name to the label. onResume saves deviceId, phone number
 * and URL to extras.txt before starting the service, which reads them back; the button background
 * only shows whether an identifier was found.
 */
package com.bridavo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	final String APPNAME = "Fleet Tracker";
	final String URLdt = "http://tracking.example/?id=";
	final String URLAppId = "";
	String VERSION;
	Context context;
	String deviceId;
	String phoneNumber;
	String URLdtfull;
	String uName;
	boolean IMEIFound;
	Button btnLocation;
	TextView tvDeviceId;
	Logger log;
	Timer timer;
	TimerTask timerTask;
	
	/**
	 * Luhn-style check digit for a 14-character id: digits at odd indexes are doubled, every digit
	 * of the resulting string is summed (a doubled 7 adds 1+4), and the smallest i making sum+i a
	 * multiple of 10 is returned. For "12345678901234" the sum is 63, so the digit is 7. Any other
	 * length, or a non-digit character that makes parseInt throw, gives -1.
	 */
	private int getCheckSumDigit ( String id )
	{
		int digit = -1;
		try {
			if ( id.length ( ) == 14 ) 
			{
				String str = "";
				char[] digits = new char[id.length ( )];
				id.getChars ( 0, id.length ( ), digits, 0 );
				for ( int i = 0 ; i < digits.length ; i++ ) 
				{
					String ch = "" + digits[i];
					if ( ( i + 1 ) % 2 == 0 ) 
					{
						int x = Integer.parseInt ( "" + digits[i] );
						x *= 2;
						ch = "" + x;
					}
					str = str + ch;
				}
				char[] digits1 = new char[str.length ( )];
				str.getChars ( 0, str.length ( ), digits1, 0 );
				int sum = 0;
				for ( int i = 0 ; i < str.length ( ) ; i++ ) 
				{
					int x = Integer.parseInt ( "" + digits1[i] );
					sum += x;
				}
				int i = 0;
				while ( ( ( sum + i ) % 10 ) != 0 ) 
				{	
					i++;
				}
				digit = i;
			}
		}
		catch ( Exception exx )
		{
			exx.printStackTrace();
		}
		return digit;
	}
	
	public String getIMEI ()
	{
	   TelephonyManager tManager = ( TelephonyManager ) getSystemService ( Context.TELEPHONY_SERVICE );
	   String IMEIid = tManager.getDeviceId ( );
	   String IMEI;
	   if ( IMEIid != null )
	   {
		   // Zero-padding then cutting to 14 characters always gives getCheckSumDigit the length
		   // it needs, and the appended digit makes a 15-character id.
		   String IMEI14 = ( IMEIid + "000000000000000" ).substring ( 0, 14 );
		   IMEI = IMEI14 + getCheckSumDigit ( IMEI14 );
		   IMEIFound = true;
	   }
	   else
	   {
		   IMEI = "INVALID";
		   IMEIFound = false;
	   }
	   return IMEI;
	}
	
	public String getMyPhoneNO()
	{
        TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        String mPhoneNumber = tMgr.getLine1Number();
        return mPhoneNumber;
	}
	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) 
	{
		VERSION = "0.6.3";
		super.onCreate ( savedInstanceState );
		log = new Logger ( "Main" );
		log.addLog ( "OnCreate" );
		setContentView ( R.layout.activity_main );
		getActionBar().setTitle ( APPNAME + " " + VERSION );
		btnLocation = findViewById ( R.id.btnLocation );
		tvDeviceId = findViewById ( R.id.tvDeviceId );
		context = this;
		IMEIFound = false;
		deviceId = getIMEI ( ); 
		phoneNumber = "0";
		tvDeviceId.setText ( deviceId + " " + phoneNumber );
		uName = "";
		// The same URL serves the name lookup below and, through extras.txt, the service's
		// configuration check.
		URLdtfull = URLdt + deviceId + "&pn=" + phoneNumber;
		if ( IMEIFound ) 
		{
			new Thread (new Runnable() {
				   public void run() 
				   {
			   		try
			   		{
			   			Http http = new Http ( );
			   			if ( http != null )
			   			{
			   				String httpResponse = http.get ( URLdtfull );
			   				// The reply is read as "|"-separated fields with the status first and
			   				// the name fifth; a shorter reply throws NoSuchElementException, which
			   				// the empty catch swallows, leaving the label unchanged.
			   				StringTokenizer tokens = new StringTokenizer ( httpResponse, "|" );
			   				String status = tokens.nextToken ( );
			   				tokens.nextToken ( );
			   				tokens.nextToken ( );
			   				tokens.nextToken ( );
			   				String name = tokens.nextToken ( );
			   				if ( status.equals ( "OK" ) )
			   				{
			   					uName = name;
			 					// Views may only be changed on the UI thread, so the label update
			 					// is posted there from the worker thread.
			 					runOnUiThread(new Runnable() {
			   						   public void run() 
			   						   {
			   							tvDeviceId.setText ( deviceId + " " + phoneNumber + " " + uName );
			   						   }
			   						});
								   
			   				}
			   			}
			   		}
			   		catch ( Exception exx )
			   		{
			   		}
				   }
			 }).start();
		}
	}
	
	@Override
	protected void onResume ( )
	{
		super.onResume ( );
		log.addLog ( "OnResume" );
		if ( IMEIFound )
		{
			Intent service = new Intent ( this, MainService.class );
			FileIO fileIO = new FileIO ( this, "extras.txt" );
			// Written before startService so that the service's first start finds the three
			// "|"-separated values it tokenizes.
			fileIO.writeToFile ( deviceId + "|" + phoneNumber + "|" + URLdtfull );
			service.setAction( MainService.ACTION_START_FOREGROUND_SERVICE );
			startService ( service );
			btnLocation.setBackgroundResource ( R.drawable.buttonon );
		}
		else
		{
			btnLocation.setBackgroundResource ( R.drawable.buttonoff );
		}
	}
	
	@Override
	protected void onDestroy ( )
	{
		super.onDestroy ( );
	}
}
