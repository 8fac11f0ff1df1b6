/*
 * Type of one of Token's constructor arguments, which Token does not keep.
 */
package unnamed;

public interface MigrationProducer {
}
