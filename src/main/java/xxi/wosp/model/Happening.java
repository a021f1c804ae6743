package xxi.wosp.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Klasa przechowująca informacje o danym wydarzeniu.
 */
public class Happening {
    private String id;
    private String name;
    private double latitude;
    private double longitude;
    private String category;
    private Date startDate;
    private Date endDate;
    private Random random;


//    0.00001: About 1 meter
//    0.0001: About 10 meters
//    0.001: About 100 meters
//    0.01 : About 1000 meters
//    0.1 : About 10000 meters

    public Happening(String _id) {
        id = _id;
        random = new Random();
    }

    public void setName(String _name) {
        name = _name;
    }

    public String getName() {
        return name;
    }

    public void setCategory(String _category) {
        category = _category;
    }

    public String getCategory() {
        return category;
    }

    public void setLatitude(double _latitude) {
        // nextInt(10) - 5 gives -5..4, and dividing by 100000 gives -0.00005..0.00004 degrees, a
        // few meters by the table above. Happenings at identical coordinates thus end up apart.
        // Each call adds fresh jitter.
        latitude = _latitude + (((float) random.nextInt(10) - 5)/100000);
    }

    public double getLatitude () {
        return  latitude;
    }

    public void setLongitude(double _longitude) {
        longitude = _longitude + (((float) random.nextInt(10) - 5)/100000);
    }

    public double getLongitude() {
        return longitude;
    }

    public String getId() {
        return id;
    }

    /**
     * Expects an ISO-like "yyyy-MM-dd'T'HH:mm..." string. T becomes a space and the first 16
     * characters are kept, dropping seconds and zone. A shorter input throws
     * StringIndexOutOfBoundsException. A parse error is only printed and leaves startDate
     * unchanged. The string is read in GMT+2, the zone getDateString shows it in.
     */
    public void setStartDate(String inputDate) {
        inputDate = inputDate.replace("T", " ");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+2"));
        try {
            startDate = formatter.parse(inputDate.substring(0, 16));
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    public void setEndDate(String inputDate) {
        inputDate = inputDate.replace("T", " ");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+2"));
        try {
            endDate = formatter.parse(inputDate.substring(0, 16));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both dates must be set or format throws. The output is shown in GMT+2 with month names in
     * the default locale, e.g. "start - end".
     */
    public String getDateString() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd. MMM HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+2"));
        String start = formatter.format(startDate);
        String end = formatter.format(endDate);
        return String.format("%s - %s", start, end);
    }
}
