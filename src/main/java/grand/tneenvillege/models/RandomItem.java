package grand.tneenvillege.models;

/**
 * A product shown in a random or related items grid.
 */
public class RandomItem extends Product {
}
