/*
 * Wraps a java.util.Date with a converted flag marking that the value already holds Istanbul
 * wall-clock time. Values move to and from yyyyMMdd or yyyyMMddHHmmss numbers in the default zone.
 * convertToIstanbul shifts at most once, and getElapsedText and setTimeOfDayToNow take the current
 * time shifted the same way when the flag is set. Parcels carry the epoch millis, then one flag
 * byte.
 */
package club.cyvenix.mobile.android.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import club.cyvenix.mobile.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Date implements Parcelable {

    /**
     * Reads the long and then the byte, in the order writeToParcel wrote them. markConverted
     * restores the flag without shifting again, since the millis already hold the shift.
     */
    public static final Parcelable.Creator<Date> CREATOR = new Creator() {

        @Override
        public Date createFromParcel(Parcel parcel) {
            Date result = new Date(new java.util.Date(parcel.readLong()));
            if (parcel.readByte() == 1){
                result.markConverted();
            }
            return result;
        }

        @Override
        public Date[] newArray(int size) {
            return new Date[size];
        }

    };

    private java.util.Date value;
    private boolean converted = false;

    /**
     * A null input formats the current time. The result is the date's digits in the default zone:
     * 8 digits when smallDate is set, 14 otherwise.
     */
    private long formatToNumber(java.util.Date input, boolean smallDate){
        if (input == null) input = new java.util.Date();

        SimpleDateFormat tFormat = null;
        if (smallDate) {
            tFormat = new SimpleDateFormat("yyyyMMdd");
        } else {
            tFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        }

        return Long.parseLong(tFormat.format(input));
    }

    /**
     * Only 8- or 14-digit numbers are parsed. Any other length, or a parse failure swallowed by
     * the catch, returns null, which callers replace with the current time. SimpleDateFormat is
     * lenient by default, so out-of-range fields roll over instead of failing.
     */
    private java.util.Date parseDate(long input){

        java.util.Date result = null;

        if (String.valueOf(input).length() == 14 || String.valueOf(input).length() == 8){
            SimpleDateFormat tFormat = null;

            if (String.valueOf(input).length() == 8){
                tFormat = new SimpleDateFormat("yyyyMMdd");
            }
            if (String.valueOf(input).length() == 14){
                tFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            }

            try {
                result = tFormat.parse(String.valueOf(input));
            } catch (Exception e) {}
        }

        return result;
    }

    /**
     * Adds the Istanbul offset minus the default zone's offset, so reading the result in the
     * default zone shows Istanbul's clock. If Istanbul is three hours ahead, 10,800,000 ms are
     * added; if the default zone is Istanbul, nothing is added.
     */
    private java.util.Date shiftToIstanbul(java.util.Date dateObj) {
        Calendar cDate = Calendar.getInstance();
        cDate.setTime(dateObj);

        TimeZone tzIstanbul = TimeZone.getTimeZone("Europe/Istanbul");
        TimeZone tzDefault = TimeZone.getDefault();

        // Both zone offsets are taken at dateObj, so they already hold any summer time.
        int timeZoneOffset = tzIstanbul.getOffset(dateObj.getTime()) - tzDefault.getOffset(dateObj.getTime());

        cDate.add(Calendar.MILLISECOND, timeZoneOffset);

        return cDate.getTime();
    }

    public long toNumber(boolean smallDate){
        return formatToNumber(value, smallDate);
    }

    public Date(){
        value = new java.util.Date();
    }

    public Date(java.util.Date inDate){
        value = inDate;
        if (value == null) value = new java.util.Date();
    }

    /**
     * The copy shares the source's java.util.Date object and keeps its flag. A null source gives
     * the current time, unconverted.
     */
    public Date(Date inDate){
        if (inDate == null) inDate = new Date();

        value = inDate.value;
        converted = inDate.converted;
    }

    public Date(long inDate){
        value = parseDate(inDate);
        if (value == null) value = new java.util.Date();
    }

    /**
     * Calling this again leaves the value alone, so the shift is never applied twice.
     */
    public Date convertToIstanbul(){
        if (!converted){
            converted = true;
            value = shiftToIstanbul(value);
        }
        return this;
    }

    /**
     * The value goes through its 14-digit form, which drops milliseconds, and a future time clamps
     * to zero. The largest whole unit wins: 90,000 ms gives 1 minute, and 8 days gives 1 week. A
     * parse failure leaves diff at 0, which yields 0 seconds. An empty string comes back only when
     * the number is not 14 digits.
     */
    public String getElapsedText(Context cx){
        String result = "";
        long value = formatToNumber(this.value, false);

        if (String.valueOf(value).length() == 14){
            SimpleDateFormat tFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            long diff = 0;
            try {
                // A converted date is Istanbul time, so it is compared with the time in Istanbul.
                diff = (converted ? shiftToIstanbul(new java.util.Date()) : new java.util.Date()).getTime() - tFormat.parse(String.valueOf(value)).getTime();
                if (diff < 0) diff = 0;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long diffSec = diff / 1000;
            long diffMin = diff / (60 * 1000);
            long diffHrs = diff / (60 * 60 * 1000);
            long diffDay = diff / (24 * 60 * 60 * 1000);
            long diffWeek = diff / (7 * 24 * 60 * 60 * 1000);

            if (diffWeek >= 1){
                result = String.format("%s%s", diffWeek, cx.getResources().getString(R.string.weekchar));
            }else if (diffDay >= 1) {
                result = String.format("%s%s", diffDay, cx.getResources().getString(R.string.daychar));
            }else if (diffHrs >= 1){
                result = String.format("%s%s", diffHrs, cx.getResources().getString(R.string.hourchar));
            }else if (diffMin >= 1){
                result = String.format("%s%s", diffMin, cx.getResources().getString(R.string.minutechar));
            }else{
                result = String.format("%s%s", diffSec, cx.getResources().getString(R.string.secondchar));
            }
        }

        return result;
    }

    public Date markConverted(){
        converted = true;
        return this;
    }

    /**
     * Formats to yyyyMMdd and parses that back, leaving midnight of the same day in the default
     * zone. The flag is unchanged.
     */
    public Date truncateToDay(){
        this.value = parseDate(formatToNumber(this.value, true));
        return this;
    }

    /**
     * Keeps the date and replaces hour, minute, second and millisecond with the current ones,
     * taken from the Istanbul-shifted current time when converted.
     */
    public Date setTimeOfDayToNow(){
        if (converted){
            java.util.Date cDate = shiftToIstanbul(new java.util.Date());

            Calendar cNow = Calendar.getInstance();
            cNow.setTime(cDate);

            Calendar cObject = Calendar.getInstance();
            cObject.setTime(this.value);

            cObject.set(Calendar.HOUR_OF_DAY, cNow.get(Calendar.HOUR_OF_DAY));
            cObject.set(Calendar.MINUTE, cNow.get(Calendar.MINUTE));
            cObject.set(Calendar.SECOND, cNow.get(Calendar.SECOND));
            cObject.set(Calendar.MILLISECOND, cNow.get(Calendar.MILLISECOND));
            this.value = cObject.getTime();
        }else{
            Calendar cNow = Calendar.getInstance();

            Calendar cObject = Calendar.getInstance();
            cObject.setTime(this.value);

            cObject.set(Calendar.HOUR_OF_DAY, cNow.get(Calendar.HOUR_OF_DAY));
            cObject.set(Calendar.MINUTE, cNow.get(Calendar.MINUTE));
            cObject.set(Calendar.SECOND, cNow.get(Calendar.SECOND));
            cObject.set(Calendar.MILLISECOND, cNow.get(Calendar.MILLISECOND));
            this.value = cObject.getTime();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(value.getTime());
        parcel.writeByte((byte) (converted ? 1 : 0));
    }

    public java.util.Date getValue(){
        return value;
    }

}
