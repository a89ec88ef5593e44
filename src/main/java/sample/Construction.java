package sample;

import java.util.ArrayList;

import javafx.scene.layout.HBox;
import javafx.scene.shape.CubicCurve;

/**
 * Java Klasse die die gesamten Verbindungen aller Column-Karten zusammenfasst.
 */
public class Construction {
    /**
     * The outer index is the column. Each inner list holds that column's entities in insertion
     * order.
     */
    private ArrayList<ArrayList<Entity>> entities;
    private ArrayList<ArrayList<Bicluster>> allBiclusters;

    /**
     * Gets the entity with the given name of the given column
     *
     * @param index index der Spalte
     * @param name  name des Eintrages
     * @return gibt die Entität zurück
     */
    public Entity getEntity(int index, String name) {
        // Returns null before setEntities has run or for a null name. index must be a valid
        // column. The search is linear and returns the first match.
        if (entities == null || name == null) {
            return null;
        }
        for (Entity entity : entities.get(index)) {
            if (entity.getName().equals(name)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Fügt einer Spalte einen neuen Eintrag hinzu.
     *
     * @param index index der Spalte
     * @param name  name des Eintrages
     */
    public void addEntity(int index, String name) {
        // There is no duplicate check here. LoadingData calls getEntity first, so each name
        // appears once per column.
        Entity entity = new Entity();
        entity.setName(name);
        entities.get(index).add(entity);
    }

    /**
     * Fügt zu einer bereits existierenden Entität eine Verbindungslinie (CubicCurve) hinzu.
     *
     * @param art   links oder rechts
     * @param index index der Spalte
     * @param name  name des Eintrages
     * @param curve zu hinzufügende Linie
     */
    public void addEntityLine(String art, int index, String name, CubicCurve curve) {
        // Every entity with a matching name is updated. Unlike the other add methods, curves are
        // appended without a contains check, so adding the same curve twice stores it twice.
        for (Entity entity : entities.get(index)) {
            if (entity.getName().equals(name)) {
                if (art.equals("right")) {
                    ArrayList<CubicCurve> cubicCurves = new ArrayList<>();
                    if (entity.getCurveRight() != null) {
                        cubicCurves = entity.getCurveRight();
                    }
                    cubicCurves.add(curve);
                    entity.setCurveRight(cubicCurves);
                } else {
                    if (art.equals("left")) {
                        ArrayList<CubicCurve> cubicCurves = new ArrayList<>();
                        if (entity.getCurveLeft() != null) {
                            cubicCurves = entity.getCurveLeft();
                        }
                        cubicCurves.add(curve);
                        entity.setCurveLeft(cubicCurves);
                    } else {
                        // "right_other" and "left_other" fill the lists of curves that run over a
                        // bicluster. Any other art value is ignored.
                        if (art.equals("right_other")) {
                            ArrayList<CubicCurve> cubicCurves = new ArrayList<>();
                            if (entity.getCurveRightOverBicluster() != null) {
                                cubicCurves = entity.getCurveRightOverBicluster();
                            }
                            cubicCurves.add(curve);
                            entity.setCurveRightOverBicluster(cubicCurves);
                        } else {
                            if (art.equals("left_other")) {
                                ArrayList<CubicCurve> cubicCurves = new ArrayList<>();
                                if (entity.getCurveLeftOverBicluster() != null) {
                                    cubicCurves = entity.getCurveLeftOverBicluster();
                                }
                                cubicCurves.add(curve);
                                entity.setCurveLeftOverBicluster(cubicCurves);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fügt eine neue Verbindung von einer Entität zu einem Bicluster hinzu.
     *
     * @param art         links oder rechts
     * @param index       index der Spalte
     * @param name        name des Eintrages
     * @param bicluster   Element zur Repräsentation des Biclusters
     * @param biclusterObj Bicluster Objekt
     */
    public void addEntityBicluster(String art, int index, String name, HBox bicluster, Bicluster biclusterObj) {
        for (Entity entity : entities.get(index)) {
            if (entity.getName().equals(name)) {

                // art only selects which HBox list receives the bicluster. An HBox already present
                // is not added again.
                if (art.equals("right")) {
                    ArrayList<HBox> biclusters = new ArrayList<>();
                    if (entity.getBiclusterRight() != null) {
                        biclusters = entity.getBiclusterRight();
                    }
                    if (!biclusters.contains(bicluster)) {
                        biclusters.add(bicluster);
                    }
                    entity.setBiclusterRight(biclusters);
                } else {
                    if (art.equals("left")) {
                        ArrayList<HBox> biclusters = new ArrayList<>();
                        if (entity.getBiclusterLeft() != null) {
                            biclusters = entity.getBiclusterLeft();
                        }
                        if (!biclusters.contains(bicluster)) {
                            biclusters.add(bicluster);
                        }
                        entity.setBiclusterLeft(biclusters);
                    }
                }

                // This runs for every matching entity whatever art is, so biclusterObj lands in
                // allBiclusters even when art matched neither side. Sorting.sortRelative averages
                // ranks over this list.
                ArrayList<Bicluster> biclusters = new ArrayList<>();
                if (entity.getAllBiclusters() != null) {
                    biclusters = entity.getAllBiclusters();
                }
                if (!biclusters.contains(biclusterObj)) {
                    biclusters.add(biclusterObj);
                }
                entity.setAllBiclusters(biclusters);
            }
        }
    }

    /**
     * Fügt zu einer bereits existierenden Entität eine Verbindung zu eine Nebenen Entität hinzu.
     *
     * @param art   links oder rechts
     * @param index index der Spalte
     * @param name  name des Eintrages
     * @param node zu verlinkdende Entität
     */
    public void addEntityNeighbourEntity(String art, int index, String name, HBox node) {
        // Only "right" and "left" are handled. A node already in the list is not added again.
        for (Entity entity : entities.get(index)) {
            if (entity.getName().equals(name)) {
                if (art.equals("right")) {
                    ArrayList<HBox> nodes = new ArrayList<>();
                    if (entity.getEntityRight() != null) {
                        nodes = entity.getEntityRight();
                    }
                    if (!nodes.contains(node)) {
                        nodes.add(node);
                    }
                    entity.setEntityRight(nodes);
                } else {
                    if (art.equals("left")) {
                        ArrayList<HBox> nodes = new ArrayList<>();
                        if (entity.getEntityLeft() != null) {
                            nodes = entity.getEntityLeft();
                        }
                        if (!nodes.contains(node)) {
                            nodes.add(node);
                        }
                        entity.setEntityLeft(nodes);
                    }
                }
            }
        }
    }

    public ArrayList<ArrayList<Bicluster>> getAllBiclusters() {
        return allBiclusters;
    }

    public void setAllBiclusters(ArrayList<ArrayList<Bicluster>> allBiclusters) {
        this.allBiclusters = allBiclusters;
    }

    public ArrayList<ArrayList<Entity>> getEntities() {
        return entities;
    }

    public void setEntities(ArrayList<ArrayList<Entity>> entities) {
        this.entities = entities;
    }
}
