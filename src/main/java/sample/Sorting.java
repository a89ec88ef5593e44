package sample;

import java.util.ArrayList;

/**
 * Java Klasse um Rankings zu berechnen.
 */
public class Sorting {
    /**
     * Selects the mode of Entity.compareTo: 0 by name, 1 by occurrences, 2 by rank. The value is
     * shared by every sort.
     */
    public static int nummer;

    /**
     * Methode um die Rankings von Entitäten in allen Column-Karten zu berechnen.
     *
     * @param biclusters Liste mit Biclusters
     * @param index index der jeweiligen Spalte
     */
    public static void sortRelative(ArrayList<Bicluster> biclusters, int index) {
        ArrayList<Entity> ranked = new ArrayList<Entity>();
        for (Bicluster bicluster : biclusters) {
            ArrayList<Entity> entities = bicluster.getAllEntities(index);
            for (Entity entity : entities) {
                // Entity does not override equals, so contains compares instances, and each entity
                // is ranked once per call.
                if (!ranked.contains(entity)) {
                    ArrayList<Bicluster> biclustersEntity = entity.getAllBiclusters();
                    int totalRank = 0;
                    int num = 0;
                    for (Bicluster b : biclustersEntity) {
                        totalRank += b.getRank();
                        num++;
                    }
                    // Rank is the truncated integer mean of the entity's bicluster ranks; ranks 3
                    // and 4 give 3. Every entity reached here needs a non-empty allBiclusters
                    // list, because an empty one divides by zero.
                    entity.setRank(totalRank / num);
                    ranked.add(entity);
                }
            }
        }
    }

    public static int getNummer() {
        return nummer;
    }

    public static void setNummer(int nummer) {
        Sorting.nummer = nummer;
    }
}
