package com.handmark.express.data.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

/**
 * Parsed weather for one location. Each list stays null until its first add, so a non-null list
 * always holds at least one item.
 */
public class LocationItem {
    private static final String TAG = "LocationItem";
    
    public String City = "";
    public String State = "";
    public String PostalCode = "";
    public String Country = "";
    public String LocalTimeAtUpdate = "";
    public boolean RadarImageAvailable = false;
    public Bitmap RadarImage = null;

    private String mItemId = "";
    private ArrayList<LocationAlert> mWatches = null;
    private ArrayList<LocationAlert> mWarnings = null;
    private ArrayList<MarineItem> mMarineItems = null;
    private ArrayList<DetailItem> mDetailItems = null;
    private ArrayList<CurrentItem> mCurrentItems = null;
    private ArrayList<DayOfWeekItem> mDowItems = null;

    /**
     * LocationItem constructor
     */
    public LocationItem(String itemId) {
        mItemId = itemId;
    }// LocationItem

    /**
     * utility function building the download url of an image
     */
    public static String getImageUrl(String itemId,
            boolean large) {

        // is this a high-density display?
        boolean isHighDensity = Configuration.isHighDensity();

        // dynamically build the image download path
        StringBuilder sb = new StringBuilder();
        // E.g. item 27, large, on a high-density display gives the configured base followed by
        // "hires/large/27.png". The base must end with its own separator.
        sb.append(Configuration.getProperty("weather_image_base_url"));
        sb.append(isHighDensity ? "hires/" : "lowres/");
        sb.append(large ? "large/" : "small/");
        sb.append(itemId);
        sb.append(".png");

        return sb.toString();

    }

    /**
     * utility function building the download url of an image
     */
    public static String getImageUrl(int itemId, boolean large) {
        // stage the item Id
        String sItemId = Integer.toString(itemId);
        return getImageUrl(sItemId, large);
    }// getImageUrl

    /**
     * convert day of week integer into the abbreviated day of week
     * 
     * @param sDay
     *            for which to lookup the abbreviation
     * @return abbreviation of the specified day of week
     */
    public static String getDOWAbbrev(Context context, String sDay) {

        // stage the index
        int index = Utils.ParseInteger(sDay);
        try {
            Resources resources = context.getResources();
            // sDay is expected to be a digit string from ForecastParser.ParseDayOfWeek. Values
            // outside 0 to 6, including unconverted names, give "".
            switch (index) {
            case 0:
                return resources.getString(R.string.sunday_abbr);
            case 1:
               return resources.getString(R.string.monday_abbr);
            case 2:
               return resources.getString(R.string.tuesday_abbr);
            case 3:
            	return resources.getString(R.string.wednesday_abbr);
            case 4:
            	return resources.getString(R.string.thursday_abbr);
            case 5:
            	return resources.getString(R.string.friday_abbr);
            case 6:
            	return resources.getString(R.string.saturday_abbr);
                default:
            	   return "";
            }
        } catch (Exception e) {
            Diagnostics.e(TAG, "getDOWAbbrev error for " + sDay);
        }

                // Reached only when the resource lookup throws. The error is logged and "" is
                // returned.
                return "";

    }

    /**
     * gets string describing day segment identified by the caller
     */
    static public String getDaySegment(Context context,
            String daySegment) {

        // Anything other than "0", "1" or "2", including an unconverted segment name, is shown as
        // night.
        Resources resources = context.getResources();
        
        // morning
        if (daySegment.equals("0")) {
            return resources.getString(R.string.morning);
        }

        // afternoon
        if (daySegment.equals("1")) {
        	return resources.getString(R.string.afternoon);
        }

        // evening
        if (daySegment.equals("2")) {
        	return resources.getString(R.string.evening);
        }

        // night
        return resources.getString(R.string.night);
    }


    public boolean isRadarImageAvailable() {
        return RadarImageAvailable;
    }// isRadarImageAvailable

    /**
     * the id associated with this weather data
     */
    public String getId() {
        return mItemId;
    }// getId

    /**
     * return city, state or city, country
     */
    public String getLocation() {
        StringBuilder sb = new StringBuilder();
        // E.g. "Springfield", "IL" gives "Springfield, IL". With no state, "City, Country" is
        // used, and with no city the item id is used.
        if(City.length() > 0 && State.length() > 0){
            sb.append(City).append(",").append(" ").append(State);
        } else if(City.length() > 0 && Country.length() > 0){
            sb.append(City).append(",").append(" ").append(Country);
        } else if (City.length() > 0) {
            sb.append(City);
            if (PostalCode.length() > 0)
            	sb.append(",").append(" ").append(PostalCode);
        } else {
        	sb.append(mItemId);
        }

        return sb.toString();
    }

    /**
     * get description of current conditions
     */
    public String getDescription(){
        String sDescription = "";
        // get(0) relies on the list being created only by addCurrent, so the first current item is
        // the one reported.
        if(mCurrentItems != null){
            CurrentItem thisItem = mCurrentItems.get(0);
            sDescription = thisItem.Description;
        }

        return sDescription;
    }// getDescription

    /**
     * get graphic representing current conditions
     */
    public int getImage(){
        int image = 0;
        if(mCurrentItems != null){
            CurrentItem thisItem = mCurrentItems.get(0);
            image = thisItem.Image;
        }
        return image;
    }// getImage

    /**
     * utility function converts fahrenheit temperatures to celcius
     */
    public static String handleCelcuis(boolean bUseCelsius, String sTemp) {
        if (bUseCelsius) {
            try {
                int nTemp = Integer.parseInt(sTemp);
                // Truncates toward zero: 212 gives 100, 33 gives 0 (0.55), and 0 gives -17
                // (-17.7). A non-numeric value is logged and returned unconverted.
                sTemp = String.valueOf((int) (0.5555555555555556 * (nTemp - 32)));
            } catch (Exception e) {
                Diagnostics.w("LocationItem", e);
            }
        }

    	    return sTemp;
    }	
	
    /**
     * get value of the current temperature
     */
    public String getTemperature(boolean bUseCelcius){
        StringBuilder sb = new StringBuilder();
        if(mCurrentItems != null){
            CurrentItem thisItem = mCurrentItems.get(0);
            String sTemp = thisItem.getTemperature(bUseCelcius);
            sb.append(sTemp);
            // The degree sign is appended whenever a current item exists, even if the temperature
            // text is empty.
            sb.append(Html.fromHtml("&#176;"));
        }
        return sb.toString();
    }// getTemperature

    /**
     * get value of the current 'feels like' temperature
     */
    public String getComfort(boolean bUseCelcius){
        StringBuilder sb = new StringBuilder();
        if(mCurrentItems != null){
            CurrentItem thisItem = mCurrentItems.get(0);
            String sTemp = thisItem.getComfortLevel(bUseCelcius);
            // Unlike getTemperature, no degree sign is added when the comfort value is empty, so
            // the result is "".
            if(sTemp != null && sTemp.length() > 0){
                sb.append(sTemp);
                sb.append(Html.fromHtml("&#176;"));
                           }
            }
        return sb.toString();
    }// getComfort

    /**
     * get the number of DayOfWeekItems contained in this
     */
    public int getDowCount() {
        return this.mDowItems != null ? this.mDowItems.size() : 0;
    }// getDowCount

    /**
     * get the specified DayOfWeekItem
     */
    public DayOfWeekItem getDow(int index) {
        // Returns null only when nothing was added. An out-of-range index on an existing list
        // throws IndexOutOfBoundsException. The other indexed getters behave the same way.
        return this.mDowItems != null ? this.mDowItems.get(index) : null;
    }// getDow
 
    /**
     * add the provided DayOfWeekItem to the LocationItem
     */
    public void addDow(DayOfWeekItem item) {
        // The list is created lazily so that the count getters can report 0 without allocating.
        if (this.mDowItems == null) {
            this.mDowItems = new ArrayList<DayOfWeekItem>();
        }
        this.mDowItems.add(item);
    }// addDow

    /**
     * get the number of CurrentItems contained in this
     */
    public int getCurrentCount() {
        return this.mCurrentItems != null ? this.mCurrentItems.size() : 0;
    }// getCurrentCount

    /**
     * get the specified CurrentItem
     */
    public CurrentItem getCurrent(int index) {
        return this.mCurrentItems != null ? this.mCurrentItems.get(index) : null;
    }// getCurrent

    /**
     * add the provided CurrentItem to the LocationItem
     */
    public void addCurrent(CurrentItem item) {
        if (this.mCurrentItems == null) {
            this.mCurrentItems = new ArrayList<CurrentItem>();
        }
        this.mCurrentItems.add(item);
    }// addCurrent
 
    /**
     * get the number of DetailItems contained in this
     */
    public int getDetailCount() {
        return this.mDetailItems != null ? this.mDetailItems.size() : 0;
    }// getDetailCount

    /**
     * get the specified DetailItem
     */
    public DetailItem getDetail(int index) {
        return this.mDetailItems != null ? this.mDetailItems.get(index) : null;
    }// getDetail

    /**
     * add the provided DetailItem to the LocationItem
     */
    public void addDetail(DetailItem item) {
        if (this.mDetailItems == null) {
            this.mDetailItems = new ArrayList<DetailItem>();
        }
        this.mDetailItems.add(item);
    }// addDetail

    /**
     * get the number of MarineItems contained in this
     */
    public int getMarineCount() {
        return this.mMarineItems != null ? this.mMarineItems.size() : 0;
    }// getMarineCount

    /**
     * get the specified MarineItem
     */
    public MarineItem getMarine(int index) {
        return this.mMarineItems != null ? this.mMarineItems.get(index) : null;
    }// getMarine

    /**
     * add the provided MarineItem to the LocationItem
     */
    public void addMarine(MarineItem item) {
        if (this.mMarineItems == null) {
            this.mMarineItems = new ArrayList<MarineItem>();
        }
        this.mMarineItems.add(item);
    }// addMarine
   
    /**
     * get the number of LocationAlerts describing watches
     */
    public int getWatchesCount() {
        return this.mWatches != null ? this.mWatches.size() : 0;
    }// getWatchesCount

    /**
     * get the specified LocationAlert describing watches
     */
    public LocationAlert getWatch(int index) {
        return this.mWatches != null ? this.mWatches.get(index) : null;
    }// getWatch

    /**
     * add the provided LocationAlert describing watches
     */
    public void addWatch(LocationAlert item) {
        if (this.mWatches == null) {
            this.mWatches = new ArrayList<LocationAlert>();
        }
        this.mWatches.add(item);
    }// addWatch

    /**
     * determines if this contains any alerts
     */
    public boolean hasAlerts() {
        return (this.getWarningsCount() + this.getWatchesCount()) > 0 ? true
                : false;
    }// hasAlerts

    /**
     * get the number of LocationAlerts describing warnings
     */
    public int getWarningsCount() {
        return this.mWarnings != null ? this.mWarnings.size() : 0;
    }// getWarningsCount

    /**
     * get the specified LocationAlert describing warnings
     */
    public LocationAlert getWarning(int index) {
        return this.mWarnings != null ? this.mWarnings.get(index) : null;
    }// getWarning

    /**
     * add the provided LocationAlert describing warnings
     */
    public void addWarning(LocationAlert item) {
        if (this.mWarnings == null) {
            this.mWarnings = new ArrayList<LocationAlert>();
        }
        this.mWarnings.add(item);
    }// addWarning

}// LocationItem
