package com.d.a.a;

/**
 * Stand-in for the HtmlBuilder library (its shrunk names kept): builds the small HTML text of the
 * news card's "turn off ... App settings" link. a() opens a font tag, Font.a(int) sets its colour,
 * Font.b(String) its text and Font.b() closes it; b(String) appends text and b() opens an underline.
 */
public class a_2 {
    private final StringBuilder html = new StringBuilder();

    public Font a() {
        html.append("<font");
        return new Font();
    }

    public a_2 b(String text) {
        html.append(text);
        return this;
    }

    public a_2 b() {
        html.append("<u>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public class Font {
        public Font a(int color) {
            html.append(String.format(" color=\"#%06X\"", 0xFFFFFF & color));
            return this;
        }

        public Font b(String text) {
            html.append(">").append(text);
            return this;
        }

        public a_2 b() {
            html.append("</font>");
            return a_2.this;
        }
    }
}
