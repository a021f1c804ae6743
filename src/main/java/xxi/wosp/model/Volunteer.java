/*
 * Holds one volunteer's identifier, time of last position update and last map position, stored as
 * a GeoPoint in whole microdegrees.
 */
package xxi.wosp.model;

import com.google.android.maps.GeoPoint;
import com.parse.ParseGeoPoint;

import java.util.Date;

/**
 * Klasa reprezentująca pojedynczego wolontariusza
 * Zawiera jego identyfikator, czas ostatniej aktualizacji swojej pozycji oraz swoją ostatnią pozycję na mapie
 *
 */
public class Volunteer {
    private String identifier;
    private Date lastUpdate;
    private GeoPoint geoPoint;

    public Volunteer() { }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getLastUpdateInMinutes(Date currentDate) {
        // Whole minutes since the last update, truncated, so 150000 ms apart gives 2.
        return (currentDate.getTime() - lastUpdate.getTime())/60000;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(ParseGeoPoint geoPoint) {
        // Degrees times one million cast to int, dropping any fraction toward zero; 52.5 becomes
        // 52500000.
        int latitude = (int)(geoPoint.getLatitude()*1E6);
        int longitude = (int)(geoPoint.getLongitude()*1E6);
        this.geoPoint = new GeoPoint(latitude, longitude);
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }


}
