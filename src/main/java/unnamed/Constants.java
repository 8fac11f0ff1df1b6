/* Compat inset type masks read by the screens that install insets listeners. */
package unnamed;

public final class Constants {
    /** The system bars: status, navigation and caption bars plus system overlays. */
    public static final int value = InsetsTypeMapper.SYSTEM_BARS;
    /** The system bars together with the display cutout. */
    public static final int flags = InsetsTypeMapper.SYSTEM_BARS | InsetsTypeMapper.DISPLAY_CUTOUT;

    private Constants() {
    }
}
