/*
 * Holds one news entry and renders it as a page for a web view by filling an HTML template with
 * its fields; the template and CSS arrive through setHtml and setCss.
 */
package xxi.wosp.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class News {
    private String id;
    private String title;
    private String content;
    private String link;
    private Date date;
    private String html;
    private String css;
    private String photoBase64;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private String webViewContent;

    public News(String _photo)  {
        photoBase64 = _photo;
    }

    public String getId() {
        return id;
    }

    public void setId(String _id) {
        id = _id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String _title) {
        title = _title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String _content) {
        content = _content;
    }

    public void setHtml(String _html) {
        html = _html;
    }

    public void setCss(String _css) {
        css = _css;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date _date) {
        date = _date;
    }

    public void setLink(String _link) {
        link = _link;
    }

    private void convertHtml() {
        // Turns each "%@" placeholder into Java's "%s" for String.format; a second call finds none
        // left and changes nothing.
        html = html.replaceAll("%@", "%s");
    }

    public String getWebViewContent() {
        if (html == null) {
            return null;
        }

        convertHtml();
        // Placeholders are filled in order with css, link, title, a data URI of the photo, the
        // date as yyyy-MM-dd HH:mm in the default time zone, and content; without a template the
        // result is null.
        return String.format(html, css, link, title, "data:image/jpg;base64,"+photoBase64, formatter.format(date), content);
    }
}
