/*
 * Checks LoadingData.getConstruction against small CSV files in a JUnit temporary directory: the
 * entities each column gets, the links to neighbouring columns with their counts, and the
 * unchecked error for a missing file.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadingDataTest {

    static String links(List<Connection> connections) {
        // Renders links as name:count in list order for compact comparisons.
        return connections.stream().map(c -> c.getName() + ":" + c.getOccurences()).collect(Collectors.joining(" "));
    }

    @Test
    void readsColumnsLinksAndCounts(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("links.csv");
        // The quoted "a" and the plain a are expected to count as one entity, which gives x:2.
        Files.writeString(csv, "\"K\",P,L\n\"a\",x,de\na,x,at\nb,y,de\n");
        Construction construction = LoadingData.getConstruction(csv.toString());

        assertEquals(3, construction.getEntities().size());
        Entity a = construction.getEntity(0, "a");
        assertEquals("x:2", links(a.getRight()));
        assertEquals(2, a.getOccurrences());
        // The first column has no left neighbours, and getLeft is null rather than empty.
        assertNull(a.getLeft());
        Entity x = construction.getEntity(1, "x");
        assertEquals("a:2", links(x.getLeft()));
        assertEquals("de:1 at:1", links(x.getRight()));
        assertEquals("x:1 y:1", links(construction.getEntity(2, "de").getLeft()));
        // at sits in the last column and has no right links, so its count is 0, while a with two
        // rows counts 2.
        assertEquals(0, construction.getEntity(2, "at").getOccurrences());
        // The header row does not become an entity.
        assertNull(construction.getEntity(0, "K"));
    }

    @Test
    void missingFileThrows(@TempDir Path dir) {
        assertThrows(UncheckedIOException.class, () -> LoadingData.getConstruction(dir.resolve("none.csv").toString()));
    }
}
