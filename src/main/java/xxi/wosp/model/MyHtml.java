/*
 * Mutable holder for one HTML page template, which Model copies into each News it returns.
 */
package xxi.wosp.model;

public class MyHtml {
    private String html;

    public MyHtml(String _html) {
        html = _html;
    }

    public void setHtml(String _html) {
        html = _html;
    }

    public String getHtml() {
        return html;
    }
}
