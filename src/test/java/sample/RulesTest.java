/*
 * Checks model rules without the UI: Bicluster.equalLists and isSingleton, Entity.compareTo under
 * each sort number kept in Sorting, Sorting.sortRelative and Controller.isInteger. The sort number
 * is static and shared, so resetSorting puts it back to 1 after every test, and the relative-rank
 * test replaces the static Controller.construction.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules beneath the jobs: list equality, singletons, entity order and relative ranks.
 */
class RulesTest {

    @AfterEach
    void resetSorting() {
        Sorting.setNummer(1);
    }

    static Bicluster bicluster(List<String> left, List<String> right, int rank) {
        Bicluster bicluster = new Bicluster();
        // Copied into ArrayLists so the bicluster gets mutable lists.
        bicluster.setLeft(new ArrayList<>(left));
        bicluster.setRight(new ArrayList<>(right));
        bicluster.setRank(rank);
        return bicluster;
    }

    static Entity entity(String name, int occurrences, int rank) {
        Entity entity = new Entity();
        entity.setName(name);
        entity.setRank(rank);
        for (int i = 0; i < occurrences; i++) {
            // Adds the right link once per occurrence; sort mode 1 orders by this count.
            entity.addConnection("right", "x");
        }
        return entity;
    }

    @Test
    void equalListsIgnoresOrderButCountsRepeats() {
        Bicluster b = new Bicluster();
        // Compared as multisets, where the same elements with the same repeat counts are equal;
        // two nulls are equal, a single null is not.
        assertTrue(b.equalLists(List.of("b", "a", "a"), List.of("a", "b", "a")));
        assertFalse(b.equalLists(List.of("a", "a", "b"), List.of("a", "b", "b")));
        assertFalse(b.equalLists(List.of("a"), List.of("a", "a")));
        assertTrue(b.equalLists(null, null));
        assertFalse(b.equalLists(null, List.of("a")));
        assertFalse(b.equalLists(List.of("a"), null));
        // Arrays.asList can be reordered in place, so this shows that equalLists leaves its
        // arguments' order alone.
        List<String> unsorted = Arrays.asList("b", "a");
        b.equalLists(unsorted, List.of("a", "b"));
        assertEquals(List.of("b", "a"), unsorted);
    }

    @Test
    void singletonIsOneLinkOrOneRepeatedLeftName() {
        assertTrue(bicluster(List.of("a"), List.of("x"), 0).isSingleton());
        assertTrue(bicluster(List.of("a", "a"), List.of("x", "x"), 0).isSingleton());
        assertFalse(bicluster(List.of("a"), List.of("x", "y"), 0).isSingleton());
        assertFalse(bicluster(List.of("a", "b"), List.of("x"), 0).isSingleton());
    }

    @Test
    void compareToFollowsTheSortMode() {
        List<Entity> entities = new ArrayList<>(List.of(entity("c", 1, 5), entity("a", 1, 0), entity("b", 3, 0)));
        Sorting.setNummer(0);
        // With comparator null, List.sort uses Entity.compareTo, which reads the current sort
        // number.
        entities.sort(null);
        assertEquals("a b c", names(entities));
        Sorting.setNummer(1);
        entities.sort(null);
        // b with 3 occurrences first; a and c tie at 1 and keep their earlier order.
        assertEquals("b a c", names(entities));
        Sorting.setNummer(2);
        entities.sort(null);
        // Rank 5 first; among the rank-0 entities the test expects a before b.
        assertEquals("c a b", names(entities));
        Sorting.setNummer(3);
        // An unknown sort number compares any two entities as equal.
        assertEquals(0, entities.get(0).compareTo(entities.get(1)));
    }

    static String names(List<Entity> entities) {
        return String.join(" ", entities.stream().map(Entity::getName).toArray(String[]::new));
    }

    @Test
    void sortRelativeRanksByTruncatedMean() {
        Construction construction = new Construction();
        construction.setEntities(new ArrayList<>(List.of(new ArrayList<>())));
        construction.addEntity(0, "a");
        construction.addEntity(0, "b");
        // Set so that sortRelative, given only biclusters and column 0, can reach a and b.
        Controller.construction = construction;
        Entity a = construction.getEntity(0, "a");
        Entity b = construction.getEntity(0, "b");
        Bicluster two = bicluster(List.of("a", "b"), List.of("x"), 2);
        Bicluster five = bicluster(List.of("a"), List.of("y"), 5);
        a.setAllBiclusters(new ArrayList<>(List.of(two, five)));
        b.setAllBiclusters(new ArrayList<>(List.of(two)));

        Sorting.sortRelative(new ArrayList<>(List.of(two, five)), 0);
        // a belongs to biclusters of rank 2 and 5: (2 + 5) / 2 = 3.5, truncated to 3; b belongs
        // only to rank 2, so it gets 2.
        assertEquals(3, a.getRank());
        assertEquals(2, b.getRank());
    }

    @Test
    void isIntegerAcceptsWhatParseIntAccepts() {
        assertTrue(Controller.isInteger("-3"));
        assertTrue(Controller.isInteger("+5"));
        assertFalse(Controller.isInteger(""));
        assertFalse(Controller.isInteger(null));
        assertFalse(Controller.isInteger("2.5"));
        // Beyond int range, as Integer.parseInt would reject it.
        assertFalse(Controller.isInteger("99999999999"));
    }
}
