package unnamed;

/** Expanded-notification style showing the whole text. */
public class BigTextStyle {
    public CharSequence bigText;
}
