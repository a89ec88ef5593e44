/*
 * Holds one named value of one column, together with counts of the values it meets in the
 * neighbouring columns and the JavaFX nodes, curves and biclusters linked to it. addConnection
 * builds one occurrence counter per neighbour name on each side, and getOccurrences adds up the
 * right-side counters. compareTo reads the sort mode from Sorting at each call and orders by name,
 * by right-side occurrences, or by rank. Every list field stays null until something first stores
 * a list in it, so callers check for null before iterating.
 */
package sample;

import java.util.ArrayList;

import javafx.scene.layout.HBox;
import javafx.scene.shape.CubicCurve;

/**
 * Java Klasse um eine Entität zu repräsentieren.
 */
public class Entity implements Comparable<Entity> {
    /**
     * Key for lookups by equals, and the tie-break in every compareTo mode, so entities that get
     * sorted need a non-null name.
     */
    private String name;
    private HBox hBox;
    /**
     * Set from outside, as the integer average of the ranks of allBiclusters; sort mode 2 puts
     * higher ranks first.
     */
    private int rank;
    /**
     * Each Connection holds one neighbour name and how often this entity was paired with it; names
     * within one list are unique because addConnection increments instead of adding.
     */
    private ArrayList<Connection> left;
    private ArrayList<Connection> right;
    private ArrayList<CubicCurve> curveLeft;
    private ArrayList<CubicCurve> curveRight;
    /**
     * Curves kept apart from curveLeft and curveRight and filled through the "left_other" and
     * "right_other" cases of the construction code.
     */
    private ArrayList<CubicCurve> curveLeftOverBicluster;
    private ArrayList<CubicCurve> curveRightOverBicluster;
    private ArrayList<HBox> biclusterLeft;
    private ArrayList<HBox> biclusterRight;
    private ArrayList<HBox> entityLeft;
    private ArrayList<HBox> entityRight;
    /**
     * Biclusters this entity belongs to, with each object at most once; the ranking divides by the
     * size of this list.
     */
    private ArrayList<Bicluster> allBiclusters;
    private boolean selected;

    /**
     * Fügt einen neuen Eintrag zur jeweiligen Liste (left oder right) hinzu.
     *
     * @param ort   links oder rechts
     * @param name  name des anderen Eintrages
     */
    public void addConnection(String ort, String name) {
        // Any value of ort other than "left", including a misspelt one, lands in the right list.
        if (ort.equals("left")) {
            if (left == null) {
                left = new ArrayList<Connection>();
            }
            boolean found = false;
            // Example: calling addConnection("right", "b") twice leaves one Connection b with
            // count 2, not two entries.
            for (Connection connection : left) {
                if (connection.getName().equals(name)) {
                    found = true;
                    connection.setOccurences(connection.getOccurences() + 1);
                }
            }
            if (!found) {
                Connection connection = new Connection();
                connection.setName(name);
                connection.setOccurences(1);
                left.add(connection);
            }
        } else {
            if (right == null) {
                right = new ArrayList<Connection>();
            }
            boolean found = false;
            for (Connection connection : right) {
                if (connection.getName().equals(name)) {
                    found = true;
                    connection.setOccurences(connection.getOccurences() + 1);
                }
            }
            if (!found) {
                Connection connection = new Connection();
                connection.setName(name);
                connection.setOccurences(1);
                right.add(connection);
            }
        }
    }

    /**
     * Gibt die Anzahl der Verbindungen rechts zurück.
     *
     * @return gibt die Verbindungen zurück.
     */
    public int getOccurrences() {
        // Example: right holding b with count 2 and c with count 1 gives 3; no right connections
        // gives 0.
        if (right == null) {
            return 0;
        }
        int count = 0;
        for (Connection connection : right) {
            count += connection.getOccurences();
        }
        return count;
    }

    /**
     * Methode um zwei Entitäten zu vergleichen.
     *
     * @param o Entität mit der verglichen werden soll
     * @return gibt die Reihenfolge zurück, in der beide sortiert werden sollen
     */
    @Override
    public int compareTo(Entity o) {
        // The mode is global and read on every comparison, so it has to stay fixed while a sort
        // runs.
        if (Sorting.getNummer() == 0) {
            return this.getName().compareTo(o.getName());
        } else if (Sorting.getNummer() == 1) {
            // The arguments are swapped to get descending order: this with 3 and o with 1 gives
            // compare(1, 3) = -1, so this comes first.
            int result = Integer.valueOf(o.getOccurrences()).compareTo(this.getOccurrences());
            if (result == 0) {
                return this.getName().compareTo(o.getName());
            } else {
                return result;
            }
        } else if (Sorting.getNummer() == 2) {
            int result = Integer.valueOf(o.getRank()).compareTo(this.getRank());
            if (result == 0) {
                return this.getName().compareTo(o.getName());
            } else {
                return result;
            }
        }
        // Any other mode makes all entities equal, so a stable sort such as Collections.sort keeps
        // the input order.
        return 0;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Bicluster> getAllBiclusters() {
        return allBiclusters;
    }

    public void setAllBiclusters(ArrayList<Bicluster> allBiclusters) {
        this.allBiclusters = allBiclusters;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Connection> getLeft() {
        return left;
    }

    public void setLeft(ArrayList<Connection> left) {
        this.left = left;
    }

    public ArrayList<Connection> getRight() {
        return right;
    }

    public void setRight(ArrayList<Connection> right) {
        this.right = right;
    }

    public ArrayList<CubicCurve> getCurveLeft() {
        return curveLeft;
    }

    public void setCurveLeft(ArrayList<CubicCurve> curveLeft) {
        this.curveLeft = curveLeft;
    }

    public ArrayList<CubicCurve> getCurveRight() {
        return curveRight;
    }

    public void setCurveRight(ArrayList<CubicCurve> curveRight) {
        this.curveRight = curveRight;
    }

    public ArrayList<HBox> getBiclusterLeft() {
        return biclusterLeft;
    }

    public void setBiclusterLeft(ArrayList<HBox> biclusterLeft) {
        this.biclusterLeft = biclusterLeft;
    }

    public ArrayList<HBox> getBiclusterRight() {
        return biclusterRight;
    }

    public void setBiclusterRight(ArrayList<HBox> biclusterRight) {
        this.biclusterRight = biclusterRight;
    }

    public ArrayList<HBox> getEntityLeft() {
        return entityLeft;
    }

    public void setEntityLeft(ArrayList<HBox> entityLeft) {
        this.entityLeft = entityLeft;
    }

    public ArrayList<HBox> getEntityRight() {
        return entityRight;
    }

    public void setEntityRight(ArrayList<HBox> entityRight) {
        this.entityRight = entityRight;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<CubicCurve> getCurveLeftOverBicluster() {
        return curveLeftOverBicluster;
    }

    public void setCurveLeftOverBicluster(ArrayList<CubicCurve> curveLeftOverBicluster) {
        this.curveLeftOverBicluster = curveLeftOverBicluster;
    }

    public ArrayList<CubicCurve> getCurveRightOverBicluster() {
        return curveRightOverBicluster;
    }

    public void setCurveRightOverBicluster(ArrayList<CubicCurve> curveRightOverBicluster) {
        this.curveRightOverBicluster = curveRightOverBicluster;
    }

    public HBox gethBox() {
        return hBox;
    }

    public void sethBox(HBox hBox) {
        this.hBox = hBox;
    }
}
