/*
 * Holds one pickup point, filled field by field or from a delivery-offer pickup location plus its
 * offer id and price, and turns its data into display text. The two validate methods decide
 * whether a point is usable. validate also copies title and address into each other, so run it
 * before reading title. workingHours feeds two formatters: one picks the entry for a given date's
 * weekday, the other groups consecutive days. paymentTypes feeds the payment annotation.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.jsonMirrors.basket3.GetDeliveryOffersJM;
import com.brimeto.newCore.jsonMirrors.salelocation.Hour;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PickupPointDTO {
    public static final String DATE_TIME_AVAILABLE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String DATE_TIME_AVAILABLE_FORMAT_EXTENDED = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Constant names must match the English day names stored in Hour.dayOfWeek, because the
     * marker-screen formatter looks them up with valueOf. Each label is exactly two characters,
     * and that formatter relies on this when it checks the tail of its buffer.
     */
    private enum DayOfWeek {
        Monday("Пн"),
        Tuesday("Вт"),
        Wednesday("Ср"),
        Thursday("Чт"),
        Friday("Пт"),
        Saturday("Сб"),
        Sunday("Вс");
        private final String text;

        private DayOfWeek(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public String id;
    public String deliveryOfferId;
    public String address;
    public int price;
    public String type;
    public double latitude;
    public double longitude;
    public String addresObjectName;
    public ArrayList<Hour> workingHours;
    public String pedestrainRouteText;
    public ArrayList<String> subwayStations;
    public String title;
    public ArrayList<String> paymentTypes;
    public int maxStorageDuration;

    public Date dateTimeAvailable;

    public PickupPointDTO() {}

    /**
     * The location's title is stored as address, and title stays null until validate copies it
     * over. The availability time is parsed with the seconds-precision pattern.
     */
    public PickupPointDTO(GetDeliveryOffersJM.PickupLocation pickupLocation, String backendId, int price) {
        this.id = pickupLocation.id;
        this.deliveryOfferId = backendId;
        this.address = pickupLocation.title;
        this.price = price;
        this.paymentTypes = pickupLocation.paymentTypes;

        dateTimeAvailable = CoreUtils.parseDate(pickupLocation.dateTimeAvailableISO8601, DATE_TIME_AVAILABLE_FORMAT);
    }

    public Date getDateTimeAvailable() {
        return dateTimeAvailable;
    }

    public String getDateTimeAvailableAsString(String pattern) {
        return dateTimeAvailable != null ? new SimpleDateFormat(pattern).format(dateTimeAvailable) : null;
    }

    /**
     * Compares the date's US-English full weekday name, such as "Monday", exactly against each
     * entry's dayOfWeek and turns the first match's "HH:mm:ss" times into "09:00 - 21:00". Returns
     * null when nothing matches, when workingHours is null or when a time fails to parse, since
     * every exception is swallowed.
     */
    public String getWorkingHoursString(Date date) {
        String result = null;

        try {
            String currentDayName = new SimpleDateFormat("EEEE", Locale.US).format(date);

            for (Hour h : workingHours) {
                if (currentDayName.equals(h.dayOfWeek)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    Date openTime = sdf.parse(h.openTime);
                    Date closeTime = sdf.parse(h.closeTime);

                    SimpleDateFormat newSdf = new SimpleDateFormat("HH:mm");
                    result = newSdf.format(openTime) + " - " + newSdf.format(closeTime);

                    return result;
                }
            }
        } catch (Throwable ex) {
            // do nothing
        }

        return result;
    }

    /**
     * Builds a compact schedule such as "Пн-Пт 09:00-21:00; Сб-Вс 10:00-18:00" by folding
     * consecutive active days with equal hours into one range. A range is opened by writing its
     * first day label. It is closed, with its hours, when the hours change, an inactive day
     * appears or the list ends. Any exception, such as an unknown day name in valueOf, stops the
     * loop and the text built so far is returned. An all-inactive list gives "".
     */
    public String getWorkingHoursForMarkerPickupPointScreen() {
        StringBuffer stringBuffer = new StringBuffer();
        boolean isActiveLast = true;
        String closeDayPrevious = null;
        Date closeTimePrevious = null;
        Date openTimePrevious = null;
        int index = 0;
        try {
            for (Hour h : workingHours) {

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date openTime = sdf.parse(h.openTime);
                Date closeTime = sdf.parse(h.closeTime);
                String closeDay = DayOfWeek.valueOf(h.dayOfWeek).toString();

                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                // An inactive day closes any open range and is then skipped, so the previous
                // active day's values stay in place. Setting isActiveLast to false makes the next
                // active day start a new range after "; ".
                if (!h.isActive) {
                    if (openTimePrevious!=null && closeTimePrevious!=null){
                        // The buffer ends with the previous label only when that same day opened
                        // the range, so the range is one day and gets just its hours, as in "Пн
                        // 09:00-21:00". Otherwise "-" and the last day close the range.
                        String testClosedDay = stringBuffer.substring(stringBuffer.length()-2, stringBuffer.length());
                        if (testClosedDay.equals(closeDayPrevious)){
                            stringBuffer.append(" "+ dateFormat.format(openTimePrevious) +"-"+ dateFormat.format(closeTimePrevious));
                        } else {
                            if (isActiveLast){
                                stringBuffer.append("-"+closeDayPrevious + " " + dateFormat.format(openTimePrevious) +"-"+ dateFormat.format(closeTimePrevious));
                            }

                        }
                    }
                    isActiveLast = false;
                    index++;
                    continue;
                }

                if (openTimePrevious!=null && closeTimePrevious!=null){
                    // The hours differ or a closed day came in between, so the open range ends
                    // here. Example with Mon to Fri 09:00-21:00 and then Sat 10:00-18:00: at Sat
                    // the buffer ends with "Пн", not "Пт", so "-Пт 09:00-21:00" is appended and ";
                    // Сб" opens the next range.
                    if (!isActiveLast || !openTimePrevious.equals(openTime) || !closeTimePrevious.equals(closeTime)){

                        String testClosedDay = stringBuffer.substring(stringBuffer.length()-2, stringBuffer.length());

                        if (testClosedDay.equals(closeDayPrevious)){
                            stringBuffer.append(" "+ dateFormat.format(openTimePrevious) +"-"+ dateFormat.format(closeTimePrevious));
                        } else if (isActiveLast) {
                            stringBuffer.append("-"+closeDayPrevious + " " + dateFormat.format(openTimePrevious) +"-"+ dateFormat.format(closeTimePrevious));
                        }

                        // The last entry has no later day to close its range, so its hours are
                        // written right away.
                        if (index >= workingHours.size() - 1) {
                            stringBuffer.append("; ");
                            stringBuffer.append(closeDay + " " + dateFormat.format(openTime) +"-"+ dateFormat.format((closeTime)));
                        }
                        else{
                            stringBuffer.append("; ");
                            stringBuffer.append(closeDay);
                        }

                    } else {
                        // The hours match the open range, so nothing is written unless this is the
                        // last entry, which closes the range with its own label, as in "-Вс
                        // 10:00-18:00".
                        if (workingHours.size()-1==index){
                            stringBuffer.append("-"+closeDay +" " + dateFormat.format(openTime) +"-"+ dateFormat.format(closeTime));
                        }
                    }
                    isActiveLast = true;

                } else {
                    // The first active day opens the text with its label, plus its hours when it
                    // is the last entry.
                    stringBuffer.append(closeDay);
                    if (index >= workingHours.size() - 1)
                        stringBuffer.append(" " + dateFormat.format(openTime) + "-" + dateFormat.format(closeTime));
                    isActiveLast = true;
                }
                openTimePrevious = openTime;
                closeTimePrevious = closeTime;
                closeDayPrevious = closeDay;
                index++;
            }
        } catch (Throwable ignore) {}
        return String.valueOf(stringBuffer);
    }


    /**
     * Requires id, deliveryOfferId and a title or an address. Fills whichever of title and address
     * is missing from the other, then rejects a null type or exactly "incityhub". The fields are
     * changed even when the result is false.
     */
    public boolean validate() {
        if (id == null || deliveryOfferId == null || (title == null && address == null)) {
            return false;
        }

        if (title == null)
            title = address;

        if (address == null)
            address = title;

        if (type == null || type.equals("incityhub"))
            return false;

        return true;
    }

    /**
     * Unlike validate, this needs no offer id or title, but it rejects a point whose latitude or
     * longitude is exactly 0.
     */
    public boolean validateForPointWithoutDeliveryInformation() {
        if (id == null || type == null || type.equals("incityhub"))
            return false;

        if (latitude==0 || longitude==0)
            return false;

        return true;
    }

    /**
     * Codes are matched case-insensitively, repeats collapse, and phrases always come in the order
     * cash, card, credit, gift: ["GC", "cod"] gives "Наличными, подарочной картой". Only the first
     * phrase is capitalized. A null list, an empty list or one with only unknown codes gives "".
     */
    public String buildAnnotation(){
        StringBuilder buildString = new StringBuilder("");
        if (paymentTypes!=null && !paymentTypes.isEmpty()){
            boolean isCash = false;
            boolean isBankCard = false;
            boolean isCredit = false;
            boolean isGift = false;

            for (String pt: paymentTypes){
                switch (pt.toLowerCase()){
                    case "cash":
                    case "cod": isCash = true;break;
                    case "dcod":
                    case "paymentbycard": isBankCard = true;break;
                    case "fin": isCredit = true;break;
                    case "gc": isGift = true;break;
                    default: break;
                }
            }

            if (isCash){
                buildString.append("Наличными");
            }

            if (isBankCard){
                if (!buildString.toString().equals("")) {
                    buildString.append(", банковской картой");
                } else {
                    buildString.append("Банковской картой");
                }
            }

            if (isCredit){
                if (!buildString.toString().equals("")) {
                    buildString.append(", в кредит");
                } else {
                    buildString.append("В кредит");
                }
            }

            if (isGift){
                if (!buildString.toString().equals("")) {
                    buildString.append(", подарочной картой");
                } else {
                    buildString.append("Подарочной картой");
                }
            }
        }

        return buildString.toString();
    }

    /**
     * Null fields print as "{null}", and a null payment list prints as "[null]".
     */
    @Override
    public String toString() {
        String result = "{";

        result += "id: " + (id != null ? id : "{null}");
        result += ", address: " + (address != null ? address : "{null}");
        result += ", dateTimeAvailable: " + (dateTimeAvailable != null ? dateTimeAvailable : "{null}");
        result += ", price: " + price;
        result += ", deliveryOfferId: " + (deliveryOfferId != null ? deliveryOfferId : "{null}");
        result += ", paymentTypes: " + (paymentTypes != null ? paymentTypes : "[null]");

        return result + "}";
    }
}
