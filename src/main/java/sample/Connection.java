package sample;

/**
 * Java Klasse um eine Verbindung zu einer Entität der Nachbarspalte zu repräsentieren.
 */
public class Connection {
    private String name;
    /**
     * How many rows linked the two entities.
     */
    private int occurences;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOccurences() {
        return occurences;
    }

    public void setOccurences(int occurences) {
        this.occurences = occurences;
    }
}
