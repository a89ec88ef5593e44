/*
 * Reads a comma-separated file into a Construction with one entity list per column. The first line
 * only fixes how many columns there are, and its values are not stored. Each later line adds any
 * value not yet seen in its column. It also links each value to the one before it on the same
 * line, in both directions, and raising the count if the pair was already seen.
 */
package sample;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * Java Klasse um die Eingabedaten in einem Objekt der Klasse Construction zu speichern.
 */
public class LoadingData {

    public static Construction getConstruction(String path) {
        Construction construction = new Construction();
        ArrayList<ArrayList<Entity>> constructionEntities = new ArrayList<>();
        BufferedReader br = null;
        String line = "";
        // Every comma splits a field; double quotes are stripped from each field afterwards and do
        // not group text.
        String cvsSplitBy = ",";
        int countLines = 0;
        try {

            br = new BufferedReader(new FileReader(path));
            while ((line = br.readLine()) != null) {

                String[] spalten = line.split(cvsSplitBy);
                int index = 0;
                String lastSpalte = null;
                for (String spalte : spalten) {
                    spalte = spalte.replaceAll("\"", "");
                    if (countLines != 0) {
                        if (index > 0) {
                            // The previous column's value on this same line exists already,
                            // because the previous pass of this loop created it if needed.
                            Entity leftEntity = construction.getEntity(index - 1, lastSpalte);
                            Entity currentEntity = construction.getEntity(index, spalte);
                            if (currentEntity == null) {
                                construction.addEntity(index, spalte);
                                currentEntity = construction.getEntity(index, spalte);
                            }
                            // Example: line "a,b" gives a in column 0 a right connection to b and
                            // gives b in column 1 a left connection to a; a second "a,b" raises
                            // both counts to 2.
                            leftEntity.addConnection("right", spalte);
                            currentEntity.addConnection("left", lastSpalte);
                        } else {
                            Entity currentEntity = construction.getEntity(index, spalte);
                            if (currentEntity == null) {
                                construction.addEntity(index, spalte);
                            }
                        }
                    } else {
                        // One empty list per header field; this sets the number of columns that
                        // later lines index into.
                        ArrayList<Entity> entities = new ArrayList<>();
                        constructionEntities.add(entities);
                    }
                    index++;
                    lastSpalte = spalte;
                }
                if (countLines == 0) {
                    // Lists are registered only after the header, so getEntity returns null for
                    // every lookup until then.
                    construction.setEntities(constructionEntities);
                }
                countLines++;
            }

        } catch (IOException e) {
            // An I/O error is passed on, so no empty or partly read construction is returned.
            throw new UncheckedIOException(e);
        } finally {
            // Closing runs after a read error too; a failure while closing is printed and the
            // built construction is still returned.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return construction;
    }
}
