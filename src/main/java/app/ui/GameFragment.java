/*
 * Abstract base for a screen, with callbacks for back, enter, leave, frame and layout plus pointer
 * input. handleEvent routes an InputEvent to the input callback that matches its type, and
 * reportShown sends the subclass name to the engine's crash reporter.
 */
package app.ui;

import app.ui.ScreenController.InputEvent;

public abstract class GameFragment {

    public abstract void onBackPressed();
    public abstract void onEnter();
    public abstract void onLeave();
    public abstract void onFrame();
    public abstract void onLayout();

    public abstract void onSelect(float x, float y);
    public abstract void onClick(float x, float y);

    public abstract void onDeselectAll();

    public abstract void onMove(float mx, float my, long dt);

    /**
     * Move passes the event's time as dt; any other type falls to default and is ignored.
     */
    public void handleEvent(InputEvent event)
    {
        switch (event.type)
        {
            case Select:
                onSelect(event.x, event.y);
                break;
                case DeselectAll:
                onDeselectAll();
                break;
                case Click:
                    onClick(event.x, event.y);
                    break;
                case Move:
                    onMove(event.x, event.y, event.time);
                    break;
            default:
                break;
        }
    }

    /**
     * Needs GameApp.setEngine to have run, since getEngine() is dereferenced; getSimpleName gives
     * the runtime subclass name.
     */
    void reportShown()
    {
        String next = getClass().getSimpleName();

        Logger.logTrace("TMP", "nextFragment= "+next);

        GameApp.getEngine().getCrashReporter().reportMessage(next);
    }
}
