/*
 * Process-wide static state that the screens, adapters and DBOps pass between each other instead
 * of using intents or return values: the chosen stations, the line being shown, settings kept as
 * "ON"/"OFF" or "Y"/"N" strings, and cached lists of lines, stations and routes. A caller sets the
 * fields a DBOps call reads before calling it and reads what it filled afterwards, so the order of
 * assignments matters. A null cache means it is not loaded yet, which Main tests to load the lines
 * once per process.
 */
package com.norlarix.tokyosubway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * State shared by the screens, the adapters and DBOps for the life of the process.
 */
public class Global {

	/**
	 * FilterLines, InPlaceFilterLines and RouteList each set this to their own name just before
	 * building an SpAdapter.
	 */
	public static String SpAdapterCallingActivity = "";
	/**
	 * Main sets it to "" for all live stations and to "Main" for one line's stations; RouteList
	 * sets "RouteList" for a single leg.
	 */
	public static String lineDetailsCallingActivity = "";
	public static String ascdesc = "";
	public static String line = "";
	public static String linenam = "";
	public static String stnrf = "";
	public static String stnrt = "";
	public static String station = "";
	public static String nearbystation = "";
	public static String spinner = "";
	public static String sname = "";
	public static String dname = "";
	public static String sstn = "";
	public static String dstn = "";
	public static String slat = "";
	public static String slon = "";
	public static String szone = "";
	public static String sx = "";
	public static String sy = "";
	public static String dlat = "";
	public static String dlon = "";
	public static String dzone = "";
	public static String dx = "";
	public static String dy = "";
	public static String toastFilterOnce = "";
	public static String langset = "";
	public static String counter = "0";
	public static String language = "en";
	public static String toggleVibration = "ON";
	public static String toggleToast = "ON";
	public static String toggleEnhStationSearch = "OFF";
	/**
	 * Exactly one of sortByStops and sortByChanges is "Y"; RouteList's menu always flips both
	 * together.
	 */
	public static String sortByStops = "Y";
	public static String sortByChanges = "N";

	public static int limit = 20;
	// the loop line j1 has 30 numbered stations
	public static int circlecount = 30;
	public static int log = 0;
	public static int tooltip = 0;

	public static double lastKnownLat;
	public static double lastKnownLon;

	public static List<String> sline;
	public static List<String> dline;

	/**
	 * fetchLineInclusion appends to this list, so it must be cleared before a reload, as
	 * Main.saveSettings does.
	 */
	public static ArrayList<String> linesAll = new ArrayList<String>();
	/**
	 * Kept in toggle order, e.g. switching r1 then u1 off gives [r1, u1]; it is read back from the
	 * database at the next start.
	 */
	public static ArrayList<String> linesExcluded = new ArrayList<String>();
	public static ArrayList<String> stations = new ArrayList<String>();
	public static ArrayList<String> routesLines = new ArrayList<String>();
	/**
	 * RouteList.showRoutes hides every route that uses one of these lines.
	 */
	public static ArrayList<String> routesLinesExcl = new ArrayList<String>();

	public static HashMap<String, String> shortnameMap = new HashMap<String, String>();
	public static HashMap<String, String> linemap;
	public static HashMap<String, String> stationMap;

	public static ArrayList<HashMap<String, String>> stnlineslist = new ArrayList<HashMap<String, String>>();
	/**
	 * An empty list means the rows still have to be built for the current search.
	 */
	public static ArrayList<HashMap<String, String>> linefiltration = new ArrayList<HashMap<String, String>>();
	/**
	 * Stays null until Main's first onCreate loads it; Main's line menu ids index into it.
	 */
	public static ArrayList<HashMap<String, String>> lineinclusion;
	public static ArrayList<HashMap<String, String>> linenames;
	public static ArrayList<HashMap<String, String>> vialist;
}
