/*
 * Mutable holder for one CSS string, which Model copies into each News it returns.
 */
package xxi.wosp.model;

public class Css {
    private String css;

    public Css(String _css) {
        css = _css;
    }

    public void setCss(String _css) {
        css = _css;
    }

    public String getCss() {
        return css;
    }
}
