/*
 * Tracks which pages of each edition a reader has opened and enforces a per-edition page limit,
 * using static fields and the shared MeteringSingleton store. checkAccess installs a listener
 * that, when the limit is hit, sets the flag, records it and closes the reader for the given
 * activity. It then passes the page record to deserializeJsonObject. Each page becomes a key of
 * edition id plus page number, which canAddItemToHashMap allows if seen, blocks at the limit, or
 * stores.
 */
package com.sollario.feedapp.metering;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.feedapp.PageEventListener;
import com.sollario.reader_sdk.ReaderManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMetering {
    public static boolean meteringEnabled;
    public static boolean hasExceded;
    public static boolean hasMetering;
    private static boolean meteringBoolean;
    private static final String TAG = "MyActivity";
    private static PageEventListener mPageEventListener;
    /**
     * Compared for equality with the edition's stored count, so the limit triggers when exactly
     * this many pages of that edition are already stored.
     */
    public static int maxPageCount;

    public static boolean getMeteringBoolean() {
        return meteringBoolean;
    }
    public static void setMyMeteringBoolean(boolean boolVar){
        meteringBoolean = boolVar;
    }

    public static void setOnEventListener(PageEventListener pageEventListener){
        mPageEventListener = pageEventListener;
    }

    /**
     * True only when the count is strictly above the maximum: with a maximum of 5, a count of 5
     * gives false and 6 gives true.
     */
    public static Boolean exceedsMaxPageCount(int maxPageCount, int meterPageCount){
        if(meterPageCount>maxPageCount){
            return true;
        }
        return false;
    }

    public static void checkAccess(JSONObject mainObject, AppCompatActivity activity) {
        // The listener is replaced on every call, so only the activity passed last is closed when
        // the limit is reached.
        setOnEventListener(new PageEventListener() {
            @Override
            public void onEvent() {
                //set boolean to indicate the metering limit was reached
                setMyMeteringBoolean(true);
                MeteringSingleton.getInstance().put("meteringBool", String.valueOf(meteringBoolean));

                ReaderManager.getInstance().killReader(activity);

            }
        });

        // Runs after the listener is set; without a listener canAddItemToHashMap never takes the
        // limit branch and simply stores the page.
        deserializeJsonObject(mainObject);

    }
    public static HashMap<String, String> convertMapString(String myStr){
        // strip the surrounding braces
        myStr = myStr.substring(1, myStr.length() - 1);
        String[] arrOfStr = myStr.split(",");
        HashMap<String,String> myMap = new HashMap<String,String>();

        for(int i=0; i<arrOfStr.length; i++){
            String[] newArr = (arrOfStr[i].split(":"));
            String editionkey = newArr[0];
            String pageViewkey = newArr[1];
            myMap.put(editionkey.trim(), pageViewkey.trim());
        }
        return myMap;
    }
    public static HashMap<String, String> setHashMap(String meterMapString){
        // Null or empty input starts a fresh empty map instead of parsing.
        if((meterMapString != null) && !meterMapString.isEmpty()){
            Log.d(TAG, "existing Map");
            HashMap<String,String> myExistmap = convertMapString(meterMapString);

            return MeteringSingleton.getInstance().setMeteringMap(myExistmap);
        }
        else{
            Log.d(TAG, "NEW Map");
            HashMap<String,String> newMap = new HashMap<String,String>();
            return MeteringSingleton.getInstance().setMeteringMap(newMap);
        }
    }
    public static void deserializeJsonObject(JSONObject jsonObject){

        HashMap<String,String> Map2 = MeteringSingleton.getInstance().getMeteringHashMap();

        Log.d(TAG, Map2.toString());

        try{
            // A missing editionguid or pagesViewed key throws JSONException, which is caught and
            // logged, so no page is processed.
            JSONObject jsonObject2 = new JSONObject(jsonObject.toString());
            String edition = jsonObject2.get("editionguid").toString();
            JSONArray finalArray = jsonObject2.getJSONArray("pagesViewed");
            // Records the flag's current value before any page is checked; the listener overwrites
            // it with true if the limit is reached.
            MeteringSingleton.getInstance().put("meteringBool", String.valueOf(meteringBoolean));
            if(finalArray.length()>1){
                for(int k=0; k<finalArray.length(); k++){
                    String pageNumber = finalArray.getString(k);
                    int pageNumberInt = finalArray.getInt(k);
                    // Edition "abc" and page 3 give the key "abc3".
                    String mapKey = edition + pageNumber;
                    String myeditionentry = edition;
                    canAddItemToHashMap(mapKey, myeditionentry, pageNumberInt);
                }
            }
            else{
                //single page entry
                String pageNumber = finalArray.getString(0);
                // With an empty array, reading index 0 throws JSONException, which is caught and
                // logged, so nothing is stored.
                int pageNumberInt = finalArray.getInt(0);
                String mapKey = edition + pageNumber;
                String myeditionentry = edition;
                canAddItemToHashMap(mapKey, myeditionentry, pageNumberInt);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    public static void canAddItemToHashMap(String key, String edition, int pageToStore){
        // A page already stored is allowed again without counting toward the limit.
        if(MeteringSingleton.getInstance().getMeteringHashMap().containsKey(key)){
            io.flutter.Log.d(TAG,"ALLOW");
        }
        else if(mPageEventListener != null && countEditionEntries(edition) == maxPageCount){
            Log.d(TAG, String.valueOf(pageToStore));
            MeteringSingleton.getInstance().put("lastPage", String.valueOf(pageToStore));
            mPageEventListener.onEvent();
            io.flutter.Log.d(TAG,"EXIT");
        }
        else{
            MeteringSingleton.getInstance().put(key, edition);
        }
    }
    public static int countEditionEntries(String edition){
        int max = 0;
        for (Map.Entry<String, String> mapElement : MeteringSingleton.getInstance().getMeteringHashMap().entrySet()) {
            // Matches by substring, so any stored value that contains the edition id is counted.
            if(mapElement.getValue().contains(edition)){
                max += 1;
            }
        }
        return max;
    }
}
