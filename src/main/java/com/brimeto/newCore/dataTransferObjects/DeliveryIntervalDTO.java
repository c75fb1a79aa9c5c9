/*
 * Holds one delivery time slot. Gson fills id, timeString and the two date strings, and
 * DeliveryDTO fills the offer id, price and type. Dates are kept as text and parsed again on each
 * getter call. equals and hashCode look only at id and deliveryOfferId. compareTo ranks slots by
 * hour pattern, then price, then dates.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.CoreUtils;

import java.util.Calendar;
import java.util.Date;

public class DeliveryIntervalDTO implements Comparable {

    /**
     * The format of fromDateIso and toDateIso: a local date-time with no zone and no fractional
     * seconds.
     */
    public static final String DATE_TIME_AVAILABLE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    @Expose
    @SerializedName("id")
    public String id;

    /**
     * Not mapped by Gson. DeliveryDTO's constructor sets deliveryOfferId, price and intervalType.
     */
    public String deliveryOfferId;
    public int price;

    public DeliveryDTO.Type intervalType;

    @Expose
    @SerializedName("time")
    public String timeString;

    @Expose
    @SerializedName("from_datetime_iso8601")
    public String fromDateIso;

    @Expose
    @SerializedName("to_datetime_iso8601")
    public String toDateIso;

    /**
     * Parses the stored string on every call; nothing is cached.
     */
    public Date getFromDate() {
        return CoreUtils.parseDate(fromDateIso, DATE_TIME_AVAILABLE_FORMAT);
    }

    public Date getToDate() {
        return CoreUtils.parseDate(toDateIso, DATE_TIME_AVAILABLE_FORMAT);
    }

    /**
     * Stores the date as text in DATE_TIME_AVAILABLE_FORMAT, and the getters parse it back from
     * that text.
     */
    public void setDateFrom(Date from) {
        fromDateIso = CoreUtils.formatDate(from ,DATE_TIME_AVAILABLE_FORMAT);
    }

    public void setDateTo(Date date) {
        toDateIso = CoreUtils.formatDate(date , DATE_TIME_AVAILABLE_FORMAT);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Both fields are compared null-safely: two nulls count as equal, one null counts as
        // different. Dates, price and label are ignored, and hashCode uses the same two fields.
        if (o != null && o instanceof DeliveryIntervalDTO) {
            DeliveryIntervalDTO d = (DeliveryIntervalDTO) o;
            result = (id != null || d.id == null) && (id == null || id.equals(d.id))
                    && (deliveryOfferId != null || d.deliveryOfferId == null) && (deliveryOfferId == null || deliveryOfferId.equals(d.deliveryOfferId));
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (deliveryOfferId != null ? deliveryOfferId.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Object o) {
        int result = 0;
        // Order: a missing from date goes last, then a missing to date goes last. Next come hours
        // of day in the default time zone, with 10–23 slots first and 10–18 slots next. Otherwise
        // the cheaper slot comes first, then the earlier from, then the earlier to. Example: a
        // 10–18 slot at 300 against a 12–14 slot at 100 gives -1, because the hour rule is checked
        // before price.
        if (o instanceof DeliveryIntervalDTO) {
            DeliveryIntervalDTO dto = (DeliveryIntervalDTO) o;
            Date date = getFromDate();
            Date dateDto = dto.getFromDate();
            if (date != null || dateDto != null) {
                if (date != null && dateDto == null) {
                    result = -1;
                } else if (date == null && dateDto != null) {
                    result = 1;
                } else {
                    date = getToDate();
                    dateDto = dto.getToDate();
                    if (date != null || dateDto != null) {
                        if (date != null && dateDto == null) {
                            result = -1;
                        } else if (date == null && dateDto != null) {
                            result = 1;
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            Calendar calendarDto = Calendar.getInstance();

                            // All four dates are non-null here, because every case with a null was
                            // settled above.
                            calendar.setTime(getFromDate());
                            calendarDto.setTime(dto.getFromDate());
                            int fromTime = calendar.get(Calendar.HOUR_OF_DAY);
                            int fromTimeDto = calendarDto.get(Calendar.HOUR_OF_DAY);

                            calendar.setTime(getToDate());
                            calendarDto.setTime(dto.getToDate());
                            int toTime = calendar.get(Calendar.HOUR_OF_DAY);
                            int toTimeDto = calendarDto.get(Calendar.HOUR_OF_DAY);

                            // standard intervals
                            if (fromTime == 10 && toTime == 23) {
                                if (fromTimeDto != 10 || toTimeDto != 23) {
                                    result = -1;
                                }
                            } else if (fromTimeDto == 10 && toTimeDto == 23) {
                                result = 1;
                            } else if (fromTime == 10 && toTime == 18) {
                                if (fromTimeDto != 10 || toTimeDto != 18) {
                                    result = -1;
                                }
                            } else if (fromTimeDto == 10 && toTimeDto == 18) {
                                result = 1;
                            } else {
                                // Only slots that are neither 10–23 nor 10–18 on both sides reach
                                // the price comparison.
                                if (price < dto.price) {
                                    result = -1;
                                } else if (price > dto.price) {
                                    result = 1;
                                } else {
                                    date = getFromDate();
                                    dateDto = dto.getFromDate();
                                    if (date.before(dateDto)) {
                                        result = -1;
                                    } else if (date.after(dateDto)) {
                                        result = 1;
                                    } else {
                                        date = getToDate();
                                        dateDto = dto.getToDate();
                                        if (date.before(dateDto)) {
                                            result = -1;
                                        } else if (date.after(dateDto)) {
                                            result = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            throw new IllegalArgumentException();
        }

        return result;
    }
}
