/*
 * Drives the whole application on the JavaFX thread as a user would. Each test writes data.csv in
 * the working directory, or deletes it, then starts Main on a fresh Stage. It then fires buttons,
 * combo selections, key releases and mouse clicks, and inspects the scene graph it looks up by id.
 * Every interaction goes through fx, which waits for the action and then for two more queued
 * runnables, so assertions see the state after deferred work. The view helpers assume a fixed
 * layout: the scroll pane in the box VBox holds an HBox with entity columns at even positions and
 * a gap pane of curves and bicluster boxes between them.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurve;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's jobs, run through Main, sample.fxml and the Controller as a user drives them.
 */
class JobsTest {

    /**
     * A single word too wide for an entity label at the default font;
     * longNamesShrinkToFitAfterStartAndSort expects its label's font to shrink until the word just
     * fits rather than being cut.
     */
    static final String LONG_NAME = "zeitschriftenabonnementverwaltungen";
    /**
     * Merges to the biclusters [b, b, c]-[x] (rank 0) and [a, d]-[y] (rank 1); e-LONG is a
     * singleton.
     */
    static final String CSV = "Kunde,Produkt\nb,x\nb,x\nc,x\na,y\nd,y\ne," + LONG_NAME + "\n";

    /**
     * Assigned by start on the FX thread; each test opens its own stage, and close disposes of the
     * latest one.
     */
    Stage stage;

    /**
     * Like Runnable but allowed to throw checked exceptions, since Application.start declares
     * Exception; fx hands any failure back to the test thread.
     */
    interface FxAction {
        void run() throws Exception;
    }

    @BeforeAll
    static void toolkit() {
        // Platform.startup throws if called a second time in the same JVM, so the toolkit is
        // started once for the whole class.
        Platform.startup(() -> { });
        // Without this, closing a test's last stage would end the toolkit and later runLater calls
        // would never run.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> stage.close());
        // Removes the file so the next test sees only the data it writes itself.
        Files.deleteIfExists(Path.of("data.csv"));
    }

    /** Runs the action on the FX thread, then lets the work it deferred finish. */
    static void fx(FxAction action) throws Exception {
        // Carries the action's outcome, failure included, back to the test thread.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // Rethrows a failure wrapped in ExecutionException and gives up after 20 seconds instead
        // of hanging the run.
        done.get(20, TimeUnit.SECONDS);
        // Deferred work may defer once more (the sort box in "Linien" mode).
        for (int i = 0; i < 2; i++) {
            CompletableFuture<Void> idle = new CompletableFuture<>();
            // runLater runs its runnables in order, so once this one completes, everything queued
            // before it has run too.
            Platform.runLater(() -> idle.complete(null));
            idle.get(20, TimeUnit.SECONDS);
        }
    }

    void start(String csv) throws Exception {
        // null starts without data to test the empty state; otherwise the given text becomes
        // data.csv, the file the tests rely on Main reading at start.
        if (csv == null) {
            Files.deleteIfExists(Path.of("data.csv"));
        } else {
            Files.writeString(Path.of("data.csv"), csv);
        }
        fx(() -> {
            stage = new Stage();
            new Main().start(stage);
        });
    }

    Node find(String id) {
        // Matches the node's id, set by fx:id or setId; lookup returns the first match or null.
        return stage.getScene().lookup("#" + id);
    }

    @SuppressWarnings("unchecked")
    ComboBox<String> combo(String id) {
        // Unchecked cast; the tests only use combo boxes that hold strings.
        return (ComboBox<String>) find(id);
    }

    void press(String id) throws Exception {
        fx(() -> ((Button) find(id)).fire());
    }

    void pick(String comboId, String item) throws Exception {
        // Selecting through the selection model changes the value just as a pick in the popup
        // would.
        fx(() -> combo(comboId).getSelectionModel().select(item));
    }

    void type(String comboId, String text) throws Exception {
        fx(() -> {
            // The filter tests rely on a key-release handler that reads the editor text, so the
            // text is set first and the release fired afterwards; which key is reported does not
            // matter.
            combo(comboId).getEditor().setText(text);
            combo(comboId).fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false));
        });
    }

    void click(Node node) throws Exception {
        // A synthesized single primary click with the primary button reported down, fired at the
        // node itself, so no hit testing or coordinates are involved; the event still bubbles up
        // through the node's parents.
        fx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    HBox view() {
        // The scroll pane is the first child of the box VBox; its content is a parent whose first
        // child is the HBox of columns and gaps.
        ScrollPane pane = (ScrollPane) ((VBox) find("box")).getChildren().get(0);
        return (HBox) ((Parent) pane.getContent()).getChildrenUnmodifiable().get(0);
    }

    List<String> column(int index) {
        // Column i is child 2i because a gap pane sits between each pair of columns; every entity
        // box has the entity name as its id, so this returns the names in drawn order.
        return ((VBox) view().getChildren().get(index * 2)).getChildren().stream().map(Node::getId).collect(Collectors.toList());
    }

    Node entityBox(int index, String name) {
        // Throws NoSuchElementException when no box in the column has that name.
        return ((VBox) view().getChildren().get(index * 2)).getChildren().stream().filter(n -> n.getId().equals(name)).findFirst().get();
    }

    AnchorPane gap() {
        // Only the gap between columns 0 and 1, which is enough because all test data here have
        // two columns.
        return (AnchorPane) view().getChildren().get(1);
    }

    List<CubicCurve> curves() {
        // The gap holds curves and bicluster HBoxes side by side, so filtering by type separates
        // them.
        return gap().getChildren().stream().filter(n -> n instanceof CubicCurve).map(n -> (CubicCurve) n).collect(Collectors.toList());
    }

    List<Node> biclusterBoxes() {
        return gap().getChildren().stream().filter(n -> n instanceof HBox).collect(Collectors.toList());
    }

    /** The coloured box inside an entity's or a bicluster's outer box. */
    static HBox inner(Node outer) {
        // Assumes outer HBox, then an AnchorPane as its first child, then the styled HBox as the
        // AnchorPane's first child.
        return (HBox) ((AnchorPane) ((HBox) outer).getChildren().get(0)).getChildren().get(0);
    }

    static Label label(Node entityBox) {
        return (Label) inner(entityBox).getChildren().get(0);
    }

    static boolean highlighted(CubicCurve curve) {
        // A highlighted curve is light red at width 3; assertNothingSelected expects all others
        // black at width 1.
        return curve.getStroke().equals(Color.web("#ffcccc")) && curve.getStrokeWidth() == 3;
    }

    void assertNothingSelected() {
        // Resting colours are #c8d9f6 for entity boxes and #b1d7e5 for bicluster boxes, found
        // inside the inline style; both columns are checked.
        for (int c = 0; c < 2; c++) {
            for (String name : column(c)) {
                assertTrue(inner(entityBox(c, name)).getStyle().contains("#c8d9f6"), name);
            }
        }
        for (Node bicluster : biclusterBoxes()) {
            assertTrue(inner(bicluster).getStyle().contains("#b1d7e5"));
        }
        for (CubicCurve curve : curves()) {
            assertEquals(Color.BLACK, curve.getStroke());
            assertEquals(1, curve.getStrokeWidth());
        }
    }

    @Test
    void startWithoutDataDisablesAllButLoad() throws Exception {
        start(null);
        // The combo boxes are included; without data each of them must be disabled as well.
        for (String id : List.of("kanten", "sortieren", "connections", "incomingConnections", "plus", "minus", "clear")) {
            assertTrue(find(id).isDisabled(), id);
        }
        // lookupAll collects nodes by the button style class, so exactly one enabled node must
        // remain, the Laden button.
        List<Node> enabled = stage.getScene().getRoot().lookupAll(".button").stream().filter(n -> !n.isDisabled()).collect(Collectors.toList());
        assertEquals(1, enabled.size());
        assertEquals("Laden", ((Button) enabled.get(0)).getText());
    }

    @Test
    void startWithDataDrawsColumnsCurvesAndBiclusters() throws Exception {
        start(CSV);
        assertEquals(List.of("b", "a", "c", "d", "e"), column(0));
        assertEquals(List.of("x", "y", LONG_NAME), column(1));
        // Two columns plus the one gap between them.
        assertEquals(3, view().getChildren().size());
        assertEquals(2, biclusterBoxes().size());
        // Three curves into and one out of [b, b, c]-[x], two in and one out of [a, d]-[y], and
        // the singleton e as a line.
        assertEquals(8, curves().size());
        assertFalse(find("kanten").isDisabled());
    }

    @Test
    void biclustersMergeGreedilyOverBothSides() throws Exception {
        start(CSV);
        // The list for the first gap; index 1 holds the rank-1 bicluster.
        List<Bicluster> biclusters = Controller.construction.getAllBiclusters().get(0);
        assertEquals(2, biclusters.size());
        // Left members keep repeats: b appears once for each of its two rows.
        assertEquals(List.of("b", "b", "c"), biclusters.get(0).getLeft());
        assertEquals(List.of("x"), biclusters.get(0).getRight());
        assertEquals(List.of("a", "d"), biclusters.get(1).getLeft());
        assertEquals(1, biclusters.get(1).getRank());
        // Closes this stage before start replaces data.csv and opens a second one, because close
        // after the test only reaches the latest stage.
        fx(() -> stage.close());

        // Rows that share both neighbours end in one bicluster: first the left sides merge, then
        // the right ones.
        start("L,R\na,x\nb,x\na,y\nb,y\n");
        biclusters = Controller.construction.getAllBiclusters().get(0);
        assertEquals(1, biclusters.size());
        assertEquals(List.of("a", "b"), biclusters.get(0).getLeft());
        assertEquals(List.of("x", "y"), biclusters.get(0).getRight());
    }

    @Test
    void edgeModes() throws Exception {
        start(CSV);
        pick("kanten", "Linien");
        // One curve per row, six rows, and no bicluster boxes.
        assertEquals(6, curves().size());
        assertTrue(biclusterBoxes().isEmpty());
        assertFalse(find("connectionsBox").isVisible());
        assertEquals(List.of("Name", "Häufigkeit"), combo("sortieren").getItems());

        pick("kanten", "Bicluster");
        // 3 curves in and 1 out for [b, b, c]-[x], plus 2 in and 1 out for [a, d]-[y]; the
        // singleton e is not drawn.
        assertEquals(7, curves().size());
        assertEquals(2, biclusterBoxes().size());
        assertTrue(find("connectionsBox").isVisible());
        // Relativ is offered only while biclusters are shown.
        assertEquals(List.of("Name", "Häufigkeit", "Relativ"), combo("sortieren").getItems());

        pick("kanten", "Beide");
        // The seven bicluster curves plus the line for e.
        assertEquals(8, curves().size());
    }

    @Test
    void sortModes() throws Exception {
        start(CSV);
        pick("sortieren", "Name");
        assertEquals(List.of("a", "b", "c", "d", "e"), column(0));
        // Drawn once: the singleton e as one line, not two.
        assertEquals(8, curves().size());
        pick("sortieren", "Häufigkeit");
        // b comes first with two rows; the others, with one row each, keep their order.
        assertEquals(List.of("b", "a", "c", "d", "e"), column(0));
        pick("sortieren", "Relativ");
        // a and d sit in the bicluster of rank 1, b and c in rank 0, e in none.
        assertEquals(List.of("a", "d", "b", "c", "e"), column(0));
        // The sort reorders the model's entity list as well, not just the drawn column.
        assertEquals("a", Controller.construction.getEntities().get(0).get(0).getName());
    }

    @Test
    void filterBoxesHideSmallBiclusters() throws Exception {
        start(CSV);
        type("connections", "4");
        // The rank-0 bicluster has 3 left members and 1 right, the rank-1 one has 2 and 1; a
        // threshold of 4 leaves only the first.
        assertEquals(1, biclusterBoxes().size());
        type("connections", "x");
        // Text that is not an integer lifts the filter, and so does empty text.
        assertEquals(2, biclusterBoxes().size());
        type("incomingConnections", "3");
        // With 3 left members against 2, only the rank-0 bicluster is kept.
        assertEquals(1, biclusterBoxes().size());
        type("incomingConnections", "");
        assertEquals(2, biclusterBoxes().size());
    }

    @Test
    void zoom() throws Exception {
        start(CSV);
        press("plus");
        // One press of plus takes the scale from 1.0 to 1.2 on both axes; the delta absorbs
        // floating-point rounding.
        assertEquals(1.2, view().getScaleX(), 1e-9);
        assertEquals(1.2, view().getScaleY(), 1e-9);
        for (int i = 0; i < 10; i++) {
            press("minus");
        }
        // Ten presses of minus still end at 0.2, so the test expects the scale to stop at that
        // lower bound rather than reach zero or below.
        assertEquals(0.2, view().getScaleX(), 1e-9);
    }

    @Test
    void selectEntity() throws Exception {
        start(CSV);
        Node a = entityBox(0, "a");
        click(a);
        // Selecting a marks a, its neighbour y and its bicluster in #ffedcc, while the unrelated b
        // keeps the resting colour.
        assertTrue(inner(a).getStyle().contains("#ffedcc"));
        assertTrue(inner(entityBox(1, "y")).getStyle().contains("#ffedcc"));
        assertTrue(inner(entityBox(0, "b")).getStyle().contains("#c8d9f6"));
        Bicluster ady = Controller.construction.getAllBiclusters().get(0).get(1);
        assertTrue(inner(ady.getBiclusterHBox()).getStyle().contains("#ffedcc"));
        // The curve into the bicluster and the one on to y.
        assertEquals(2, curves().stream().filter(JobsTest::highlighted).count());

        // A second click on the same entity deselects it and restores everything.
        click(a);
        assertNothingSelected();
    }

    @Test
    void selectBicluster() throws Exception {
        start(CSV);
        Node bicluster = Controller.construction.getAllBiclusters().get(0).get(0).getBiclusterHBox();
        click(bicluster);
        assertTrue(inner(bicluster).getStyle().contains("#ffedcc"));
        for (String member : List.of("b", "c")) {
            assertTrue(inner(entityBox(0, member)).getStyle().contains("#ffedcc"));
        }
        assertTrue(inner(entityBox(1, "x")).getStyle().contains("#ffedcc"));
        assertTrue(inner(entityBox(0, "a")).getStyle().contains("#c8d9f6"));
        // b is twice a left member, so it has two curves into the bicluster.
        assertEquals(4, curves().stream().filter(JobsTest::highlighted).count());

        click(bicluster);
        assertNothingSelected();
    }

    @Test
    void clearRestoresEveryColour() throws Exception {
        start(CSV);
        // Mixes an entity from each column with a bicluster before clearing.
        click(entityBox(0, "a"));
        click(entityBox(1, "x"));
        click(Controller.construction.getAllBiclusters().get(0).get(1).getBiclusterHBox());
        press("clear");
        assertNothingSelected();
    }

    @Test
    void longNamesShrinkToFitAfterStartAndSort() throws Exception {
        start(CSV);
        // Short names such as a keep this size.
        double defaultSize = Font.getDefault().getSize();
        assertEquals(defaultSize, label(entityBox(0, "a")).getFont().getSize());
        assertLongNameFits(defaultSize);
        // Hidden, no pulse lays out the new boxes before the deferred font work runs, as when a
        // handler's draw() runs before the next layout pass.
        fx(() -> stage.hide());
        pick("sortieren", "Name");
        assertEquals(defaultSize, label(entityBox(0, "a")).getFont().getSize());
        assertLongNameFits(defaultSize);
    }

    void assertLongNameFits(double defaultSize) {
        Label label = label(entityBox(1, LONG_NAME));
        Font font = label.getFont();
        // The font must have shrunk by more than one point for the long name.
        assertTrue(font.getSize() < defaultSize - 1, "shrunk: " + font.getSize());
        Text text = new Text(LONG_NAME);
        text.setFont(font);
        assertTrue(text.getLayoutBounds().getWidth() <= label.getWidth());
        // Just enough: a slightly larger font would not fit.
        text.setFont(Font.font(font.getFamily(), font.getSize() + 0.1));
        // A font 0.1 larger overflows the label, so the chosen size is within 0.1 of the largest
        // size that fits.
        assertTrue(text.getLayoutBounds().getWidth() > label.getWidth());
    }
}
