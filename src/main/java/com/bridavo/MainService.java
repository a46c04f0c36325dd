/*
 * Once started with ACTION_START_FOREGROUND_SERVICE, runs as a foreground service that
 * periodically reports the device's position as a text line. onStartCommand loads the id and
 * configuration URL saved by MainActivity, then starts one worker thread that ticks about once a
 * second. On each tick it may fetch host, port and send interval from the URL and, once a port is
 * known, pass a ">REV...<" line built by convertToTaip from GPSTracker readings to UDP.sendTo. The
 * thread shares the counters and configuration fields with onStartCommand and runs until onDestroy
 * clears Running.
 */
package com.bridavo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class MainService extends Service
{
	public static final String ACTION_START_FOREGROUND_SERVICE = "1";
	public static final String ACTION_STOP_FOREGROUND_SERVICE = "0";
	
	GPSTracker gps;
	Context context;
	String RXURI;
	int RXPort;
	int msSend;
	int msCheck;
	int reCheck;
	int msTotal;
	int secTotal;
	int secRecheck;
	int iSend;
	volatile boolean Running;
	String VERSION;
	String tag;
	String deviceId;
	String phoneNumber;
	String URLdtfull;
	Logger log;
	
	/**
	 * registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent;
	 * level/scale becomes a truncated percentage, so 45 of 100 gives 45, and a missing extra gives
	 * 0.
	 */
	public int getBatteryLevel ( )
	{ 
		int percent = 0;
		float fpercent;
		Intent batteryIntent = registerReceiver ( null, new IntentFilter ( Intent.ACTION_BATTERY_CHANGED ) );
		int level = batteryIntent.getIntExtra ( BatteryManager.EXTRA_LEVEL, -1 );
		int scale = batteryIntent.getIntExtra ( BatteryManager.EXTRA_SCALE, -1 );
		if ( level == -1 || scale == -1 )
		{
			percent = 0;
		}
		else
		{
			fpercent = ( ( float ) level / scale ) * 100.0f; 
			percent = (int) fpercent;
		}
		return percent;
	}
	
	/**
	 * Haversine great-circle distance in kilometres after converting degrees to radians; one
	 * degree of latitude along a meridian comes out at about 111.2 km.
	 */
	public double getDistance (double lat1, double lng1, double lat2, double lng2) 
	{
		double M_PI        = 3.14159265;
		double pi80    = M_PI / 180.0;
	    lat1 *= pi80;
	    lng1 *= pi80;
	    lat2 *= pi80;
	    lng2 *= pi80;
	    double r = 6372.797; // mean radius of Earth in km
	    double dlat = lat2 - lat1;
	    double dlng = lng2 - lng1;
	    double a = Math.sin(dlat / 2.0) * Math.sin(dlat / 2.0) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlng / 2.0) * Math.sin(dlng / 2.0);
	    double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
	    double km = r * c;
	    return km;
	}
	
	/**
	 * Builds a fixed-width line: ">REV", status, 4-digit week count, day of week, 5-digit second
	 * of day, latitude, longitude, 3-digit speed, heading "000", signal "02", then the battery,
	 * version and id fields and "<".
	 */
	public String convertToTaip ( String VERSION, String id, String status, double latr, double lonr, double dspeed )
	{
		long iweek;
		String week;
		long iseconds;
		String seconds;
		String lat;
		String lon;
		long ispeed;
		long lati;
		long loni;
		int offset;
		int offsetHrs;
		int offsetMins;
	    Calendar cbeg = GregorianCalendar.getInstance();
	    cbeg.set(Calendar.YEAR, 1980);
	    cbeg.set(Calendar.MONTH, Calendar.JANUARY);
	    cbeg.set(Calendar.DATE, 6);
	    cbeg.set(Calendar.HOUR_OF_DAY, 0);
	    cbeg.set(Calendar.MINUTE, 0);
	    cbeg.set(Calendar.SECOND, 0);
	    Calendar cnow = Calendar.getInstance();
		TimeZone z = cnow.getTimeZone();
		offset = z.getRawOffset();
		// Subtracting the raw offset plus any daylight saving makes cnow's fields read as UTC; the
		// whole weeks between cbeg and cnow then give iweek.
		if(z.inDaylightTime(new Date())){
		    offset = offset + z.getDSTSavings();
		}
		offsetHrs = offset / 1000 / 60 / 60;
		offsetMins = offset / 1000 / 60 % 60;     
		cnow.add(Calendar.HOUR_OF_DAY, (-offsetHrs));
		cnow.add(Calendar.MINUTE, (-offsetMins));
	    iweek = (cnow.getTimeInMillis() - cbeg.getTimeInMillis()) / 1000 / 86400/ 7;
	    // DAY_OF_WEEK starts with Sunday as 1, so day runs 0 to 6; iseconds is the second of the
	    // day, at most 86399, which fits %05d.
	    int day=cnow.get ( Calendar.DAY_OF_WEEK ) - 1;
	    iseconds = cnow.get(Calendar.HOUR_OF_DAY)*3600+cnow.get(Calendar.MINUTE)*60+cnow.get(Calendar.SECOND);
	    week = String.format("%04d", iweek);
	    seconds = String.format("%05d", iseconds );
	    ispeed = (long)dspeed;
	    if(latr>=0)
	    {
	        lat="+";
	    }
	    else
	    {
	        lat="-";
	    }
	    if (lonr >= 0)
	    {
	        lon="+";
	    }
	    else
	    {
	        lon="-";
	    }
	    double lata = Math.abs(latr);
	    double lona = Math.abs(lonr);    
	    lati=(long)lata;
	    loni=(long)lona;
	    // Sign, whole degrees (two digits for latitude, three for longitude) and the first five
	    // decimals copied from the double's text, so they are truncated, not rounded: -33.86 gives
	    // "-3386000" and 151.2 gives "+15120000". The appended zeros guarantee five decimals
	    // exist.
	    String lat1 = lat + String.format ( "%02d", lati );
	    String lon1 = lon + String.format ( "%03d", loni );
	    String latd = latr + "0000000";
	    String lond = lonr + "0000000";
	    int point = latd.indexOf ( "." );
	    latd = latd.substring ( point );
		point = lond.indexOf ( "." );
		lond = lond.substring ( point );
	    String lat2 = lat1 + latd.substring ( 1, 6 );
	    String lon2 = lon1 + lond.substring ( 1, 6 );
	    String speed = String.format("%03d", ispeed);
	    String head = "000";
	    String signal = "02";
	    String Taip = ">REV" + status + week + day + seconds + lat2 + lon2 + speed + head + signal + ";BT=" + getBatteryLevel() + ";VA=" + VERSION + ";ID=" + id + "<";
	    return Taip ;
	}
	
	
	@Override
	public IBinder onBind ( Intent intent )
	{
		throw new UnsupportedOperationException ( "Not yet implemented" );
	}

	@Override
	public void onCreate ( )
	{
		log = new Logger ( "Service" );
		log.addLog ( "Create Service" );
		Running = false;
		VERSION = "0.6.3";
		// These defaults hold until a check succeeds: RXPort -1 blocks every send, sending is
		// every 60000 ms, checking every 10000 ms and re-checking every 600 s.
		RXURI = "*" ;
		RXPort = -1 ;
		msSend = 60000;
		msCheck = 10000;
		reCheck = 1;
		msTotal = 0;
		secTotal = 0;
		secRecheck = 600;
		context = this;
		gps = new GPSTracker ( context );
		super.onCreate ( );
		msSend = 60000;
		msCheck = 10000;
		secRecheck = 600; // seconds
	}
	
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		// Only the start action puts the service in the foreground with an ongoing notification
		// (id 101).
		if ( intent != null )
		{
			if ( intent.getAction().equals( ACTION_START_FOREGROUND_SERVICE ) ) 
			{
				Intent notifintent = new Intent ( ); 
				PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, notifintent, 0 ) ; 
				Bitmap icon = BitmapFactory.decodeResource ( this.getResources(), R.drawable.ic_launcher );
				NotificationCompat.Builder notifbuilder = new NotificationCompat.Builder( this ) ; 
				notifbuilder.setContentText ( "Fleet Tracker Started" ) ; 
				notifbuilder.setSmallIcon ( R.drawable.ic_stat_onesignal_default ) ; 
				notifbuilder.setLargeIcon ( Bitmap.createScaledBitmap ( icon, 128, 128, false ) ) ;
				notifbuilder.setContentIntent ( pendingIntent ) ; 
				notifbuilder.setOngoing ( true ) ; 
				Notification notification = notifbuilder.build ( ) ; 
				startForeground ( 101, notification ) ;
			}
		}
		super.onStartCommand ( intent, flags, startId );
		log.addLog ( "Start Command" );
		reCheck = 1;
		msTotal = 0;
		secTotal = 0;
		iSend = msSend;
		// Running stops a second worker thread from starting: a repeated start only resets the
		// counters above and returns. The first start reads extras.txt as
		// deviceId|phoneNumber|URLdtfull.
		if ( ! Running )
		{
			FileIO fileIO = new FileIO(this, "extras.txt" );
			String extras = fileIO.readFile ( );
			StringTokenizer tokens = new StringTokenizer( extras, "|" );
			deviceId = tokens.nextToken ( );
			phoneNumber = tokens.nextToken ( );
			URLdtfull = tokens.nextToken ( );
			Running = true;
		}
		else
		{
			return Service.START_STICKY;
		}
		new Thread (new Runnable() {
		   public void run() 
		   {
			   double prevlat = 0;
			   double prevlon = 0;
			   int ms = 1000;
			   int iCheck = msCheck;
			   int dt = 0;
			   iSend = msSend;
			   log.addLog ( "Create Thread" );
			   while ( Running ) 
			   {
				   // Each tick adds the measured elapsed time, not the nominal 1000 ms, to every
				   // counter.
				   long startTime = SystemClock.elapsedRealtime ( ); 
				   SystemClock.sleep ( ms );
				   long timeInterval = SystemClock.elapsedRealtime ( ) - startTime;
				   msTotal = (int)(msTotal + timeInterval);
				   dt = (int)(dt + timeInterval);
				   secTotal = msTotal / 1000;
				   // Every secRecheck seconds reCheck is raised, so the configuration is fetched
				   // again at the next check.
				   if ( secTotal >= secRecheck )
				   {
					   msTotal = 0;
					   secTotal = 0;
					   reCheck = 1;
				   }
				   // Send
				   iSend = (int)(iSend + timeInterval);
				   // Sending runs before checking in each tick. On the first tick iSend already
				   // equals msSend, so this block fires, but RXPort is still -1 and nothing is
				   // sent. The check then sets RXPort and iSend = msSend, so the first report goes
				   // out on the second tick.
				   if ( iSend >= msSend )
				   {
					   iSend = 0;
					   if ( RXPort > 0 )
					   {
						   try {
							   String status = "07";
							   gps.getLocation();
							   // Status stays "07" unless isGPSEnabled is false ("90") or
							   // canGetLocation is false ("91"); when both are false "91" wins
							   // because it is set last.
							   if ( ! gps.isGPSEnabled )
							   {
								   status = "90";
							   }
							   if ( ! gps.canGetLocation )
							   {
								   status = "91";
							   }
							   double newlat = gps.getLatitude();
							   double newlon = gps.getLongitude();
							   // A zero previous coordinate counts as no earlier fix, so the first
							   // report has distance 0.
							   if ( prevlat == 0 )
							   {
								   prevlat = newlat;
							   }
							   if ( prevlon == 0 )
							   {
								   prevlon = newlon;
							   }
							   double distanceKm = getDistance ( newlat, newlon, prevlat, prevlon ); 
							   // dt is the milliseconds since the previous send. The speed in km/h
							   // is dropped to 0 above 150, then converted to miles per hour: 1 km
							   // in 60000 ms is 60 km/h, about 37.3 mph, sent as "037".
							   double timeH = ( dt ) / 1000.0 / 3600;
							   dt = 0;
							   double speed = 0;
							   if ( timeH > 0 )
							   {
								   speed = distanceKm / timeH;
							   }
							   if ( speed > 150 )
							   {
								   speed = 0;
							   }
							   speed = speed / 1.609344;
							   prevlat = newlat;
							   prevlon = newlon;
							   String Taip = convertToTaip ( VERSION, deviceId, status, newlat, newlon, speed );
							   try {
								   log.addLog ( "Sending: " + deviceId + " " + RXURI + " " + RXPort + " " + Taip );
								   UDP udp = new UDP ( );
								   udp.sendTo ( RXURI, RXPort, Taip );
							   } catch ( Exception e ) {
								   log.addLog ( "Error: " + deviceId + " " + RXURI + " " + RXPort + " " + Taip + " " + e.getMessage ( ));
							   }
						   } catch ( Exception e ) {
							   log.addLog ( "Error: " + e.getMessage() );
						   }
					   }
				   }
				   iCheck = (int)(iCheck + timeInterval);
				   // CHECK
				   if ( iCheck >= msCheck )
				   {
					   iCheck = 0;
					   if ( reCheck == 1 )
					   {
					    	try
					    	{
					    		Http http = new Http ( );
					    		if ( http != null )
								{
									String httpResponse = http.get ( URLdtfull );
									// The reply is status|host|port|send interval in ms|name and
									// is only applied on OK. The interval is raised to at least
									// 5000 ms, and iSend = msSend makes the next tick send at
									// once.
									StringTokenizer tokens = new StringTokenizer ( httpResponse, "|" );
									String status = tokens.nextToken ( );
									String rxdomain = tokens.nextToken ( );
									String rxport = tokens.nextToken ( );
									String mssend = tokens.nextToken ( );
									tokens.nextToken ( );
									if ( status.equals ( "OK" ) )
									{
										RXURI = rxdomain;
										RXPort = Integer.valueOf ( rxport );
										msSend = Integer.valueOf ( mssend );
										if ( msSend < 5000 )
										{
											msSend = 5000;
										}
										iSend = msSend;
										log.addLog ( "Checking: " + deviceId + " " + RXURI + " " + RXPort + " " + msSend  );
									}
								}
					    	}
							catch ( Exception exe )
							{
								log.addLog ( "Error Checking: " + exe.getMessage() );
							}
					    	// Cleared even after a failed fetch, so the next attempt waits for the
					    	// secRecheck cycle.
					    	reCheck = 0;
					   }
				   }
			   }
			   stopSelf ( );
		    }
		 }).start();
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy ( )
	{
		super.onDestroy ( );
		Running = false;
		log.addLog ( "Destroy" );
	}

}
