package sample;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * Java Klasse für einen ScrollPane, dessen Inhalt vergrößert und verkleinert werden kann.
 */
public class ZoomableScrollPane extends ScrollPane {
    public double scaleValue = 1.0;
    private Node target;

    public ZoomableScrollPane(Node target) {
        this.target = target;
        // A Group takes the scaled bounds of its child, so the scrollable area follows the zoom.
        setContent(new Group(target));
    }

    /**
     * Skaliert den Inhalt in beide Richtungen um scaleValue.
     */
    public void updateScale() {
        target.setScaleX(scaleValue);
        target.setScaleY(scaleValue);
    }
}
