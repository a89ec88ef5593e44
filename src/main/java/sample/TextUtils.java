package sample;

import javafx.scene.control.OverrunStyle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Java Klasse um Texte auf eine Breite zu kürzen.
 */
public class TextUtils {

    /**
     * Kürzt einen Text so, dass er in der gegebenen Schrift in die Breite passt.
     *
     * @param font           Schrift, in der gemessen wird
     * @param text           zu kürzender Text
     * @param width          verfügbare Breite
     * @param type           Art des Kürzens, bei CLIP ohne Auslassungszeichen
     * @param ellipsisString Auslassungszeichen
     * @return der ganze Text, wenn er passt, sonst der längste passende Anfang mit Auslassungszeichen
     */
    public static String computeClippedText(Font font, String text, double width, OverrunStyle type, String ellipsisString) {
        Text measure = new Text(text);
        measure.setFont(font);
        if (measure.getLayoutBounds().getWidth() <= width) {
            return text;
        }
        String ellipsis = type == OverrunStyle.CLIP ? "" : ellipsisString;
        int end = text.length();
        do {
            end--;
            measure.setText(text.substring(0, end) + ellipsis);
        } while (end > 0 && measure.getLayoutBounds().getWidth() > width);
        return text.substring(0, end) + ellipsis;
    }
}
