package sample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.shape.CubicCurve;

/**
 * Java Klasse um ein Bicluster zu repräsentieren.
 */
public class Bicluster {
    private int nummer;
    private HBox biclusterHBox;
    private int rank;
    /**
     * Both name lists start out null. setLeft or setRight must run before mergeLeft, mergeRight or
     * isSingleton use them.
     */
    private ArrayList<String> left;
    private ArrayList<String> right;
    /**
     * The curve and HBox lists stay null until addCurve or addEntity first fills them.
     */
    private ArrayList<CubicCurve> curveLeft;
    private ArrayList<CubicCurve> curveRight;
    private ArrayList<HBox> entityLeft;
    private ArrayList<HBox> entityRight;
    private boolean selected;

    /**
     * Methode um zu prüfen, ob zwei Listen die selben Elemente innehalten
     *
     * @param one Liste mit Strings
     * @param two Liste mit Strings
     * @return gibt zurück, ob die Listen die selben Elemente besitzen
     */
    public boolean equalLists(List<String> one, List<String> two) {
        // Two null lists count as equal. If exactly one is null they count as different.
        if (one == null && two == null) {
            return true;
        }

        // The size check is reached only when both lists are non-null, because the null cases
        // before it short-circuit.
        if ((one == null && two != null)
                || one != null && two == null
                || one.size() != two.size()) {
            return false;
        }

        // The lists are copied before sorting, so the callers' lists keep their order. The
        // comparison ignores order but counts duplicates. For example, [b, a, a] equals [a, b, a],
        // but [a, a, b] does not equal [a, b, b].
        one = new ArrayList<String>(one);
        two = new ArrayList<String>(two);

        Collections.sort(one);
        Collections.sort(two);
        return one.equals(two);
    }

    /**
     * Fügt Entitäten zum linken Bicluster hinzu
     *
     * @param left Liste mit Entitäten (Namen)
     */
    public void mergeLeft(ArrayList<String> left) {
        // Names are appended without a duplicate check, so merging a name that is already present
        // stores it twice.
        this.left.addAll(left);
    }

    /**
     * Fügt Entitäten zum rechten Bicluster hinzu
     *
     * @param right Liste mit Entitäten (Namen)
     */
    public void mergeRight(ArrayList<String> right) {
        this.right.addAll(right);
    }

    /**
     * Prüft ob es nur ein einfaches Bicluster ist
     *
     * @return gibt zurück, dass es nur a-a ist oder aa-aa
     */
    public boolean isSingleton() {
        // A bicluster with one name on each side always counts as singleton.
        if (this.left.size() == 1 && this.right.size() == 1) {
            return true;
        }
        // With more than one left name, the result is true only when all left names are equal and
        // all right names are equal. Left [a, a] with right [b, b] gives true. Left [a, a] with
        // right [b, c] and left [a] with right [b, c] give false.
        if (this.left.size() > 1) {
            boolean sameLeft = true;
            for (String s1 : this.left) {
                for (String s2 : this.left) {
                    if (!s1.equals(s2)) {
                        sameLeft = false;
                    }
                }
            }
            return sameLeft && Collections.frequency(this.right, this.right.get(0)) == this.right.size();
        }
        return false;
    }

    /**
     * Fügt eine CubicCurve (Verbindungslinie) zum Bicluster hinzu
     *
     * @param art links oder rechts
     * @param curve CubicCurve Instanz (Linie)
     */
    public void addCurve(String art, CubicCurve curve) {
        // art must be "right" or "left"; any other value changes nothing. An existing list is
        // extended in place, and a curve it already contains is not added again.
        if (art.equals("right")) {
            ArrayList<CubicCurve> cubicCurves = new ArrayList<>();
            if (this.curveRight != null) {
                cubicCurves = this.curveRight;
            }
            if (!cubicCurves.contains(curve)) {
                cubicCurves.add(curve);
            }
            this.curveRight = cubicCurves;
        } else {
            if (art.equals("left")) {
                ArrayList<CubicCurve> cubicCurves = new ArrayList<>();
                if (this.curveLeft != null) {
                    cubicCurves = this.curveLeft;
                }
                if (!cubicCurves.contains(curve)) {
                    cubicCurves.add(curve);
                }
                this.curveLeft = cubicCurves;
            }
        }
    }

    /**
     * Fügt eine Entität (HBox) zum Bicluster hinzu
     *
     * @param art links oder rechts
     * @param hBox Entität die verlinkt werden soll
     */
    public void addEntity(String art, HBox hBox) {
        // This follows the same rules as addCurve: "right" or "left" only, extend in place, skip
        // an HBox already present.
        if (art.equals("right")) {
            ArrayList<HBox> hBoxes = new ArrayList<>();
            if (this.entityRight != null) {
                hBoxes = this.entityRight;
            }
            if (!hBoxes.contains(hBox)) {
                hBoxes.add(hBox);
            }
            this.entityRight = hBoxes;
        } else {
            if (art.equals("left")) {
                ArrayList<HBox> hBoxes = new ArrayList<>();
                if (this.entityLeft != null) {
                    hBoxes = this.entityLeft;
                }
                if (!hBoxes.contains(hBox)) {
                    hBoxes.add(hBox);
                }
                this.entityLeft = hBoxes;
            }
        }
    }

    /**
     * Gibt eine Liste mit allen Entitäten des linken Biclusters zurück
     *
     * @param index welche Column-Karte
     * @return gibt Liste mit Entitäten zurück
     */
    public ArrayList<Entity> getAllEntities(int index) {
        // Only the left names are resolved, against column index of the shared construction. A
        // name missing from that column adds a null entry. A null left list gives an empty result.
        ArrayList<Entity> entities = new ArrayList<>();
        if (getLeft() != null) {
            for (String name : getLeft()) {
                entities.add(Controller.construction.getEntity(index, name));
            }
        }
        return entities;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public HBox getBiclusterHBox() {
        return biclusterHBox;
    }

    public void setBiclusterHBox(HBox biclusterHBox) {
        this.biclusterHBox = biclusterHBox;
    }

    public ArrayList<String> getLeft() {
        return left;
    }

    public void setLeft(ArrayList<String> left) {
        this.left = left;
    }

    public ArrayList<String> getRight() {
        return right;
    }

    public void setRight(ArrayList<String> right) {
        this.right = right;
    }

    public int getNummer() {
        return nummer;
    }

    public void setNummer(int nummer) {
        this.nummer = nummer;
    }

    /**
     * Prüft ob zwei Biclusters die selben rechten Einträge besitzen
     *
     * @return boolean
     */
    public boolean hasSameRight(Bicluster otherBicluster) {
        // This comparison ignores order; see equalLists.
        return equalLists(right, otherBicluster.getRight());
    }

    /**
     * Prüft ob zwei Biclusters die selben linken Einträge besitzen
     *
     * @return boolean
     */
    public boolean hasSameLeft(Bicluster otherBicluster) {
        return equalLists(left, otherBicluster.getLeft());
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
}
