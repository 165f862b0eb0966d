/*
 * Static helpers for the current time in milliseconds and for day boundaries in the device's
 * default time zone.
 */
package com.obvanix.chali.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

    public static long longTime (){
        Date date=new Date();
        Log.i("0000000000",date.getTime()+"");
        return date.getTime();
    }
    /**
     * Logs the instant's clock time and then parses it back; parsing HH:mm:ss alone gives that
     * clock time measured from the epoch, which is printed, not returned.
     */
    public static void getOneTime(Long time){
        SimpleDateFormat formatter;
        long lt = 0;
        formatter = new SimpleDateFormat("HH:mm:ss");
        String ctime = formatter.format(new Date(time));
        Log.i("0000000000000",ctime);
        try {
            lt = formatter.parse(ctime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        System.out.println(lt);
    }
    public static long getDay(){
        // 24 hours in milliseconds: 1000*60*60*24 = 86,400,000, computed in int and still within
        // range.
        return 1000*60*60*24;
    }
    public static long getTime(Long time){
        SimpleDateFormat formatter;
        // Drops the time of day by formatting only the date and parsing it back, e.g. 15:30 on
        // some day becomes 00:00 of that day in the default zone; 0 is returned if parsing fails.
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        String ctime = formatter.format(new Date(time));
        long lt = 0;
        try {
            lt = formatter.parse(ctime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lt;
    }
}
