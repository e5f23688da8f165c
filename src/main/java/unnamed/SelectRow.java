package unnamed;

/**
 * One row of a ListSelector: the value it stands for and the name it shows.
 */
public class SelectRow {

    public int value;
    public String name;

    public SelectRow(int value, String name) {
        this.value = value;
        this.name = name;
    }
}
