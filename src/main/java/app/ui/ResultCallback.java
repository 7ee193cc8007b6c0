/*
 * Callback that receives timing rows with one frame's id and time.
 */
package app.ui;

import java.util.ArrayList;

public interface ResultCallback
{
    public void onResult(ArrayList<Object[]> timings, int frameId, long frameTime);
}
