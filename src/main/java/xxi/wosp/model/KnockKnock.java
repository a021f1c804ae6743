/*
 * Holds one entry with a string id fixed at construction, plus a title, body and separate int
 * identifier set later; Model stores such entries keyed by the string id.
 */
package xxi.wosp.model;

public class KnockKnock {
    private String id;
    private String title;
    private String body;
    private int identifier;

    public KnockKnock(String _id) {
        id = _id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String _title) {
        title = _title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String _body) {
        body = _body;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int _identifier) {
        identifier = _identifier;
    }

    public String getId() {
        return id;
    }
}
