/*
 * Three number encoding options, declared as DEFAULT, SIGNED and FIXED.
 */
package unnamed;

public enum NumberEncoding {
    DEFAULT,
    SIGNED,
    FIXED;

    NumberEncoding() {
    }
}
