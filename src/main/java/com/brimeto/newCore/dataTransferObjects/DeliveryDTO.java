/*
 * Turns one delivery offer from the server into an offer with per-day delivery slots, then answers
 * questions about which dates it covers and how it sorts against other offers. The constructor
 * reads the rate type. Precise offers reuse the received intervals and stamp them with this
 * offer's id and price. Standard offers get one 10:00–23:00 slot for each day in the available
 * range. The date helpers getMinAvailableDate and getMaxAvailableDate work from the intervals when
 * there are any, otherwise from dateTimeAvailable. validateDate, getIntervalForDate and compareTo
 * all build on those two helpers. validateExpressDelivery changes the intervals list in place.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.jsonMirrors.basket3.GetDeliveryOffersJM;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DeliveryDTO implements Comparable {

    /**
     * A fixed 86,400,000 ms per day. Adding it ignores daylight-saving shifts, so results are
     * truncated again with CoreUtils.startOfDay wherever a day boundary matters.
     */
    public static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
    public static final String DELIVERY_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * The constructor marks a precise offer as express when its delivery rate id equals either of
     * these two ids.
     */
    public static final String EXPRESS_TEST_ID = "8f23ed8b9a134fbc95049daffddb66fb";
    public static final String EXPRESS_RELEASE_ID = "4695802415b24f48a3dea506765357f5";

    public static enum Type {
        PRECISE("precise"),
        STANDARD("standard");

        private String text;

        private Type(String text) {
            this.text = text;
        }

        /**
         * Returns the lowercase text, which is the same string the constructor's switch matches
         * against deliveryRate.type.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    public String deliveryOfferId;
    public int price;

    public Type type;
    /**
     * For precise offers this is the same list object as data.options.interval, so its elements
     * are shared with the JSON mirror. For standard offers it is built with one interval per day.
     * It stays null when the options or the type are missing.
     */
    public ArrayList<DeliveryIntervalDTO> intervals;

    public Date dateTimeAvailable;
    public GetDeliveryOffersJM.DeliveryRate deliveryRate;
    public boolean isExspress = false;

    public DeliveryDTO(GetDeliveryOffersJM data) {
        deliveryOfferId = data.deliveryOfferId;
        price = data.totalPrice;
        deliveryRate = data.deliveryRate;

        dateTimeAvailable = CoreUtils.parseDate(data.dateTimeAvailable, DELIVERY_DATE_FORMAT);
        // Truncating to midnight lines dateTimeAvailable up with the other day values compared in
        // validateExpressDelivery and getMinAvailableDate.
        dateTimeAvailable = CoreUtils.startOfDay(dateTimeAvailable);

        // An unknown or missing rate type leaves type and intervals null, so validate() returns
        // false for such an offer.
        if (data.deliveryRate != null && data.deliveryRate.type != null) {
            switch (data.deliveryRate.type) {
                case "precise":
                    type = Type.PRECISE;
                    // deliveryRate.id must be non-null here, because equals is called on it
                    // directly.
                    isExspress = (data.deliveryRate.id.equals(EXPRESS_TEST_ID) || data.deliveryRate.id.equals(EXPRESS_RELEASE_ID));
                    if (data.options != null) {
                        if (data.options.interval != null && !data.options.interval.isEmpty()) {
                            // Each received interval is tagged PRECISE and then stamped with this
                            // offer's id and total price, so it can be sorted and matched on its
                            // own.
                            for (DeliveryIntervalDTO deliveryInterval : data.options.interval) {
                                deliveryInterval.intervalType = Type.PRECISE;
                            }
                        }
                        intervals = data.options.interval;
                        if (intervals != null) {
                            for (DeliveryIntervalDTO interval : intervals) {
                                interval.deliveryOfferId = deliveryOfferId;
                                interval.price = price;
                            }
                        }
                    }
                    break;
                case "standard":
                    type = Type.STANDARD;
                    // Standard offers come without intervals, so one all-day slot is generated for
                    // each day in the range. intervals is still null at this point, so
                    // getMinAvailableDate returns the later of tomorrow's midnight and
                    // dateTimeAvailable. getMaxAvailableDate returns midnight of dateTimeAvailable
                    // plus 14 days.
                    if (dateTimeAvailable != null) {
                        Date fromDate = getMinAvailableDate();
                        Date toDate = getMaxAvailableDate();
                        if (toDate != null) {
                            // toDate is moved one day past the last day so that the loop's strict
                            // < still includes that day. Example: available on day D with today
                            // before D-1 gives fromDate = D and toDate = D+15, so 15 slots are
                            // made, D through D+14.
                            toDate = CoreUtils.startOfDay(toDate);
                            addOneDay(toDate);
                        }
                        // fromDate is advanced in place by addOneDay. When dateTimeAvailable is
                        // the later date, getMinAvailableDate returns a new Date copy of it, so
                        // advancing fromDate does not move dateTimeAvailable.
                        while (fromDate != null && toDate != null && fromDate.getTime() < toDate.getTime()) {
                            // Each generated slot runs from 10:00 to 23:00 on its day, the hour
                            // pair that DeliveryIntervalDTO.compareTo ranks first. Its id stays
                            // null.
                            Date dateFrom = CoreUtils.withTimeOfDay(fromDate, 10, 0, 0, 0);
                            Date dateTo = CoreUtils.withTimeOfDay(fromDate, 23, 0, 0, 0);

                            DeliveryIntervalDTO interval = new DeliveryIntervalDTO();
                            interval.id = null;
                            interval.deliveryOfferId = deliveryOfferId;
                            interval.price = price;

                            String timeString = "с 10:00 до 23:00";
                            interval.timeString = timeString;

                            interval.setDateFrom(dateFrom);
                            interval.setDateTo(dateTo);
                            interval.intervalType = Type.STANDARD;

                            if (intervals == null) {
                                intervals = new ArrayList<>();
                            }
                            intervals.add(interval);
                            addOneDay(fromDate);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return deliveryOfferId + "";
    }

    /**
     * Changes the given Date in place by one calendar day in the default time zone, so callers
     * must pass a Date they own.
     */
    private static void addOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        date.setTime(calendar.getTimeInMillis());
    }

    public boolean isStandard() {
        return Type.STANDARD.equals(type);
    }

    public boolean isPrecise() {
        return Type.PRECISE.equals(type);
    }

    // returns true if supports this date (make comparison by zero time)
    public boolean validateDate(Date date) {
        // Accepts dates in the half-open range from midnight of the min day up to midnight of the
        // max day plus 24h. Example: min on the 3rd and max on the 5th accepts everything from the
        // 3rd 00:00 until just before the 6th 00:00. If either bound is null the result is false.
        // date must be non-null.
        Date start = getMinAvailableDate();
        if (start != null) {
            start = CoreUtils.startOfDay(start);
        }
        Date end = getMaxAvailableDate();
        if (end != null) {
            end = CoreUtils.startOfDay(end);
            end.setTime(end.getTime() + MILLISECONDS_PER_DAY);
        }

        return (start != null && end != null && date.getTime() >= start.getTime() && date.getTime() < end.getTime());
    }

    /**
     * Without intervals, the earliest day is the later of tomorrow's midnight and
     * dateTimeAvailable. With intervals, it is the smallest fromDate that parses, and unparseable
     * ones are skipped. Returns null if nothing qualifies.
     */
    public Date getMinAvailableDate() {
        Date result = null;

        if (intervals == null || intervals.isEmpty()) {
            if (dateTimeAvailable != null) {
                Date today = new Date();
                today.setTime(today.getTime() + MILLISECONDS_PER_DAY);
                today = CoreUtils.startOfDay(today);
                result = today.after(dateTimeAvailable) ? today : new Date(dateTimeAvailable.getTime());
            }
        } else {
            for (DeliveryIntervalDTO interval : intervals) {
                if (interval.getFromDate() != null && (result == null || result.after(interval.getFromDate()))) {
                    result = interval.getFromDate();
                }
            }
        }

        return result;
    }

    /**
     * Returns null whenever getMinAvailableDate does. Without intervals it is midnight of
     * dateTimeAvailable plus 14 days; the int product 1,209,600,000 fits in an int. With intervals
     * it is the latest fromDate.
     */
    public Date getMaxAvailableDate() {
        Date result = null;

        Date min = getMinAvailableDate();
        if (min == null) {
            return result;
        }

        if (intervals == null || intervals.isEmpty()) {
            if (dateTimeAvailable != null) {
                Date hideDate = new Date();
                hideDate.setTime(dateTimeAvailable.getTime() + MILLISECONDS_PER_DAY * 14);
                hideDate = CoreUtils.startOfDay(hideDate);
                result = hideDate;
            }
        } else {
            for (DeliveryIntervalDTO interval : intervals) {
                if (interval.getFromDate() != null && (result == null || result.before(interval.getFromDate()))) {
                    result = interval.getFromDate();
                }
            }
        }

        return result;
    }

    public ArrayList<DeliveryIntervalDTO> getIntervals() {
        return intervals;
    }

    /**
     * Truncates date to midnight and requires it to pass validateDate. It then returns the first
     * interval whose fromDate falls on that same day, or null if none does.
     */
    public DeliveryIntervalDTO getIntervalForDate(Date date) {
        Date d = CoreUtils.startOfDay(date);
        if (validateDate(d) && intervals != null && !intervals.isEmpty()) {
            for (DeliveryIntervalDTO interval : intervals) {
                if (interval.getFromDate() != null && d.getTime() == CoreUtils.startOfDay(interval.getFromDate()).getTime()) {
                    return interval;
                }
            }
        }
        return null;
    }

    /**
     * Matching uses DeliveryIntervalDTO.equals, so intervals match by id and deliveryOfferId only,
     * not by their dates.
     */
    public boolean hasInterval(DeliveryIntervalDTO d) {
        ArrayList<DeliveryIntervalDTO> intervals = getIntervals();
        if (intervals != null && !intervals.isEmpty()) {
            for (DeliveryIntervalDTO interval : intervals) {
                if (interval.equals(d)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * True only when there is an offer id, a PRECISE or STANDARD type, a non-negative price and at
     * least one interval.
     */
    public boolean validate() {
        boolean result = deliveryOfferId != null
                && (Type.STANDARD.equals(type) || Type.PRECISE.equals(type))
                && (price >= 0)
                && (intervals != null && !intervals.isEmpty());

        return result;
    }




    /**
     * Returns true only when dateTimeAvailable falls on the current day, the intervals list is
     * non-empty and the current time lies in one of two windows. If any of these fails, or a time
     * string fails to parse (which is logged), it returns false. On success the first interval is
     * relabelled, its dates are reset and it becomes the only interval.
     */
    public boolean validateExpressDelivery() {
        boolean result = true;
        boolean today;
        boolean isTomorrow = false;
        boolean isInEveningTime = false;

        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            final Calendar now = Calendar.getInstance();
            final Calendar evening = Calendar.getInstance();
            final Calendar afterMidnight = Calendar.getInstance();
            final Calendar noon = Calendar.getInstance();

            final Date dateTimeAvailableCalendar = CoreUtils.startOfDay(dateTimeAvailable);
            final Date calendarTime = CoreUtils.startOfDay(now.getTime());
            if (intervals == null) {
                intervals = new ArrayList<>();
            }

            today = (dateTimeAvailableCalendar.compareTo(calendarTime) == 0);

            // Formatting and re-parsing with HH:mm:ss drops the date part. now and the fixed times
            // below therefore all land on the same base day and are compared by time of day only.
            now.setTime(sdf.parse(sdf.format(Calendar.getInstance().getTime())));
            afterMidnight.setTime(sdf.parse("00:00:00"));
            noon.setTime(sdf.parse("12:00:00"));
            evening.setTime(sdf.parse("20:00:00"));
            Calendar endOfDay = Calendar.getInstance();
            endOfDay.setTime(sdf.parse("23:59:59"));


            if (!today) {
                return false;
            } else {

                // Only the first interval is used. From 20:00 to 23:59:59 it is labelled for
                // tomorrow, and from 00:00 to 12:00 for today; both bounds of each window are
                // exclusive. Times outside both windows return false, including exactly 00:00:00,
                // 12:00:00 and 20:00:00.
                if (intervals != null && !intervals.isEmpty()) {
                    final DeliveryIntervalDTO e = intervals.get(0);

                    /** Если время находится между 20 часов и концом дня */
                    if (now.after(evening) && now.before(endOfDay)){
                        e.timeString = "Доставим завтра";
                        isTomorrow = true;
                    }

                    /** Если время находится - полночь и до 12 дня */
                    if (now.after(afterMidnight) && now.before(noon)) {
                        e.timeString = "Доставим сегодня";
                        isInEveningTime = true;
                    }

                    if (!isTomorrow && !isInEveningTime) {
                        return false;
                    }
                    // The kept interval gets dateTimeAvailable as both its from and to values, and
                    // every other interval is removed from the offer for good.
                    e.setDateFrom(dateTimeAvailable);
                    e.setDateTo(dateTimeAvailable);
                    intervals.clear();
                    intervals.add(e);
                } else return false;

            }


        } catch (ParseException e) {
            e.printStackTrace();
            result = false;
            CoreUtils.logDebug(DeliveryDTO.class.getSimpleName(), "Exception is " + e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Sort order: an earlier getMinAvailableDate comes first and offers without a date come
        // last. On the same date, express comes before non-express, then STANDARD before any other
        // type. After that the intervals on that date are compared with
        // DeliveryIntervalDTO.compareTo, and a missing interval goes last. A non-DeliveryDTO
        // argument throws IllegalArgumentException.
        int result = 0;
        if (o instanceof DeliveryDTO) {
            DeliveryDTO dto = (DeliveryDTO) o;
            Date date = getMinAvailableDate();
            Date dateDto = dto.getMinAvailableDate();
            if (date != null || dateDto != null) {
                if (date != null && dateDto == null) {
                    result = -1;
                } else if (date == null && dateDto != null) {
                    result = 1;
                } else if (date.getTime() < dateDto.getTime()) {
                    result = -1;
                } else if (date.getTime() > dateDto.getTime()) {
                    result = 1;
                } else if (isExspress == dto.isExspress || !isExspress) {
                    if (isExspress == dto.isExspress) {
                        if (Type.STANDARD.equals(type) && !Type.STANDARD.equals(dto.type)) {
                            result = -1;
                        } else if (!Type.STANDARD.equals(type) && Type.STANDARD.equals(dto.type)) {
                            result = 1;
                        } else {
                            DeliveryIntervalDTO interval = getIntervalForDate(date);
                            DeliveryIntervalDTO intervalDto = dto.getIntervalForDate(dateDto);
                            if (interval != null || intervalDto != null) {
                                if (interval != null && intervalDto == null) {
                                    result = -1;
                                } else if (interval == null && intervalDto != null) {
                                    result = 1;
                                } else {
                                    result = interval.compareTo(intervalDto);
                                }
                            }
                        }
                    } else {
                        result = 1;
                    }
                } else {
                    result = -1;
                }
            }
        } else {
            throw new IllegalArgumentException();
        }

        return result;
    }

}
