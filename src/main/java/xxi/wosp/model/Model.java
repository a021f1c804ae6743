/*
 * Single shared store, created when the class loads, for news, happenings at home and abroad,
 * KnockKnock entries and volunteers, each in a HashMap keyed by string id, so adding an id already
 * present replaces its entry. The list getters copy the values into a new ArrayList in hash order,
 * so callers may sort or change the list without touching the store. Loaders clear a map and then
 * add, as NewsFragment does for news. The html and css templates set here are attached to news as
 * they are read.
 */
package xxi.wosp.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Klasa przechowująca dane o całej aplikacji
 *
 */
public class Model {

    // Zmienne
    private static final Model ourInstance = new Model();
    private HashMap <String, News> allNews = new HashMap<String, News>();
    private HashMap <String, Happening> allHappenings = new HashMap<String, Happening>();
    private HashMap <String, Happening> allHappeningsAbroad = new HashMap<String, Happening>();
    private HashMap <String, KnockKnock> allKnocks = new HashMap<String, KnockKnock>();
    private HashMap <String, Volunteer> allVolunteers = new HashMap<String, Volunteer>();

    private MyHtml html;
    private Css css;


    public static Model getInstance() {
        return ourInstance;
    }
    private Model() {

    }
    public void addNews(String newsId, News news) {
        allNews.put(newsId, news);
    }
    /**
     * Copies the current html and css templates into the stored News only when both are set;
     * otherwise the News keeps whatever it had.
     */
    public News getNews(String newsId) {
        News news = allNews.get(newsId);
        if (html != null && css != null) {
            news.setHtml(html.getHtml());
            news.setCss(css.getCss());
        }
        return news;
    }
    public ArrayList<News> getAllNews() {
        return new ArrayList<News>(allNews.values());
    }
    public void clearNews() {
        allNews.clear();
    }

    public void setHtml(MyHtml _html) {
        html = _html;
    }

    public void setCss(Css _css) {
        css = _css;
    }

    public void clearAllHappenings() {
        allHappenings.clear();
    }

    public void addHappening(String id, Happening happening) {
        allHappenings.put(id, happening);
    }

    public void clearAllHappeningsAbroad() {
        allHappeningsAbroad.clear();
    }

    public void addHappeningAbroad(String id, Happening happening) {
        allHappeningsAbroad.put(id, happening);
    }

    /**
     * Home happenings come first, then those abroad; an id present in both maps appears twice.
     */
    public ArrayList<Happening> getAllHappenings() {
        ArrayList<Happening> hap = new ArrayList<Happening>();
        hap.addAll(allHappenings.values());
        hap.addAll(allHappeningsAbroad.values());
        return hap;
    }

    public void addKnockknock(String id, KnockKnock knock) {
        allKnocks.put(id, knock);
    }

    public ArrayList<KnockKnock> getAllKnockKnocks() {
        return new ArrayList<KnockKnock>(allKnocks.values());
    }

    public void clearKnocks() {
        allKnocks.clear();
    }

    public void addVolunteer(String id, Volunteer vol) {
        allVolunteers.put(id, vol);
    }

    public ArrayList<Volunteer> getAllVolunteers() {
        return new ArrayList<Volunteer>(allVolunteers.values());
    }
    public void clearVolunteers() {
        allVolunteers.clear();
    }
}
