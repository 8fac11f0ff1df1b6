/*
 * The colour palette of the screens built in code, in a light and a dark variant. The neutral
 * values are the ones the offline panel and the alert backgrounds use. Some roles are read under
 * two names by different screens (textMuted and textTertiary, card and surface, border and
 * accent, paid and accentSecondary), and those pairs hold the same colour; secondary buttons
 * take the outline colour so they stand out from the surface-coloured lower background.
 */
package unnamed;

public final class Theme {
    public final boolean dark;
    /** Screen and bar background. */
    public final int background;
    public final int textPrimary;
    public final int textSecondary;
    public final int textTertiary;
    public final int textMuted;
    /** Filled blocks and cards on the background. */
    public final int surface;
    public final int card;
    /** Fill of secondary buttons. */
    public final int buttonSecondary;
    /** Hairline stroke around surfaces. */
    public final int outline;
    /** Main accent: rings, icon discs and accented text. */
    public final int accent;
    public final int border;
    /** Second accent, for reassurance (the shield). */
    public final int accentSecondary;
    /** Confirmation for paid bookings. */
    public final int paid;
    /** Warm tint for clock and reminder icons. */
    public final int tint;

    public Theme(boolean dark) {
        this.dark = dark;
        background = dark ? 0xFF0F1114 : 0xFFFFFFFF;
        textPrimary = dark ? 0xFFF4F5F6 : 0xFF08090A;
        textSecondary = dark ? 0xFF9AA1AB : 0xFF5C636C;
        textTertiary = dark ? 0xFF7B828C : 0xFF8A919B;
        textMuted = textTertiary;
        surface = dark ? 0xFF24282E : 0xFFF1F3F5;
        card = surface;
        outline = dark ? 0xFF2A2E35 : 0xFFE6E8EB;
        buttonSecondary = outline;
        accent = dark ? 0xFF8AB0F8 : 0xFF2563EB;
        border = accent;
        accentSecondary = dark ? 0xFF5FD08A : 0xFF16A34A;
        paid = accentSecondary;
        tint = dark ? 0xFFF5B544 : 0xFFD98A00;
    }
}
