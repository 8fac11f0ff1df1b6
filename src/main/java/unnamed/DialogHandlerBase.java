/*
 * Abstract dialog cancel listener whose subclasses supply the activity and the show, dismiss and
 * restore hooks; cancelled is volatile so other threads see updates.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class DialogHandlerBase implements DialogInterface.OnCancelListener {

    public volatile boolean cancelled = false;

    public abstract Activity getActivity();

    public abstract void onDismissDialog();

    public abstract void onShow();

    public abstract void onRestore(Bundle state);
}
