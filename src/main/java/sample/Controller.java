/*
 * Builds a JavaFX view that lays the loaded entities out as columns of boxes and joins each pair
 * of neighbouring columns in one of two ways: one curve per connection, or merged biclusters drawn
 * as boxes in the gap between the columns. The view HBox holds column i at child index 2i and the
 * gap pane between columns i and i+1 at index 2i+1, so draw() must build it before renderer(),
 * drawBicluster() or drawAllConnections() index into it. Clicks raise selection counters kept in
 * node ids, and these counters pick colours from two palettes; deselect lowers them again. The
 * sorting, mode and filter controls clear the selection, then rebuild and re-render through the
 * shared static construction.
 */
package sample;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.CubicCurve;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;

public class Controller implements Initializable {

    /**
     * Content of the zoomable pane: column VBoxes alternating with gap AnchorPanes, all rebuilt by
     * draw().
     */
    private HBox view;
    @FXML
    private GridPane border;
    @FXML
    private VBox content;
    @FXML
    private VBox box;
    @FXML
    private VBox connectionsBox;
    @FXML
    private Button clear;
    @FXML
    private Button plus;
    @FXML
    private Button minus;
    @FXML
    private ComboBox<String> connections;
    @FXML
    private ComboBox<String> incomingConnections;
    /**
     * Wraps view; actionPlus and actionMinus change its scaleValue and then call updateScale.
     */
    private ZoomableScrollPane zoomingPane;

    /**
     * Loaded data, shared as a static field. actionLoad replaces it, and every drawing and
     * selection method reads it, so it must be set before draw() or renderer() is called.
     */
    public static Construction construction;
    /**
     * Biclusters clicked into the selected state, in click order; actionClear deselects each of
     * them and empties the list before a re-render.
     */
    private ArrayList<Bicluster> selectedBicluster;
    /**
     * Entities clicked into the selected state, in click order; deselect removes an entity again.
     */
    private ArrayList<Entity> selectedEntities;

    @FXML
    private ComboBox<String> kanten;
    @FXML
    private ComboBox<String> sortieren;
    /**
     * Index 0 is the unselected box colour, the same one createBox uses; any count past the last
     * index, 10, uses the last colour.
     */
    private ArrayList<String> colorBoxes;
    /**
     * Index 0 is black, the colour new curves get; counts of 10 or more use the last entry.
     */
    private ArrayList<String> colorLines;
    /**
     * Curves highlighted by the latest mouse-enter on any entity or bicluster, which the matching
     * mouse-exit resets. One list is shared by all handlers, so each enter replaces it.
     */
    private ArrayList<CubicCurve> cubicCurves;

    /**
     * Edge mode chosen in kanten. "Linien" draws plain curves only, "Bicluster" draws bicluster
     * boxes only, and "Beide" draws bicluster boxes plus plain curves for the biclusters that are
     * filtered out.
     */
    private String biclusterArt;
    /**
     * Sort mode chosen in sortieren; checkConnections reads it to decide whether to fall back from
     * "Relativ".
     */
    private String sortierenArt;

    private int boxWidth;
    private int boxHeight;
    private int anchorpaneWidth;
    /**
     * Counts renderer calls, so a deferred render can tell whether a newer one was started after
     * it.
     */
    private int renders;

    @Override
    public void initialize(URL location, ResourceBundle resources) {


        // A gap is two box widths, 300 px; drawBicluster centres biclusters in it and caps their
        // width at one box width.
        boxWidth = 150;
        boxHeight = 30;
        anchorpaneWidth = boxWidth * 2;

        // Box colors, indexed by how often a box is selected
        colorBoxes = new ArrayList<>();
        colorBoxes.add("#c8d9f6");
        colorBoxes.add("#ffedcc");
        colorBoxes.add("#ffe4b3");
        colorBoxes.add("#ffdb99");
        colorBoxes.add("#ffd280");
        colorBoxes.add("#ffc966");
        colorBoxes.add("#ffc14d");
        colorBoxes.add("#ffb833");
        colorBoxes.add("#ffaf1a");
        colorBoxes.add("#ffa500");
        colorBoxes.add("#e69500");

        // Line colors, indexed by how often a line is selected
        colorLines = new ArrayList<>();
        colorLines.add("#000000");
        colorLines.add("#ffcccc");
        colorLines.add("#ffb3b3");
        colorLines.add("#ff9999");
        colorLines.add("#ff8080");
        colorLines.add("#ff6666");
        colorLines.add("#ff4d4d");
        colorLines.add("#ff3333");
        colorLines.add("#ff1a1a");
        colorLines.add("#ff0000");
        colorLines.add("#e60000");

        selectedBicluster = new ArrayList<>();
        selectedEntities = new ArrayList<>();

        // The FXML box is emptied and then holds only the zoomable pane; the columns are added to
        // view, not to box.
        box.getChildren().clear();
        view = new HBox();
        zoomingPane = new ZoomableScrollPane(view);
        zoomingPane.setPadding(new Insets(10, 10, 10, 10));
        box.getChildren().add(zoomingPane);
        VBox.setVgrow(zoomingPane, Priority.ALWAYS);
        zoomingPane.setStyle("-fx-border-color:white;-fx-background-color:white");
        view.setStyle("-fx-border-color:white;-fx-background-color:white");


        // The mode strings are compared literally in renderer, calculateBicluster and
        // checkConnections, so renaming one here breaks those checks.
        ArrayList<String> arten = new ArrayList<>();
        arten.add("Linien");
        arten.add("Bicluster");
        arten.add("Beide");
        kanten.getItems().setAll(arten);
        kanten.getSelectionModel().select("Beide");
        biclusterArt = "Beide";

        ArrayList<String> arten2 = new ArrayList<>();
        arten2.add("Name");
        arten2.add("Häufigkeit");
        arten2.add("Relativ");
        sortieren.getItems().setAll(arten2);
        sortieren.getSelectionModel().select("Häufigkeit");
        sortierenArt = "Häufigkeit";

        // Minimum total member count a bicluster needs. checkIfBiclusterCorrespondToSearch reads
        // it from the editor text, and it is 2 by default.
        ArrayList<String> arten3 = new ArrayList<>();
        arten3.add("1");
        arten3.add("2");
        arten3.add("3");
        arten3.add("4");
        arten3.add("5");
        arten3.add("6");
        arten3.add("7");
        arten3.add("8");
        arten3.add("9");
        arten3.add("10");
        connections.getItems().setAll(arten3);
        connections.getSelectionModel().select("2");

        // Minimum number of left members a bicluster needs; 1 by default.
        ArrayList<String> arten4 = new ArrayList<>();
        arten4.add("1");
        arten4.add("2");
        arten4.add("3");
        arten4.add("4");
        arten4.add("5");
        arten4.add("6");
        arten4.add("7");
        arten4.add("8");
        arten4.add("9");
        arten4.add("10");
        incomingConnections.getItems().setAll(arten4);
        incomingConnections.getSelectionModel().select("1");

        // Re-renders after every key release, so each typed digit changes the filter immediately.
        connections.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                actionConnections();
            }
        });

        incomingConnections.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                actionIncomingConnections();
            }
        });

        // A data.csv in the working directory is loaded at start. Without it, the controls listed
        // below stay disabled until actionLoad enables them, because the rendering methods need
        // construction. Mode 1 matches the default "Häufigkeit", as actionSortieren maps it.
        if (new File("data.csv").exists()) {
            construction = LoadingData.getConstruction("data.csv");
            Sorting.setNummer(1);
            sortEntities();
            draw();
            renderer(true, true, true);
        } else {
            Sorting.setNummer(1);
            kanten.setDisable(true);
            sortieren.setDisable(true);
            connections.setDisable(true);
            incomingConnections.setDisable(true);
            plus.setDisable(true);
            minus.setDisable(true);
            clear.setDisable(true);
        }
    }

    /**
     * Creates and Renders Biclusters, Lines and checks the Connections if wish
     */
    private void renderer(boolean runlater, boolean calculateBicluster, boolean drawBicluster) {
        // Only the latest render draws. An earlier deferred one would draw onto the same gap panes
        // a second time.
        final int render = ++renders;
        // Empties every gap pane, dropping old curves and bicluster boxes, before anything is
        // drawn again. draw() must already have built view, because the casts and the 2i+1 indices
        // rely on its layout.
        for (int i = 0; i < construction.getEntities().size() - 1; i++) {
            int indexAnchorpane = i * 2;
            if (indexAnchorpane < 0) {
                indexAnchorpane = 0;
            }
            AnchorPane middle = (AnchorPane) view.getChildren().get(indexAnchorpane + 1);
            middle.getChildren().clear();
        }

        // With runlater, the drawing is queued on the JavaFX thread and runs after this call
        // returns. bringAllBoxesToFront and checkConnections below still run now, before the
        // queued curves exist.
        if (runlater) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    if (render != renders) {
                        return;
                    }
                    // "Linien" mode skips bicluster calculation entirely. In the other modes
                    // calculateBicluster also draws the plain curves for filtered biclusters, and
                    // drawBicluster then draws what is left.
                    if (biclusterArt.equals("Linien")) {
                        drawAllConnections();
                    } else {
                        if (calculateBicluster) {
                            calculateBicluster();
                        }
                        if (drawBicluster) {
                            drawBicluster();
                        }
                    }
                }
            });
        } else {
            // The same steps run immediately, so a caller can use the fresh biclusters right after
            // this call, as actionSortieren does before sortRelative.
            if (biclusterArt.equals("Linien")) {
                drawAllConnections();
            } else {
                if (calculateBicluster) {
                    calculateBicluster();
                }
                if (drawBicluster) {
                    drawBicluster();
                }
            }
        }

        // Keeps boxes above the curves drawn synchronously; checkConnections then fits the sort
        // choices and the threshold box to the current mode.
        bringAllBoxesToFront();
        checkConnections();
    }

    /**
     * Draw the biclusters
     */
    private void drawBicluster() {

        // Gap i joins column i and column i+1. construction.getAllBiclusters().get(i) holds that
        // gap's biclusters, so calculateBicluster must have run for the current data.
        for (int i = 0; i < construction.getEntities().size() - 1; i++) {
            int indexAnchorpane = i * 2;
            if (indexAnchorpane < 0) {
                indexAnchorpane = 0;
            }

            // Bicluster boxes already placed in this gap, used to keep new ones from overlapping
            // them.
            ArrayList<HBox> addedBiclusters = new ArrayList<>();

            for (Bicluster bicluster : construction.getAllBiclusters().get(i)) {
                VBox leftVBox = (VBox) view.getChildren().get(indexAnchorpane);
                AnchorPane middle = (AnchorPane) view.getChildren().get(indexAnchorpane + 1);
                VBox rightVBox = (VBox) view.getChildren().get(indexAnchorpane + 2);

                double yposition = getYPositionOfBicluster(bicluster, leftVBox, rightVBox, addedBiclusters);
                // Five pixels per member, capped at one box width: 3 left and 4 right members give
                // 35 px, and 40 members give 150 px.
                double biclusterWidth = getBiclusterWidth(bicluster);
                if (biclusterWidth > boxWidth) {
                    biclusterWidth = boxWidth;
                }
                final HBox parent = new HBox();
                // The outer HBox's id is the bicluster's selection counter, raised and lowered by
                // colorBiclusterBox and decolorBiclusterBox.
                parent.setId("0");
                parent.setCursor(Cursor.HAND);
                final HBox biclusterBox = createBiclusterBox(biclusterWidth);
                // Centres the box in the 300 px gap: a 35 px box goes to x = 132.5, which is where
                // connectLeftBoxesByLinesWithBicluster ends its curves.
                parent.setLayoutX((anchorpaneWidth - biclusterWidth) / 2);
                parent.setLayoutY(yposition);
                // Shows the left and right member counts, for example "3/4".
                Tooltip.install(parent, new Tooltip(bicluster.getLeft().size() + "/" + bicluster.getRight().size()));

                // On hover, a selected box's black border is swapped for the blue hover border, or
                // a blue border is appended. Every curve of the bicluster is drawn solid in the
                // default box colour, and the curves are kept in cubicCurves for the exit handler.
                parent.setOnMouseEntered(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        String style = biclusterBox.getStyle();
                        if (style.contains("-fx-border-color: black")) {
                            style = style.replace("-fx-border-color: black", "-fx-border-color: rgb(25,90,169)");
                        } else {
                            style = style + ";-fx-border-color: rgb(25,90,169)";
                        }
                        if (!style.contains("-fx-border-radius: 0.5em")) {
                            style = style + ";-fx-border-radius: 0.5em";
                        }
                        biclusterBox.setStyle(style);

                        cubicCurves = new ArrayList<>();
                        if (bicluster.getCurveRight() != null) {
                            for (CubicCurve cubicCurve : bicluster.getCurveRight()) {
                                cubicCurves.add(cubicCurve);
                                cubicCurve.setStroke(Paint.valueOf("#c8d9f6"));
                                cubicCurve.setOpacity(1);
                                cubicCurve.setStrokeWidth(3);
                                cubicCurve.toFront();
                                bringAllBoxesToFront();
                            }
                        }
                        if (bicluster.getCurveLeft() != null) {
                            for (CubicCurve cubicCurve : bicluster.getCurveLeft()) {
                                cubicCurves.add(cubicCurve);
                                cubicCurve.setStroke(Paint.valueOf("#c8d9f6"));
                                cubicCurve.setOpacity(1);
                                cubicCurve.setStrokeWidth(3);
                                cubicCurve.toFront();
                                bringAllBoxesToFront();
                            }
                        }
                    }
                });

                // Turns the blue border back to black if the bicluster is selected, or removes it.
                // Each remembered curve is recoloured from its own counter, so a curve kept
                // coloured by another selection keeps that colour; only counter-0 curves go back
                // to faint and thin.
                parent.setOnMouseExited(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        String style = biclusterBox.getStyle();
                        if (bicluster.isSelected()) {
                            style = style.replace("-fx-border-color: rgb(25,90,169)", "-fx-border-color: black");
                        } else {
                            style = style.replace(";-fx-border-color: rgb(25,90,169)", "");
                        }
                        biclusterBox.setStyle(style);

                        if (cubicCurves != null) {
                            for (CubicCurve cubicCurve : cubicCurves) {
                                int nummer = Integer.parseInt(cubicCurve.getId());
                                if (nummer >= colorLines.size()) {
                                    cubicCurve.setStroke(Paint.valueOf(colorLines.get(colorLines.size() - 1)));
                                } else {
                                    cubicCurve.setStroke(Paint.valueOf(colorLines.get(nummer)));
                                }
                                if (nummer == 0) {
                                    cubicCurve.setOpacity(0.1);
                                    cubicCurve.setStrokeWidth(1);
                                }
                            }
                        }
                    }
                });

                // A click toggles selection. Selecting raises by one the counters of the
                // bicluster, its curves and its member boxes, and adds a black border; a second
                // click calls deselect, which lowers the same counters.
                parent.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (!bicluster.isSelected()) {
                            bicluster.setSelected(true);
                            colorBiclusterBox(biclusterBox);
                            biclusterBox.setStyle(biclusterBox.getStyle() + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
                            if (bicluster.getCurveRight() != null) {
                                for (CubicCurve cubicCurve : bicluster.getCurveRight()) {
                                    colorCurve(cubicCurve);
                                }
                            }
                            if (bicluster.getCurveLeft() != null) {
                                for (CubicCurve cubicCurve : bicluster.getCurveLeft()) {
                                    colorCurve(cubicCurve);
                                }
                            }
                            if (bicluster.getEntityRight() != null) {
                                for (HBox box : bicluster.getEntityRight()) {
                                    colorBox(box);
                                }
                            }
                            if (bicluster.getEntityLeft() != null) {
                                for (HBox box : bicluster.getEntityLeft()) {
                                    colorBox(box);
                                }
                            }
                            selectedBicluster.add(bicluster);
                        } else {
                            deselect(bicluster, biclusterBox);
                        }
                    }
                });

                // Grey overlay showing the left members' share of the width: with 3 of 7 members
                // in a 35 px box it is 15 px wide.
                HBox hBox1 = new HBox();
                double size = bicluster.getLeft().size() + bicluster.getRight().size();
                double left = bicluster.getLeft().size();
                double width = (left / size) * biclusterWidth;
                hBox1.setMinWidth(width);
                hBox1.setMaxWidth(width);
                hBox1.setMinHeight(boxHeight);
                hBox1.setMaxHeight(boxHeight);
                hBox1.setStyle("-fx-background-radius:0.5em;-fx-background-color:grey;");
                hBox1.setOpacity(0.2);
                // The AnchorPane stacks the overlay on the bicluster box at the same origin.
                // colorBiclusterBox, deselect and the connect methods rely on this nesting of
                // outer HBox, then AnchorPane, then the bicluster box as its first child.
                AnchorPane anchorPane = new AnchorPane();
                anchorPane.getChildren().add(biclusterBox);
                anchorPane.getChildren().add(hBox1);
                parent.getChildren().add(anchorPane);


                // Stored so bringAllBoxesToFront and actionClear can reach this node.
                bicluster.setBiclusterHBox(parent);
                middle.getChildren().add(parent);

                addedBiclusters.add(parent);

                // Curves from the left-column members into the bicluster, each starting with
                // counter "0". For each member name, only the first box whose id equals it is
                // used.
                ArrayList<CubicCurve> cubicCurvesRight = new ArrayList<>();
                for (String name : bicluster.getLeft()) {
                    for (Node node : leftVBox.getChildren()) {
                        if (node.getId().equals(name)) {
                            CubicCurve curveRight = connectLeftBoxesByLinesWithBicluster((HBox) node, biclusterBox, biclusterWidth, middle);
                            curveRight.setId("0");
                            cubicCurvesRight.add(curveRight);
                            bicluster.addCurve("right", curveRight);
                            bicluster.addEntity("right", (HBox) node);

                            // The left-column entity at column index i gets this curve, the
                            // bicluster box and every right-member box as its right-side
                            // neighbours.
                            construction.addEntityLine("right", i, name, curveRight);
                            construction.addEntityBicluster("right", i, name, biclusterBox, bicluster);

                            for (String rightName : bicluster.getRight()) {
                                for (Node rightNode : rightVBox.getChildren()) {
                                    if (rightNode.getId().equals(rightName)) {
                                        construction.addEntityNeighbourEntity("right", i, name, (HBox) rightNode);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }


                // Mirror of the loop above: curves from the bicluster to the right-column members,
                // stored on column i+1 under "left".
                ArrayList<CubicCurve> cubicCurvesLeft = new ArrayList<>();
                for (String rightName : bicluster.getRight()) {
                    for (Node node : rightVBox.getChildren()) {
                        if (node.getId().equals(rightName)) {
                            CubicCurve curveLeft = connectRightBoxesByLinesWithBicluster((HBox) node, biclusterBox, biclusterWidth, middle);
                            curveLeft.setId("0");
                            cubicCurvesLeft.add(curveLeft);
                            bicluster.addCurve("left", curveLeft);
                            bicluster.addEntity("left", (HBox) node);

                            construction.addEntityLine("left", i + 1, rightName, curveLeft);
                            // Each right member also gets every curve on the far, left side of the
                            // bicluster under "left_other".
                            for (CubicCurve cubicCurve : cubicCurvesRight) {
                                construction.addEntityLine("left_other", i + 1, rightName, cubicCurve);
                            }
                            construction.addEntityBicluster("left", i + 1, rightName, biclusterBox, bicluster);
                            for (String name : bicluster.getLeft()) {
                                for (Node leftNode : leftVBox.getChildren()) {
                                    if (leftNode.getId().equals(name)) {
                                        construction.addEntityNeighbourEntity("left", i + 1, rightName, (HBox) leftNode);
                                    }
                                }
                            }

                            break;
                        }
                    }
                }

                // A separate pass is needed because the right-side curves exist only after the
                // loop above. It gives each left member every curve on the far side under
                // "right_other".
                for (String name : bicluster.getLeft()) {
                    for (Node node : leftVBox.getChildren()) {
                        if (node.getId().equals(name)) {
                            for (CubicCurve cubicCurve : cubicCurvesLeft) {
                                construction.addEntityLine("right_other", i, name, cubicCurve);
                            }
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Draw the boxes
     */
    public void draw() {
        // Discards the previous boxes and gap panes; renderer clears the curves separately.
        view.getChildren().clear();

        // Builds one VBox per column, in construction's order. The boxes follow the entity list
        // order, so entities must be sorted before drawing.
        for (int i = 0; i < construction.getEntities().size(); i++) {

            ArrayList<Entity> entities = construction.getEntities().get(i);

            VBox vBox = new VBox();
            vBox.setAlignment(Pos.CENTER);


            vBox.setMinWidth(boxWidth);
            vBox.setMaxWidth(boxWidth);
            vBox.setSpacing(boxHeight / 6);

            for (int j = 0; j < construction.getEntities().get(i).size(); j++) {

                Entity entity = entities.get(j);

                final HBox parent = new HBox();
                // The outer box's id is the entity name, and every name lookup in the drawing
                // methods matches against it.
                parent.setId(entity.getName());
                parent.setCursor(Cursor.HAND);

                final HBox hBox = createBox();
                hBox.setId(entity.getName());
                Tooltip.install(hBox, new Tooltip("Occurrences: " + entity.getOccurrences()));
                Label label = new Label(entity.getName());
                // The label id is the entity's selection counter, used by colorBox and decolorBox;
                // it starts at "0" on every draw.
                label.setId("0");
                hBox.getChildren().add(label);

                hBox.setCursor(Cursor.HAND);

                // Same hover scheme as for biclusters: a blue border, and the entity's direct
                // curves highlighted and remembered in cubicCurves.
                parent.setOnMouseEntered(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        String style = hBox.getStyle();
                        if (style.contains("-fx-border-color: black")) {
                            style = style.replace("-fx-border-color: black", "-fx-border-color: rgb(25,90,169)");
                        } else {
                            style = style + ";-fx-border-color: rgb(25,90,169)";
                        }
                        if (!style.contains("-fx-border-radius: 0.5em")) {
                            style = style + ";-fx-border-radius: 0.5em";
                        }
                        hBox.setStyle(style);

                        cubicCurves = new ArrayList<>();
                        if (entity.getCurveRight() != null) {
                            for (CubicCurve cubicCurve : entity.getCurveRight()) {
                                cubicCurves.add(cubicCurve);
                                cubicCurve.setStroke(Paint.valueOf("#c8d9f6"));
                                cubicCurve.setOpacity(1);
                                cubicCurve.setStrokeWidth(3);
                                cubicCurve.toFront();
                                bringAllBoxesToFront();
                            }
                        }
                        if (entity.getCurveLeft() != null) {
                            for (CubicCurve cubicCurve : entity.getCurveLeft()) {
                                cubicCurves.add(cubicCurve);
                                cubicCurve.setStroke(Paint.valueOf("#c8d9f6"));
                                cubicCurve.setOpacity(1);
                                cubicCurve.setStrokeWidth(3);
                                cubicCurve.toFront();
                                bringAllBoxesToFront();
                            }
                        }

                    }
                });

                parent.setOnMouseExited(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        String style = hBox.getStyle();
                        if (entity.isSelected()) {
                            style = style.replace("-fx-border-color: rgb(25,90,169)", "-fx-border-color: black");
                        } else {
                            style = style.replace(";-fx-border-color: rgb(25,90,169)", "");
                        }
                        hBox.setStyle(style);

                        if (cubicCurves != null) {
                            for (CubicCurve cubicCurve : cubicCurves) {
                                int nummer = Integer.parseInt(cubicCurve.getId());
                                if (nummer >= colorLines.size()) {
                                    cubicCurve.setStroke(Paint.valueOf(colorLines.get(colorLines.size() - 1)));
                                } else {
                                    cubicCurve.setStroke(Paint.valueOf(colorLines.get(nummer)));
                                }
                                if (nummer == 0) {
                                    cubicCurve.setOpacity(0.1);
                                    cubicCurve.setStrokeWidth(1);
                                }
                            }
                        }
                    }
                });

                // Selecting raises the counters of the entity's own box, its direct curves, the
                // curves beyond its biclusters, those bicluster boxes and its neighbour boxes.
                // Elements shared by several selections are therefore coloured deeper.
                parent.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (!entity.isSelected()) {
                            entity.setSelected(true);
                            colorBox(hBox);
                            hBox.setStyle(hBox.getStyle() + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
                            if (entity.getCurveRight() != null) {
                                for (CubicCurve cubicCurve : entity.getCurveRight()) {
                                    colorCurve(cubicCurve);
                                }
                            }
                            if (entity.getCurveLeft() != null) {
                                for (CubicCurve cubicCurve : entity.getCurveLeft()) {
                                    colorCurve(cubicCurve);
                                }
                            }
                            if (entity.getCurveRightOverBicluster() != null) {
                                for (CubicCurve cubicCurve : entity.getCurveRightOverBicluster()) {
                                    colorCurve(cubicCurve);
                                }
                            }
                            if (entity.getCurveLeftOverBicluster() != null) {
                                for (CubicCurve cubicCurve : entity.getCurveLeftOverBicluster()) {
                                    colorCurve(cubicCurve);
                                }
                            }
                            if (entity.getBiclusterRight() != null) {
                                for (HBox box : entity.getBiclusterRight()) {
                                    colorBiclusterBox(box);
                                }
                            }
                            if (entity.getBiclusterLeft() != null) {
                                for (HBox box : entity.getBiclusterLeft()) {
                                    colorBiclusterBox(box);
                                }
                            }
                            if (entity.getEntityRight() != null) {
                                for (HBox box : entity.getEntityRight()) {
                                    colorBox(box);
                                }
                            }
                            if (entity.getEntityLeft() != null) {
                                for (HBox box : entity.getEntityLeft()) {
                                    colorBox(box);
                                }
                            }
                            selectedEntities.add(entity);
                        } else {
                            deselect(entity, hBox);
                        }
                    }
                });

                // Shrink the font until the label text fits without clipping
                if (!label.getText().equals("")) {
                    // Deferred until the label is in the scene. A draw() from an event handler runs
                    // before the next layout pass, so the window applies CSS and lays out first and
                    // the label's width is known. The font shrinks in 0.05 steps until
                    // computeClippedText returns the full text or the size reaches 0.5. Going from
                    // 12 to 10, for example, takes 40 steps.
                    Platform.runLater(() -> {
                        border.applyCss();
                        border.layout();
                        double fontSize = label.getFont().getSize();
                        String clippedText = TextUtils.computeClippedText(label.getFont(), label.getText(), label.getWidth(), label.getTextOverrun(), label.getEllipsisString());
                        Font newFont = label.getFont();
                        while (!label.getText().equals(clippedText) && fontSize > 0.5) {
                            fontSize = fontSize - 0.05;
                            newFont = Font.font(label.getFont().getFamily(), fontSize);
                            clippedText = TextUtils.computeClippedText(newFont, label.getText(), label.getWidth(), label.getTextOverrun(), label.getEllipsisString());
                        }
                        label.setFont(newFont);
                    });
                }

                // The occurrence bar is min(occurrences, 150) × 5 px, because dividing by boxWidth
                // and multiplying by it cancel out. 12 occurrences give 60 px, and 200 give 750
                // px.
                double right = entity.getOccurrences();
                if (right > boxWidth) {
                    right = boxWidth;
                }

                double width = ((right / boxWidth) * boxWidth) * 5;
                HBox hBox1 = new HBox();
                hBox1.setMinWidth(width);
                hBox1.setMaxWidth(width);
                hBox1.setMinHeight(boxHeight);
                hBox1.setMaxHeight(boxHeight);
                hBox1.setStyle("-fx-background-radius:0.5em;-fx-background-color:grey;");
                hBox1.setOpacity(0.2);
                AnchorPane anchorPane = new AnchorPane();
                anchorPane.getChildren().add(hBox);
                anchorPane.getChildren().add(hBox1);
                parent.getChildren().add(anchorPane);

                // Stored for bringAllBoxesToFront and for actionClear's deselect.
                entity.sethBox(parent);

                vBox.getChildren().add(parent);
            }

            // Every column after the first is preceded by a gap pane, which gives the 2i / 2i+1
            // layout that the rendering methods index into.
            if (i != 0) {
                AnchorPane anchorPane = new AnchorPane();
                anchorPane.setMinWidth(anchorpaneWidth);
                anchorPane.setMaxWidth(anchorpaneWidth);
                view.getChildren().add(anchorPane);
            }

            view.getChildren().add(vBox);
        }

    }

    /**
     * Calculate the y position of a bicluster to display it between the connected boxes
     *
     * @param bicluster        the Bicluster
     * @param leftVBox         box on the left
     * @param rightVBox        box on the right
     * @param addedBiclusters  all already added biclusters
     * @return the y position of the bicluster
     */
    private double getYPositionOfBicluster(Bicluster bicluster, VBox leftVBox, VBox rightVBox, ArrayList<HBox> addedBiclusters) {
        // Averages the layoutY of every member box found in both columns: boxes at 0 and 40 on the
        // left and at 80 on the right give 40.
        double ypositions = 0;
        double countings = 0;
        for (String name : bicluster.getLeft()) {
            for (Node node : leftVBox.getChildren()) {
                if (node.getId().equals(name)) {
                    ypositions += node.getLayoutY();
                    countings++;
                    break;
                }
            }
        }
        for (String name : bicluster.getRight()) {
            for (Node node : rightVBox.getChildren()) {
                if (node.getId().equals(name)) {
                    ypositions += node.getLayoutY();
                    countings++;
                    break;
                }
            }

        }
        double position = ypositions / countings;
        // Shifts the average down past any bicluster box already placed in this gap.
        return getPositionNotIntersectingOtherBox(position, addedBiclusters);
    }

    /**
     * Calculate a free position (y) of a bicluster, where it intersects not another bicluster
     *
     * @param position         the position where the bicluster should be theoretically be
     * @param addedBiclusters  all already added biclusters
     * @return a free y position
     */
    private double getPositionNotIntersectingOtherBox(double position, ArrayList<HBox> addedBiclusters) {
        // A candidate clashes when its top edge or its bottom edge (position + 30) lies within an
        // existing box's span [y, y + 30]. It then moves 5 px below the last clashing box and is
        // tested again. Each move lands strictly lower, so the loop ends. Example: with a box at
        // 40, a candidate at 50 has its top inside [40, 70], so the next try is 75.
        while (true) {
            boolean intersection = false;
            double yboxposition = 0;
            for (HBox hBox : addedBiclusters) {
                if (hBox.getLayoutY() <= position && hBox.getLayoutY() + boxHeight >= position) {
                    intersection = true;
                    yboxposition = hBox.getLayoutY() + boxHeight;
                }
                if (hBox.getLayoutY() <= position + boxHeight && hBox.getLayoutY() + boxHeight >= position + boxHeight) {
                    intersection = true;
                    yboxposition = hBox.getLayoutY() + boxHeight;
                }
            }
            if (!intersection) {
                return position;
            } else {
                position = yboxposition + 5;
            }
        }
    }

    /**
     * Unselect a bicluster
     *
     * @param bicluster  the bicluster to unselect
     * @param biclusterBox  his HBox
     */
    private void deselect(Bicluster bicluster, HBox biclusterBox) {
        // Accepts either the inner bicluster box, from the click handler, or the outer HBox, from
        // actionClear; an outer box is replaced by the inner one found through its AnchorPane.
        bicluster.setSelected(false);
        if (biclusterBox.getChildren().size() != 0) {
            biclusterBox = (HBox) ((AnchorPane) biclusterBox.getChildren().get(0)).getChildren().get(0);
        }
        // Lowers every counter the selecting click raised, on the same nodes, and finally removes
        // the bicluster from the selection list.
        decolorBiclusterBox(biclusterBox);
        biclusterBox.setStyle(biclusterBox.getStyle() + ";-fx-border-color: transparent" + ";-fx-background-radius:0.5em");
        if (bicluster.getCurveRight() != null) {
            for (CubicCurve cubicCurve : bicluster.getCurveRight()) {
                decolorCurve(cubicCurve);
            }
        }
        if (bicluster.getCurveLeft() != null) {
            for (CubicCurve cubicCurve : bicluster.getCurveLeft()) {
                decolorCurve(cubicCurve);
            }
        }
        if (bicluster.getEntityRight() != null) {
            for (HBox box : bicluster.getEntityRight()) {
                decolorBox(box);
            }
        }
        if (bicluster.getEntityLeft() != null) {
            for (HBox box : bicluster.getEntityLeft()) {
                decolorBox(box);
            }
        }
        selectedBicluster.remove(bicluster);
    }

    /**
     * Unselect a entity
     *
     * @param entity  the entity to unselect
     * @param hBox  his HBox
     */
    private void deselect(Entity entity, HBox hBox) {
        // Takes the outer entity HBox, whose first child is the AnchorPane, or the inner box,
        // whose first child is the label; an outer box is mapped to the inner one.
        entity.setSelected(false);
        if (hBox.getChildren().get(0) instanceof AnchorPane) {
            hBox = (HBox) ((AnchorPane) hBox.getChildren().get(0)).getChildren().get(0);
        }
        // Undoes the selecting click node for node, mirroring the click handler in draw().
        decolorBox(hBox);
        hBox.setStyle(hBox.getStyle() + ";-fx-border-color: transparent" + ";-fx-background-radius:0.5em");
        if (entity.getCurveRight() != null) {
            for (CubicCurve cubicCurve : entity.getCurveRight()) {
                decolorCurve(cubicCurve);
            }
        }
        if (entity.getCurveLeft() != null) {
            for (CubicCurve cubicCurve : entity.getCurveLeft()) {
                decolorCurve(cubicCurve);
            }
        }
        if (entity.getCurveRightOverBicluster() != null) {
            for (CubicCurve cubicCurve : entity.getCurveRightOverBicluster()) {
                decolorCurve(cubicCurve);
            }
        }
        if (entity.getCurveLeftOverBicluster() != null) {
            for (CubicCurve cubicCurve : entity.getCurveLeftOverBicluster()) {
                decolorCurve(cubicCurve);
            }
        }
        if (entity.getBiclusterRight() != null) {
            for (HBox box : entity.getBiclusterRight()) {
                decolorBiclusterBox(box);
            }
        }
        if (entity.getBiclusterLeft() != null) {
            for (HBox box : entity.getBiclusterLeft()) {
                decolorBiclusterBox(box);
            }
        }
        if (entity.getEntityRight() != null) {
            for (HBox box : entity.getEntityRight()) {
                decolorBox(box);
            }
        }
        if (entity.getEntityLeft() != null) {
            for (HBox box : entity.getEntityLeft()) {
                decolorBox(box);
            }
        }
        selectedEntities.remove(entity);
    }

    /**
     * Color a entity
     *
     * @param hBox  the HBox of the entity
     */
    private void colorBox(HBox hBox) {
        // The counter is the label inside the inner box. The outer HBox reaches it through the
        // AnchorPane and then the inner box, so both forms are accepted.
        Label l = null;
        if (hBox.getChildren().get(0) instanceof AnchorPane) {
            l = ((Label) ((HBox) ((AnchorPane) hBox.getChildren().get(0)).getChildren().get(0)).getChildren().get(0));
            hBox = (HBox) ((AnchorPane) hBox.getChildren().get(0)).getChildren().get(0);
        } else {
            l = ((Label) hBox.getChildren().get(0));
        }

        // Raises the counter and colours the box by it: a count of 1 gives #ffedcc, and 10 or more
        // give #e69500. A black selection border is kept; the rest of the style is replaced.
        int nummer = Integer.parseInt(l.getId());
        nummer++;
        l.setId(nummer + "");

        if (nummer >= colorBoxes.size()) {
            if (hBox.getStyle().contains("-fx-border-color: black")) {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(colorBoxes.size() - 1) + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
            } else {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(colorBoxes.size() - 1) + ";-fx-background-radius:0.5em");
            }
        } else {
            if (hBox.getStyle().contains("-fx-border-color: black")) {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
            } else {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-background-radius:0.5em");
            }
        }

    }

    /**
     * DeColor a entity
     *
     * @param hBox  the HBox of the entity
     */
    private void decolorBox(HBox hBox) {
        Label l = null;
        if (hBox.getChildren().get(0) instanceof AnchorPane) {
            l = ((Label) ((HBox) ((AnchorPane) hBox.getChildren().get(0)).getChildren().get(0)).getChildren().get(0));
            hBox = (HBox) ((AnchorPane) hBox.getChildren().get(0)).getChildren().get(0);
        } else {
            l = ((Label) hBox.getChildren().get(0));
        }

        // Lowers the counter; while it stays above 0, the box takes the palette colour for the
        // remaining count.
        int nummer = Integer.parseInt(l.getId());
        nummer--;
        l.setId(nummer + "");

        // At 0 the box returns to the default colour and loses any border.
        if (nummer == 0) {
            hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-background-radius:0.5em");
        } else if (nummer >= colorBoxes.size()) {
            if (hBox.getStyle().contains("-fx-border-color: black")) {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(colorBoxes.size() - 1) + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
            } else {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(colorBoxes.size() - 1) + ";-fx-background-radius:0.5em");
            }
        } else {
            if (hBox.getStyle().contains("-fx-border-color: black")) {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
            } else {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-background-radius:0.5em");
            }
        }
    }

    /**
     * Color a bicluster
     *
     * @param hBox  the HBox of the bicluster
     */
    private void colorBiclusterBox(HBox hBox) {
        // The counter sits on the outer HBox. The inner bicluster box has no children, which is
        // how it is recognised; its counter is then reached by climbing through the AnchorPane to
        // the outer box. Otherwise the outer box was given, and the inner box is found below it.
        int nummer = 0;
        if (hBox.getChildren().size() == 0) {
            HBox parent = (HBox) ((AnchorPane) hBox.getParent()).getParent();
            nummer = Integer.parseInt(parent.getId());
            nummer++;
            parent.setId(nummer + "");
        } else {
            nummer = Integer.parseInt(hBox.getId());
            nummer++;
            hBox.setId(nummer + "");
            hBox = (HBox) ((AnchorPane) hBox.getChildren().get(0)).getChildren().get(0);
        }

        // Styling works as in colorBox, but is applied to the inner bicluster box.
        if (nummer >= colorBoxes.size()) {
            if (hBox.getStyle().contains("-fx-border-color: black")) {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(colorBoxes.size() - 1) + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
            } else {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(colorBoxes.size() - 1) + ";-fx-background-radius:0.5em");
            }
        } else {
            if (hBox.getStyle().contains("-fx-border-color: black")) {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
            } else {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-background-radius:0.5em");
            }
        }

    }

    /**
     * Decolor a bicluster
     *
     * @param hBox  the HBox of the bicluster
     */
    private void decolorBiclusterBox(HBox hBox) {
        // For an inner box, the counter on its outer HBox is lowered.
        int nummer = 0;
        if (hBox.getChildren().size() == 0) {
            HBox parent = (HBox) ((AnchorPane) hBox.getParent()).getParent();
            nummer = Integer.parseInt(parent.getId());
            nummer--;
            parent.setId(nummer + "");
        } else {
            nummer = Integer.parseInt(hBox.getId());
            nummer++;
            hBox.setId(nummer + "");
            hBox = (HBox) ((AnchorPane) hBox.getChildren().get(0)).getChildren().get(0);
        }

        // At 0 the box returns to #b1d7e5, the colour createBiclusterBox gives, with no border.
        if (nummer == 0) {
            hBox.setStyle("-fx-background-color: #b1d7e5" + ";-fx-background-radius:0.5em");
        } else if (nummer >= colorBoxes.size()) {
            if (hBox.getStyle().contains("-fx-border-color: black")) {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(colorBoxes.size() - 1) + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
            } else {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(colorBoxes.size() - 1) + ";-fx-background-radius:0.5em");
            }
        } else {
            if (hBox.getStyle().contains("-fx-border-color: black")) {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-border-color: black" + ";-fx-border-radius:0.5em;-fx-background-radius:0.5em");
            } else {
                hBox.setStyle("-fx-background-color: " + colorBoxes.get(nummer) + ";-fx-background-radius:0.5em");
            }
        }

    }

    /**
     * Color a line
     *
     * @param cubicCurve  the curve
     */
    private void colorCurve(CubicCurve cubicCurve) {
        // A curve's id is its selection counter, set to "0" when the curve is drawn. A count of 1
        // gives #ffcccc and 10 or more give #e60000, and a coloured curve is drawn solid and 3 px
        // wide.
        int nummer = Integer.parseInt(cubicCurve.getId());
        nummer++;
        cubicCurve.setId(nummer + "");
        if (nummer >= colorLines.size()) {
            cubicCurve.setStroke(Paint.valueOf(colorLines.get(colorLines.size() - 1)));
        } else {
            cubicCurve.setStroke(Paint.valueOf(colorLines.get(nummer)));
        }
        cubicCurve.setOpacity(1);
        cubicCurve.setStrokeWidth(3);
        // Raising the curve would cover the boxes in the same gap, so the boxes are raised again
        // afterwards.
        cubicCurve.toFront();
        bringAllBoxesToFront();
    }

    /**
     * DeColor a line
     *
     * @param cubicCurve  the curve
     */
    private void decolorCurve(CubicCurve cubicCurve) {
        // Lowers the counter; while it stays above 0, the curve keeps the palette colour for that
        // count.
        int nummer = Integer.parseInt(cubicCurve.getId());
        nummer--;
        cubicCurve.setId(nummer + "");

        if (nummer >= colorLines.size()) {
            cubicCurve.setStroke(Paint.valueOf(colorLines.get(colorLines.size() - 1)));
        } else {
            cubicCurve.setStroke(Paint.valueOf(colorLines.get(nummer)));
        }
        // At 0 the curve returns to the faint 1 px black look that every curve starts with.
        if (nummer == 0) {
            cubicCurve.setOpacity(0.1);
            cubicCurve.setStrokeWidth(1);
        }

    }

    /**
     * Raises bicluster boxes above the curves in their gap panes. toFront moves a node to the end
     * of its parent's children, so doing this for every entity in list order keeps each column's
     * VBox order unchanged, as long as the list order still matches the one draw() used.
     */
    private void bringAllBoxesToFront() {
        if (construction.getAllBiclusters() != null) {
            for (ArrayList<Bicluster> biclusters : construction.getAllBiclusters()) {
                for (Bicluster bicluster : biclusters) {
                    if (bicluster.getBiclusterHBox() != null) {
                        bicluster.getBiclusterHBox().toFront();
                    }
                }
            }
        }
        if (construction.getEntities() != null) {
            for (ArrayList<Entity> entities : construction.getEntities()) {
                for (Entity entity : entities) {
                    if (entity.gethBox() != null) {
                        entity.gethBox().toFront();
                    }
                }
            }
        }
    }

    /**
     * Create a basic HBox
     *
     * @return a new HBox
     */
    private HBox createBox() {
        // #c8d9f6 is colorBoxes[0], so decolorBox at count 0 restores this look. Equal min and max
        // widths fix every box at 150 px.
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.setMinHeight(boxHeight);
        hBox.setMinWidth(boxWidth);
        hBox.setMaxWidth(boxWidth);
        hBox.setPadding(new Insets(2, 5, 2, 5));
        hBox.setStyle("-fx-background-color: #c8d9f6;-fx-background-radius:0.5em");
        return hBox;
    }

    /**
     * Create a basic HBox for a bicluster
     *
     * @param width  the width of the box
     * @return a new HBox
     */
    private HBox createBiclusterBox(double width) {
        // No children are added here, and colorBiclusterBox and the connect methods use that to
        // tell this inner box from its outer HBox.
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.setMinHeight(boxHeight);
        hBox.setMinWidth(width);
        hBox.setMaxWidth(width);
        hBox.setStyle("-fx-background-color: #b1d7e5;-fx-background-radius:0.5em");
        return hBox;
    }

    /**
     * Draw all connections (If wish)
     */
    private void drawAllConnections() {
        // For each gap, tests every pair of boxes in the two columns. It draws one curve per
        // occurrence of each connection in the right entity's left list whose name equals the left
        // box's name, so a connection with 3 occurrences yields 3 stacked curves.
        for (int i = 0; i < construction.getEntities().size() - 1; i++) {

            int indexAnchorpane = i * 2;
            if (indexAnchorpane < 0) {
                indexAnchorpane = 0;
            }

            VBox actualVBox = (VBox) view.getChildren().get(indexAnchorpane);
            AnchorPane middle = (AnchorPane) view.getChildren().get(indexAnchorpane + 1);
            VBox rightVBox = (VBox) view.getChildren().get(indexAnchorpane + 2);
            // Every child of a column VBox is an entity's outer HBox, whose id is the entity name.
            for (Node node : actualVBox.getChildren()) {
                HBox hBox = (HBox) node;
                String name = hBox.getId();

                for (Node rightNode : rightVBox.getChildren()) {
                    HBox rightHBox = (HBox) rightNode;
                    String rightName = rightHBox.getId();

                    // Entities are looked up by column index and by the box id that draw() set to
                    // the entity name.
                    Entity entity = construction.getEntity(i + 1, rightName);
                    if (entity != null && entity.getLeft() != null) {

                        ArrayList<Connection> connections = entity.getLeft();
                        for (Connection connection : connections) {
                            for (int c = 0; c < connection.getOccurences(); c++) {
                                if (name.equals(connection.getName())) {
                                    CubicCurve curve = connectBoxesByLines(hBox, rightHBox, middle);
                                    curve.setId("0");
                                    // Each curve is stored on both of its ends, with the other
                                    // end's box as neighbour, so clicking either entity colours
                                    // it.
                                    construction.addEntityLine("right", i, name, curve);
                                    construction.addEntityNeighbourEntity("right", i, name, rightHBox);

                                    construction.addEntityLine("left", i + 1, rightName, curve);
                                    construction.addEntityNeighbourEntity("left", i + 1, rightName, hBox);

                                }
                            }

                        }
                    }
                }

            }
        }
    }

    /**
     * Calculate the biclusters between each pair of neighbouring columns
     */
    private void calculateBicluster() {

        // Starts a fresh list of per-gap bicluster lists; entry i belongs to gap i and is read by
        // drawBicluster and sortRelative.
        construction.setAllBiclusters(new ArrayList<ArrayList<Bicluster>>());
        // Each entity keeps only the biclusters of the latest run, which sortRelative ranks by.
        for (ArrayList<Entity> entities : construction.getEntities()) {
            for (Entity entity : entities) {
                entity.setAllBiclusters(null);
            }
        }

        // Seeds one single-pair bicluster per occurrence of each right connection of column i,
        // numbered in seeding order. An entity A with 2 occurrences of a connection to X yields
        // two {A}→{X} biclusters.
        for (int i = 0; i < construction.getEntities().size() - 1; i++) {

            ArrayList<Bicluster> biclusters = new ArrayList<>();
            ArrayList<Entity> entities = construction.getEntities().get(i);
            int index = 0;
            for (Entity entity : entities) {
                if (entity.getRight() == null || entity.getRight().isEmpty()) {

                } else {
                    for (Connection connection : entity.getRight()) {
                        for (int c = 0; c < connection.getOccurences(); c++) {
                            Bicluster bicluster = new Bicluster();
                            ArrayList<String> left = new ArrayList<>();
                            left.add(entity.getName());
                            bicluster.setLeft(left);
                            ArrayList<String> right = new ArrayList<>();
                            right.add(connection.getName());
                            bicluster.setRight(right);
                            bicluster.setNummer(index);
                            biclusters.add(bicluster);
                            index++;
                        }

                    }

                }

            }
            // Greedy merge. Each round scans every ordered pair and picks the pair with equal
            // right sets or equal left sets whose shared side is largest, the first one found
            // winning ties. The other bicluster's opposite side is merged in, and that bicluster
            // is removed. Rounds repeat until no pair qualifies.
            boolean change = true;
            while (change) {
                change = false;
                int couldConnect = 0;
                Bicluster biclusterFirst = null;
                Bicluster biclusterToConnect = null;
                String seite = null;

                for (int b1 = 0; b1 < biclusters.size(); b1++) {
                    Bicluster bicluster = biclusters.get(b1);

                    for (int b2 = 0; b2 < biclusters.size(); b2++) {
                        Bicluster otherBicluster = biclusters.get(b2);

                        // Equal right sets merge by joining the left sides, so {A}→{X} and {B}→{X}
                        // become {A, B}→{X}.
                        if (!bicluster.equals(otherBicluster) && bicluster.hasSameRight(otherBicluster)) {
                            if (bicluster.getRight().size() > couldConnect) {
                                biclusterFirst = bicluster;
                                couldConnect = bicluster.getRight().size();
                                biclusterToConnect = otherBicluster;
                                seite = "left";
                            }
                        }
                    }

                    for (int b2 = 0; b2 < biclusters.size(); b2++) {
                        Bicluster otherBicluster = biclusters.get(b2);

                        if (!bicluster.equals(otherBicluster) && bicluster.hasSameLeft(otherBicluster)) {
                            // An equal-left match is taken only if it is strictly larger than the
                            // best so far, right-side matches included. For example, {A, B}→{X}
                            // and {A, B}→{Y} merge into {A, B}→{X, Y}.
                            if (bicluster.getLeft().size() > couldConnect) {
                                biclusterFirst = bicluster;
                                couldConnect = bicluster.getLeft().size();
                                biclusterToConnect = otherBicluster;
                                seite = "right";
                            }
                        }
                    }
                }
                if (biclusterToConnect != null) {
                    if (seite.equals("left")) {
                        biclusterFirst.mergeLeft(biclusterToConnect.getLeft());
                        change = true;
                        biclusters.remove(biclusterToConnect);
                    } else {
                        biclusterFirst.mergeRight(biclusterToConnect.getRight());
                        change = true;
                        biclusters.remove(biclusterToConnect);
                    }
                }

            }

            // Removes singletons and biclusters that fail the threshold filter; b steps back after
            // each removal so the next element is not skipped.
            for (int b = 0; b < biclusters.size(); b++) {
                Bicluster bicluster = biclusters.get(b);

                if (bicluster.isSingleton() || !checkIfBiclusterCorrespondToSearch(bicluster)) {

                    // In "Beide" mode, a removed bicluster's pairs are drawn as plain curves
                    // instead, so those connections stay visible. In "Bicluster" mode they are
                    // dropped without curves.
                    if (biclusterArt.equals("Beide")) {

                        int indexAnchorpane = i * 2;
                        if (indexAnchorpane < 0) {
                            indexAnchorpane = 0;
                        }

                        VBox actualVBox = (VBox) view.getChildren().get(indexAnchorpane);
                        AnchorPane middle = (AnchorPane) view.getChildren().get(indexAnchorpane + 1);
                        VBox rightVBox = (VBox) view.getChildren().get(indexAnchorpane + 2);
                        for (String left : bicluster.getLeft()) {

                            for (Node node : actualVBox.getChildren()) {
                                HBox hBox = (HBox) node;
                                String name = hBox.getId();

                                if (name.equals(left)) {

                                    for (String right : bicluster.getRight()) {
                                        for (Node rightNode : rightVBox.getChildren()) {
                                            HBox rightHBox = (HBox) rightNode;
                                            String rightName = rightHBox.getId();

                                            if (rightName.equals(right)) {
                                                Entity entity = construction.getEntity(i + 1, rightName);
                                                if (entity != null && entity.getLeft() != null) {
                                                    CubicCurve curve = connectBoxesByLines(hBox, rightHBox, middle);
                                                    curve.setId("0");
                                                    construction.addEntityLine("right", i, name, curve);
                                                    construction.addEntityNeighbourEntity("right", i, name, rightHBox);

                                                    construction.addEntityLine("left", i + 1, rightName, curve);
                                                    construction.addEntityNeighbourEntity("left", i + 1, rightName, hBox);
                                                }
                                            }

                                        }
                                    }

                                }
                            }
                        }
                    }
                    biclusters.remove(bicluster);
                    b--;
                }
            }

            construction.getAllBiclusters().add(biclusters);
        }

        // Ranks are the list positions within each gap, after filtering.
        for (ArrayList<Bicluster> biclusters : construction.getAllBiclusters()) {
            for (int i = 0; i < biclusters.size(); i++) {
                Bicluster bicluster = biclusters.get(i);
                bicluster.setRank(i);
            }
        }

    }

    /**
     * Is the bicluster relevant
     *
     * @param bicluster  the bicluster to check
     * @return relevant or not
     */
    private boolean checkIfBiclusterCorrespondToSearch(Bicluster bicluster) {
        // When incomingConnections is not visible, every bicluster passes.
        if (!incomingConnections.isVisible()) {
            return true;
        } else {
            boolean result = true;
            // Reads the typed editor text. Text that is not an integer, empty text included, turns
            // that test off. With "3", a {A}→{X} bicluster fails, because it has only 2 members.
            if (isInteger(connections.getEditor().getText())) {
                Integer integer = Integer.parseInt(connections.getEditor().getText());
                if (bicluster.getLeft().size() + bicluster.getRight().size() < integer) {
                    result = false;
                }
            }

            // With "2", a bicluster needs at least two left members, so {A}→{X, Y} fails.
            if (isInteger(incomingConnections.getEditor().getText())) {
                Integer integer = Integer.parseInt(incomingConnections.getEditor().getText());
                if (bicluster.getLeft().size() < integer) {
                    result = false;
                }
            }
            return result;
        }
    }

    /**
     * Can this object be integer
     *
     * @param input  input to check
     * @return can be integer
     */
    public static boolean isInteger(String input) {
        // Integer.parseInt throws NumberFormatException for null, empty text, a lone sign and
        // values outside the int range such as 2147483648, so all of these give false.
        try {
            Integer.parseInt(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Connecting two boxes by a bezier curve
     *
     * @param hBox  HBox left
     * @param rightHBox  HBox right
     * @param middle  drawing pane
     * @return a curve connecting two boxes
     */
    private CubicCurve connectBoxesByLines(HBox hBox, HBox rightHBox, AnchorPane middle) {
        // Draws in the gap pane's coordinates, from x = 0 at the left box's vertical centre to the
        // pane's right edge at the right box's centre. Both control points sit at half the width,
        // at the start and end heights, so the curve leaves and enters horizontally.
        CubicCurve cubicCurve = new CubicCurve();

        cubicCurve.setStrokeWidth(3);
        cubicCurve.setFill(Paint.valueOf("transparent"));
        cubicCurve.setStroke(Paint.valueOf("black"));
        cubicCurve.setOpacity(0.1);
        // The second stroke width, 1, is the one kept, so a new curve starts faint, matching
        // decolorCurve at count 0.
        cubicCurve.setStrokeWidth(1);

        cubicCurve.setStartX(0);
        cubicCurve.setStartY(hBox.getLayoutY() + hBox.getHeight() / 2);

        cubicCurve.setEndX(middle.getWidth());
        cubicCurve.setEndY(rightHBox.getLayoutY() + rightHBox.getHeight() / 2);

        cubicCurve.setControlX1(middle.getWidth() / 2);
        cubicCurve.setControlY1(hBox.getLayoutY() + hBox.getHeight() / 2);

        cubicCurve.setControlX2(middle.getWidth() / 2);
        cubicCurve.setControlY2(rightHBox.getLayoutY() + rightHBox.getHeight() / 2);

        // Added to the gap pane, so renderer's clearing of that pane removes it.
        middle.getChildren().add(cubicCurve);
        return cubicCurve;
    }

    /**
     * Connecting a left box with a bicluster by a bezier curve
     *
     * @param hBox  HBox left
     * @param box  HBox bicluster
     * @param biclusterWidth  biclusterWidth,
     * @param middle  drawing pane
     * @return a curve connecting a box and a bicluster
     */
    private CubicCurve connectLeftBoxesByLinesWithBicluster(HBox hBox, HBox box, double biclusterWidth, AnchorPane middle) {
        // The y position is set on the bicluster's outer HBox, while the inner box sits at 0
        // inside its AnchorPane. An inner box, recognised by having no children, is therefore
        // swapped for the outer one before layoutY is read.
        if (box.getChildren().size() == 0) {
            box = (HBox) ((AnchorPane) box.getParent()).getParent();
        }

        CubicCurve cubicCurve = new CubicCurve();

        cubicCurve.setStrokeWidth(3);
        cubicCurve.setFill(Paint.valueOf("transparent"));
        cubicCurve.setStroke(Paint.valueOf("black"));

        cubicCurve.setOpacity(0.1);
        cubicCurve.setStrokeWidth(1);

        cubicCurve.setStartX(0);
        // Uses half of boxHeight, 15 px, as the centre offset rather than the measured height.
        cubicCurve.setStartY(hBox.getLayoutY() + boxHeight / 2);

        // Ends at the bicluster's left edge: in a 300 px gap with a 35 px bicluster that is 132.5,
        // with both control points at 66.25.
        cubicCurve.setEndX(middle.getWidth() / 2 - biclusterWidth / 2);
        cubicCurve.setEndY(box.getLayoutY() + boxHeight / 2);

        cubicCurve.setControlX1((middle.getWidth() / 2 - biclusterWidth / 2) / 2);
        cubicCurve.setControlY1(hBox.getLayoutY() + boxHeight / 2);

        cubicCurve.setControlX2((middle.getWidth() / 2 - biclusterWidth / 2) / 2);
        cubicCurve.setControlY2(box.getLayoutY() + boxHeight / 2);

        middle.getChildren().add(cubicCurve);
        return cubicCurve;
    }

    /**
     * Connecting a bicluster with a right box by a bezier curve
     *
     * @param hBox  HBox right
     * @param box  HBox bicluster
     * @param biclusterWidth  biclusterWidth,
     * @param middle  drawing pane
     * @return a curve connecting a bicluster and a box
     */
    private CubicCurve connectRightBoxesByLinesWithBicluster(HBox hBox, HBox box, double biclusterWidth, AnchorPane middle) {
        // Swaps an inner box for its outer HBox for the same layoutY reason as the left-side
        // curves.
        if (box.getChildren().size() == 0) {
            box = (HBox) ((AnchorPane) box.getParent()).getParent();
        }
        CubicCurve cubicCurve = new CubicCurve();

        cubicCurve.setStrokeWidth(3);
        cubicCurve.setFill(Paint.valueOf("transparent"));
        cubicCurve.setStroke(Paint.valueOf("black"));

        cubicCurve.setOpacity(0.1);
        cubicCurve.setStrokeWidth(1);

        // Starts at the bicluster's right edge, 167.5 for a 35 px box in a 300 px gap, and ends at
        // the gap's right edge. The control points at 300 − 66.25 = 233.75 mirror the left-side
        // curves.
        cubicCurve.setStartX(middle.getWidth() / 2 + biclusterWidth / 2);
        cubicCurve.setStartY(box.getLayoutY() + boxHeight / 2);

        cubicCurve.setEndX(middle.getWidth());
        cubicCurve.setEndY(hBox.getLayoutY() + boxHeight / 2);

        cubicCurve.setControlX1(middle.getWidth() - (middle.getWidth() / 2 - biclusterWidth / 2) / 2);
        cubicCurve.setControlY1(box.getLayoutY() + boxHeight / 2);

        cubicCurve.setControlX2(middle.getWidth() - (middle.getWidth() / 2 - biclusterWidth / 2) / 2);
        cubicCurve.setControlY2(hBox.getLayoutY() + boxHeight / 2);

        middle.getChildren().add(cubicCurve);
        return cubicCurve;
    }

    /**
     * Calculate the width of a biclusters
     *
     * @param bicluster  the bicluster to calculate
     * @return the width of the bicluster
     */
    public double getBiclusterWidth(Bicluster bicluster) {
        // 5 px per member, counting both sides; drawBicluster caps the result at boxWidth.
        return (bicluster.getLeft().size() + bicluster.getRight().size()) * 5;
    }

    @FXML
    public void actionKanten() {
        // actionClear runs while the old curves and bicluster boxes that the selected items refer
        // to still exist, so their counters and the entity box colours are lowered before renderer
        // replaces them. The render then runs immediately.
        if (kanten.getSelectionModel().getSelectedItem() != null) {
            actionClear();
            biclusterArt = kanten.getSelectionModel().getSelectedItem();
            renderer(false, true, true);
        }
    }

    @FXML
    public void actionSortieren() {
        if (sortieren.getSelectionModel().getSelectedItem() != null) {

            // Maps the choice to Sorting's mode number: Name 0, Häufigkeit 1, Relativ 2.
            sortierenArt = sortieren.getSelectionModel().getSelectedItem();
            if (sortierenArt.equals("Name")) {
                Sorting.setNummer(0);
            } else if (sortierenArt.equals("Häufigkeit")) {
                Sorting.setNummer(1);
            } else if (sortierenArt.equals("Relativ")) {
                Sorting.setNummer(2);
            }

            // Selections and the per-entity curve and bicluster references are dropped because the
            // columns are rebuilt.
            actionClear();
            clearEntities();
            if (Sorting.getNummer() < 2) {
                sortEntities();
                draw();
                renderer(true, true, false);
                draw();
                renderer(true, true, true);
            } else {
                // The ranks need the biclusters of the current data, so they are calculated and
                // drawn at once. Drawing hands each entity its biclusters.
                draw();
                renderer(false, true, true);
                sortRelative();
                sortEntities();
                draw();
                renderer(true, true, true);
            }
        }
    }

    /**
     * Sets each entity's references to curves, bicluster boxes and over-bicluster curves to null,
     * so the next render starts without pointing at discarded nodes. Neighbour box lists and each
     * entity's own bicluster list are not reset here.
     */
    private void clearEntities() {
        for (ArrayList<Entity> entities : construction.getEntities()) {
            for (Entity entity : entities) {
                entity.setCurveRight(null);
                entity.setCurveLeft(null);
                entity.setBiclusterRight(null);
                entity.setBiclusterLeft(null);
                entity.setCurveRightOverBicluster(null);
                entity.setCurveLeftOverBicluster(null);
            }
        }
    }

    public void actionPlus() {
        // Each step adds 0.2 to the pane's scale, with no upper bound; updateScale applies the new
        // value.
        zoomingPane.scaleValue = zoomingPane.scaleValue + 0.2;
        zoomingPane.updateScale();
    }

    public void actionMinus() {
        // The scale is only reduced while it is above 0.2, so it stops at 0.2. Sums of 0.2 steps
        // are inexact, so a scale within rounding of 0.2 counts as 0.2.
        if (zoomingPane.scaleValue > 0.2 + 1e-9) {
            zoomingPane.scaleValue = zoomingPane.scaleValue - 0.2;
            zoomingPane.updateScale();
        }
    }

    /**
     * Lowers every selection counter that clicks raised, which restores the colours of boxes,
     * curves and bicluster boxes.
     */
    public void actionClear() {
        // deselect removes the element from the list, so the first one is taken until none is left.
        while (!selectedBicluster.isEmpty()) {
            Bicluster bicluster = selectedBicluster.get(0);
            try {
                deselect(bicluster, bicluster.getBiclusterHBox());
            } catch (Exception e) {

            }
        }
        // As with the bicluster loop, deselect removes the entity.
        while (!selectedEntities.isEmpty()) {
            Entity entity = selectedEntities.get(0);
            try {
                deselect(entity, entity.gethBox());
            } catch (Exception e) {

            }
        }
        // Fresh lists replace the ones the loops have just emptied.
        selectedBicluster = new ArrayList<>();
        selectedEntities = new ArrayList<>();
    }

    public void sortEntities() {
        // Sorts each column in place by Entity's natural ordering; draw() must run afterwards for
        // the boxes to follow the new order.
        for (ArrayList<Entity> entities : construction.getEntities()) {
            Collections.sort(entities);
        }
    }

    private void sortRelative() {
        // Gap i's bicluster list is passed together with its index, so calculateBicluster must
        // have run on the current data; before any calculation nothing happens.
        if (construction.getAllBiclusters() != null) {
            for (int i = 0; i < construction.getEntities().size() - 1; i++) {
                Sorting.sortRelative(construction.getAllBiclusters().get(i), i);
            }
        }
    }

    @FXML
    public void actionConnections() {
        // A threshold change clears the selection and recalculates and redraws the biclusters at
        // once, since the filter is applied during calculation.
        actionClear();
        renderer(false, true, true);
    }

    @FXML
    public void actionIncomingConnections() {
        // Same as for the total threshold: the left-member filter is applied while biclusters are
        // calculated.
        actionClear();
        renderer(false, true, true);
    }

    @FXML
    public void actionLoad() {
        // Offers only .csv and .CSV files; cancelling returns null and changes nothing.
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV Datei", "*.csv", "*.CSV"));
        File file = fileChooser.showOpenDialog(null);
        if (file != null) {
            try {
                // If the path or the load fails, the previous data and control states remain and
                // the user is told.
                construction = LoadingData.getConstruction(file.getCanonicalPath());

                actionClear();
                clearEntities();
                // Rebuilds with the current sort mode. The "Relativ" order needs biclusters, so
                // they are calculated on a first drawing, and the columns are then sorted and
                // drawn again.
                if (Sorting.getNummer() < 2) {
                    sortEntities();
                    draw();
                    renderer(true, true, true);
                } else {
                    draw();
                    renderer(false, true, true);
                    sortRelative();
                    sortEntities();
                    draw();
                    renderer(true, true, true);
                }
                // Enables the controls that initialize disabled when no data.csv existed.
                kanten.setDisable(false);
                sortieren.setDisable(false);
                connections.setDisable(false);
                incomingConnections.setDisable(false);
                plus.setDisable(false);
                minus.setDisable(false);
                clear.setDisable(false);
            } catch (IOException | UncheckedIOException e) {
                new Alert(Alert.AlertType.ERROR, "Die Datei konnte nicht geladen werden: " + e.getMessage()).showAndWait();
            }
        }
    }

    /**
     * When biclusterArt is "Linien", change the adjustable things
     */
    public void checkConnections() {
        // "Linien" mode calculates no biclusters, so the threshold box is hidden and "Relativ" is
        // removed from the sort choices.
        if (kanten.getSelectionModel().getSelectedItem() != null && kanten.getSelectionModel().getSelectedItem().equals("Linien")) {
            connectionsBox.setVisible(false);
            boolean show = false;
            if (sortierenArt.equals("Relativ")) {
                show = true;
            }
            ArrayList<String> arten2 = new ArrayList<>();
            arten2.add("Name");
            arten2.add("Häufigkeit");
            // Replacing equal items makes the sort box reselect and fire actionSortieren again.
            if (!sortieren.getItems().equals(arten2)) {
                sortieren.getItems().setAll(arten2);
            }
            if (show) {
                // If "Relativ" was the current mode, sortierenArt falls back to "Häufigkeit" at
                // once, and the combo box reselects it once this call and the running render have
                // returned.
                sortierenArt = "Häufigkeit";
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        sortieren.getSelectionModel().select("Häufigkeit");
                    }
                });
            }
        } else {
            // In the bicluster modes the threshold box is shown and all three sort choices are
            // restored.
            connectionsBox.setVisible(true);
            ArrayList<String> arten2 = new ArrayList<>();
            arten2.add("Name");
            arten2.add("Häufigkeit");
            arten2.add("Relativ");
            if (!sortieren.getItems().equals(arten2)) {
                sortieren.getItems().setAll(arten2);
            }
        }
    }

}
