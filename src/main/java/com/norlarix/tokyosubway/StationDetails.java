package com.norlarix.tokyosubway;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
  
/**
 * Lists the lines serving Global.station, each with its code-number and any via name, through
 * SpAdapter.
 */
public class StationDetails extends AppCompatActivity {
	
	Vibrator Vib;
	DBOps db ;
	ConnectivityManager cm;
	NetworkInfo ni;
	
	public StationDetails (){
		db = new DBOps(this); 
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.station_details);  
	Vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
	cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Everything below reads Global.stationMap, so the activity closes without it.
		if (Global.stationMap == null ) {
			finish();
			return;
		}
		
		setTitle(String.format(getResources().getString(R.string.SDTitle),Global.station)); //Station Details
		
		// fill in array of line names so we can get full names for lines
		ArrayList<HashMap<String,String>> listlines;
		// Line names are loaded from the database once and cached in Global.linenames. A null
		// result leaves the cache unset, so the next start tries again.
		if (Global.linenames == null || Global.linenames.size()<=0 ){
			try {
				db.openDataBase();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// get lines full names
			listlines = db.fetchLines();
			
			db.close();
			
			if (listlines != null ) { Global.linenames = listlines; }
			
		} else {
			listlines=Global.linenames;
		}
		
		
		// prepare for putting multiple map in listview
		HashMap<String,String> map = new HashMap<String,String>( );
		HashMap<String,String> val;
		// Listview adapter needs array of Map<String,String> whose keys 1,2,3 fill the row fields
		ArrayList<HashMap<String,String>> Stations = new ArrayList<HashMap<String,String>>( );
		String linname = "";
		String shlinname = "";
		String vialin = "";
		//fill in field 1 with the station name header
		
		map.put("1", String.format(getResources().getString(R.string.SDLines),Global.station));
		// Row 0 is the header, which SpAdapter styles differently at position 0.
		Stations.add(map);
		
		if (listlines != null ) {
			int svcCount = listlines.size();
			
			for (int i=0; i<svcCount;i++) {
				val=listlines.get(i);
				String lincode=val.get("lincode");
				String fullname=val.get("name");
				// Locale.UK keeps the lowercasing independent of the device locale.
				String lowcode = lincode.toLowerCase(Locale.UK);
				shlinname=Global.shortnameMap.get(lowcode);
				String stn =Global.stationMap.get(lowcode+"1");
				if (stn != null){
					// stn must be an integer string. Numbers below 10 are zero-padded, so short
					// name "X" and stn "7" give "X-07".
					if (Integer.parseInt(stn)<10) stn="0"+stn;
					linname= shlinname+"-"+stn;
				} else {
					linname="";
				}
				
				// if it has a via
				
								int vialistSize=Global.vialist.size();
				        		// Global.vialist must be non-null here. Only the first character
				        		// of a via line code is compared, and the first matching entry
				        		// wins.
				        		for (int vi=0;vi<vialistSize;vi++){
									HashMap<String,String> viaMap=Global.vialist.get(vi);
									String vistn = viaMap.get("stn");
									String viline = viaMap.get("line");
									//keep only the first character of the line code
									if (viline.length()>1){ 
										viline = viline.substring(0,1);
									}
									if (vistn.equals(Global.stationMap.get("stn")) && lowcode.contains(viline)){
										vialin = viaMap.get("vianame");
										linname=linname+" via " + vialin;
										break;
									}
				        		}
				        		
								
				// only lines present in the station map are displayed
				String stnval=Global.stationMap.get(lincode);
				

				// A line appears only when stationMap holds a non-empty value under the
				// unlowercased lincode. Key "3" is left empty, which SpAdapter styles as a medium
				// white row.
				if ( stnval != null && !stnval.equals("")) { 
					map = new HashMap<String,String>( );
					map.put("1",fullname);  
					map.put("2",linname);
					map.put("3","");
					Stations.add(map);
				}
			}
		}


		ListView linesStn=findViewById(R.id.listStationDetails); 
		// Must be set before the adapter binds, since SpAdapter reads it on every getView.
		Global.SpAdapterCallingActivity ="StationDetails";
		linesStn.setAdapter(new SpAdapter(this, Stations, R.layout.liststndet,new String[] {"1","2","3"},
		new int[] {R.id.line,R.id.fnam,R.id.tnam}  ));
		
		// warn if the station is not live anymore
		if (Global.stationMap.get("live").equals("N")) {
			// Shown on every start while the station's live value is "N". The check requires a
			// live entry in stationMap.
			Toast.makeText(getBaseContext(), getResources().getString(R.string.underconsS), Toast.LENGTH_SHORT).show();
		}
	}
	

	public void googMap(View view) { 
		// open the station location in a maps app
		String lat=Global.stationMap.get("lat");
		String lon=Global.stationMap.get("lon");
		// Both coordinates are needed. The URI reads like "geo:35.68,139.76".
		if (lat!=null && lon!=null) {
			//loading URI for maps
			String uriBegin = "geo:" + lat + "," + lon;
			// Null network info means no active network, and a toast is shown instead of the map.
			ni=cm.getActiveNetworkInfo();
			if (ni!=null) {
				if (Global.toggleVibration.equals("ON")) Vib.vibrate(100);
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(Uri.parse(uriBegin));
					// If no app handles geo URIs, nothing starts and no message is shown.
					if (intent1.resolveActivity(getPackageManager()) != null) {
						startActivity(intent1);    
					}
			} else {
				Toast.makeText(getBaseContext(), "Internet OFF, Map cannot be shown" , Toast.LENGTH_SHORT).show();
			} 
			
		}
	}  
	
    @Override
    protected void onResume() {
        super.onResume();
        
                      
    }  
  

}
